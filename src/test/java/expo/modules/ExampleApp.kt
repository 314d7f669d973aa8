/*
 * Drives both modules through Host as a script that prints results instead of asserting them. In
 * order, it runs a document save answered with a file, a save the user cancels, and the permission
 * check before and after the grant. It then runs a short recording from a synthetic tone, a
 * playback ending in a finish, output routing and teardown. Each picker answer must follow its
 * save call, and the permission grant and microphone source must be in place before start.
 */
package expo.modules

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.util.Base64
import java.io.File
import java.util.concurrent.Future
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The start: the app's JavaScript calls both modules by name, while this plays the user and the
 * device. Run it with `mvn -B test -Dtest=ExampleApp`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun run() {
    // Builds the host activity, creates its AppContext and registers both modules.
    val host = Host()
    val app = RuntimeEnvironment.getApplication()
    val saver = "ExpoDocumentSaver"
    val pcm = "ExpoPcmRecorder"

    // The user picks a fresh file under target/, then backs out of a second save.
    val file = File("target/example-notes.txt").apply { delete() }
    val text = Base64.encodeToString("Hello from JavaScript".toByteArray(), Base64.NO_WRAP)
    val saved = host.call(saver, "save", mapOf("filename" to "notes.txt", "mimeType" to "text/plain", "data" to text))
    // The save promise stays pending until this result is delivered, so the answer must come after
    // the call that opened the picker.
    answerPicker(host, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    println("save -> ${host.await(saved as Future<*>)}; ${file.path} holds \"${file.readText()}\"")
    val canceled = host.call(saver, "save", mapOf("filename" to "other.txt", "data" to text))
    answerPicker(host, Activity.RESULT_CANCELED, null)
    println("save, user backs out -> ${host.await(canceled as Future<*>)}")

    println("isAvailable -> ${host.call(pcm, "isAvailable")}")
    println("requestPermissions -> ${host.await(pcm, "requestPermissions")}")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    println("requestPermissions after the grant -> ${host.await(pcm, "requestPermissions")}")

    // A 440 Hz tone at 16000 Hz stands in for the microphone, paced in real time.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        var sample = 0
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          // Rounds the requested size down to an even count so that each 16-bit little-endian
          // sample is written whole; a request of 641 bytes gives 640.
          val count = size and 1.inv()
          for (i in offset until offset + count step 2) {
            // sample keeps counting across reads, so the tone continues without a break; an
            // amplitude of 8000 stays well inside the 16-bit range.
            val value = (sin(2 * PI * 440 * sample++ / 16000) * 8000).toInt()
            data[i] = value.toByte()
            data[i + 1] = (value shr 8).toByte()
          }
          // 16000 samples per second at 2 bytes each is 32 bytes per millisecond, so a 40 ms frame
          // of 1280 bytes sleeps 40 ms.
          Thread.sleep(count / 32L)
          return count
        }
      }
    }
    host.await(pcm, "start", mapOf("sampleRate" to 16000, "frameDurationMs" to 40, "voiceChat" to true))
    // At 40 ms per frame, 300 ms gives roughly seven frames before stop.
    Thread.sleep(300)
    host.await(pcm, "stop")
    val frames = host.events.filter { it.first == "onFrame" }.map { it.second!! }
    host.events.clear()
    val firstBytes = Base64.decode(frames.first()["data"] as String, Base64.DEFAULT).take(8)
    println("onFrame x${frames.size}, samples ${frames.map { it["samples"] }.distinct()}, first bytes $firstBytes")

    var played = 0
    // Adds up every byte written to the track; the two chunks below give 960 + 480 = 1440 if both
    // are played.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
    host.await(pcm, "startPlayback", mapOf("sampleRate" to 24000))
    host.await(pcm, "enqueuePlayback", mapOf("data" to Base64.encodeToString(ByteArray(960), Base64.NO_WRAP)))
    host.await(pcm, "enqueuePlayback", mapOf("data" to Base64.encodeToString(ByteArray(480), Base64.NO_WRAP)))
    host.await(pcm, "finishPlayback", "r1")
    // nextEvent waits up to five seconds and skips other events, such as leftover ones, until the
    // completion for r1 arrives.
    println("onPlaybackComplete ${host.nextEvent("onPlaybackComplete")} after $played bytes reached the track")

    host.await(pcm, "setOutputRoute", "speaker")
    val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    println("setOutputRoute(speaker) -> speakerphone on: ${audioManager.isSpeakerphoneOn}")
    try {
      // Host.await rethrows the rejection's own cause, so the module's exception for an unknown
      // route is caught here.
      host.await(pcm, "setOutputRoute", "bluetooth")
    } catch (e: Exception) {
      println("setOutputRoute(bluetooth) rejected: ${e.message}")
    }
    host.await(pcm, "stopPlayback")
    println("stopPlayback -> audio mode ${audioManager.mode}, foreground service stopped: ${shadowOf(app).nextStoppedService != null}")
    // Runs each module's destroy hooks.
    host.appContext.destroy()
  }

  private fun answerPicker(host: Host, resultCode: Int, result: Intent?) {
    val picker = shadowOf(host.activity).nextStartedActivityForResult.intent
    println("picker: ${picker.action}, title ${picker.getStringExtra(Intent.EXTRA_TITLE)}, type ${picker.type}")
    shadowOf(host.activity).receiveResult(picker, resultCode, result)
  }
}
