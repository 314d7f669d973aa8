package expo.modules

import expo.modules.documentsaver.ExpoDocumentSaverModule
import expo.modules.host.HostActivity
import expo.modules.kotlin.AppContext
import expo.modules.pcmrecorder.ExpoPcmRecorderModule
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric

/**
 * The host's part under Robolectric: the app's activity, its AppContext with both modules, and the
 * JavaScript side that calls them by name and hears their events.
 */
class Host {
  val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  val appContext = AppContext(activity.applicationContext, activity)
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()

  init {
    activity.appContext = appContext
    appContext.eventListener = { _, name, body -> events.put(name to body) }
    appContext.registerModule(ExpoDocumentSaverModule())
    appContext.registerModule(ExpoPcmRecorderModule())
  }

  fun call(module: String, function: String, vararg args: Any?) = appContext.call(module, function, *args)

  // Waits for an async function's promise; a rejection throws the function's own exception.
  fun await(module: String, function: String, vararg args: Any?): Any? = await(call(module, function, *args) as Future<*>)

  fun await(promise: Future<*>): Any? = try {
    promise.get(5, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }

  // The next event of that name, skipping others; null when none comes in time.
  fun nextEvent(name: String, timeoutMs: Long = 5000): Map<String, Any?>? {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      val (event, body) = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
      if (event == name) return body
    }
  }
}
