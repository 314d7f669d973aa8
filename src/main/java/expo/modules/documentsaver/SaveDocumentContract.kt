/*
 * Builds a create-document intent from a request and turns the activity result into a picker
 * outcome that the module's launcher awaits.
 */
package expo.modules.documentsaver

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class SaveDocumentContract : AppContextActivityResultContract<SaveDocumentRequest, SaveDocumentPickerResult> {
  override fun createIntent(context: Context, input: SaveDocumentRequest): Intent {
    return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = input.mimeType
      // EXTRA_TITLE only suggests the filename; the user can change it in the picker.
      putExtra(Intent.EXTRA_TITLE, input.filename)
      addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
  }

  override fun parseResult(
    input: SaveDocumentRequest,
    resultCode: Int,
    intent: Intent?
  ): SaveDocumentPickerResult {
    val uri = intent?.data
    // A non-OK result code and a missing data URI both map to Canceled, so Selected never holds a
    // null URI.
    return if (resultCode == Activity.RESULT_OK && uri != null) {
      SaveDocumentPickerResult.Selected(uri)
    } else {
      SaveDocumentPickerResult.Canceled
    }
  }
}
