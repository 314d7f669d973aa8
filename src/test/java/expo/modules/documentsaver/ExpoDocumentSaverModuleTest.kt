/*
 * Tests the document saver through Host. Each case calls save, answers the picker intent that
 * Robolectric recorded on the activity, and then checks the promise and the picker's action, title
 * and type. The cases cover a written file, cancellation by result code or by a missing URI,
 * default title and type when fields are left out, and rejection when the chosen document cannot
 * be opened.
 */
package expo.modules.documentsaver

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.Host
import java.io.File
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoDocumentSaverModuleTest {
  /**
   * Built on first use; JUnit makes a new test instance per test, so each test gets its own
   * activity and modules.
   */
  private val host by lazy { Host() }

  // Calls save, then answers the picker as the user would; gives the picker's intent and the promise.
  private fun save(options: Map<String, Any?>, resultCode: Int, result: Intent?): Pair<Intent, Future<*>> {
    val promise = host.call("ExpoDocumentSaver", "save", options) as Future<*>
    // save starts the picker before it suspends, so the intent is already recorded here;
    // receiveResult goes through the activity's onActivityResult to resume the pending save.
    val picker = shadowOf(host.activity).nextStartedActivityForResult.intent
    shadowOf(host.activity).receiveResult(picker, resultCode, result)
    return picker to promise
  }

  @Test
  fun savePickedDocumentWritesDecodedBytes() {
    val file = File.createTempFile("saved", ".txt")
    val options = mapOf("filename" to "notes.txt", "mimeType" to "text/plain", "data" to "aGVsbG8gd29ybGQ=")
    val (picker, promise) = save(options, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

    assertEquals("saved", host.await(promise))
    // The file must hold the decoded bytes of the data field, not the base64 text itself.
    assertEquals("hello world", file.readText())
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
    assertEquals("notes.txt", picker.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals("text/plain", picker.type)
  }

  @Test
  fun backingOutOrNoUriCancels() {
    assertEquals("canceled", host.await(save(mapOf("data" to "AAE="), Activity.RESULT_CANCELED, null).second))
    // RESULT_OK with an Intent that carries no data URI is expected to cancel, the same as
    // RESULT_CANCELED.
    assertEquals("canceled", host.await(save(mapOf("data" to "AAE="), Activity.RESULT_OK, Intent()).second))
  }

  @Test
  fun omittedFieldsTakeTheDefaults() {
    // Cancels at once; only the title and type the picker received matter here.
    val (picker, _) = save(emptyMap(), Activity.RESULT_CANCELED, null)

    assertEquals("download", picker.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals("application/octet-stream", picker.type)
  }

  @Test
  fun documentThatCannotBeOpenedRejects() {
    // Registers the provider under the authority "unopenable" so that the content URI below
    // resolves to it.
    Robolectric.setupContentProvider(NoFileProvider::class.java, "unopenable")
    val (_, promise) = save(mapOf("data" to "AAE="), Activity.RESULT_OK, Intent().setData(Uri.parse("content://unopenable/doc")))

    // Host.await rethrows the promise's cause, so the module's own exception type is what is
    // checked.
    assertThrows(IllegalArgumentException::class.java) { host.await(promise) }
  }

  // A provider whose documents can never be opened: the resolver gives a null stream.
  class NoFileProvider : ContentProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
  }
}
