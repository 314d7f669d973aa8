/*
 * Tests the PCM recorder module through Host with Robolectric's audio shadows. A source provider
 * feeds AudioRecord reads with a byte counter or a failure code, and an audio data listener
 * records every AudioTrack write and can block it on a latch. The recording tests check frame size
 * and content, read errors, and the voice-chat source, mode, focus and foreground service. The
 * playback tests check write order, completion events, flush and focus loss while a write is held,
 * routing, and release. The @After hook destroys the AppContext so that recording and playback end
 * between tests.
 */
package expo.modules.pcmrecorder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import expo.modules.Host
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ExpoPcmRecorderModuleTest {
  /**
   * Built on first use; each test has its own instance and so its own Host.
   */
  private val host by lazy { Host() }
  private val app get() = RuntimeEnvironment.getApplication()
  private val audioManager get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Volatile because the shadow callbacks set these on audio threads while the test thread reads
   * them.
   */
  @Volatile private var record: AudioRecord? = null
  @Volatile private var track: AudioTrack? = null
  /**
   * The bytes of each track write, in order; nextWrite waits up to five seconds for the next one.
   */
  private val written = LinkedBlockingQueue<ByteArray>()
  // A chunk starting with HOLD keeps the track's write busy until the gate opens.
  @Volatile private var gate = CountDownLatch(0)

  @After
  fun destroyHost() = host.appContext.destroy()

  private fun call(function: String, vararg args: Any?) = host.await("ExpoPcmRecorder", function, *args)

  // Stands in for the microphone: short reads of a running byte counter, or the given failure.
  private fun microphone(failure: Int? = null) {
    // Granting here lets start proceed; no other test grants it, which
    // startWithoutPermissionRejects relies on.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    var next = 0
    // Keeps the AudioRecord the shadow creates so that tests can check its audio source.
    ShadowAudioRecord.setSourceProvider { audioRecord ->
      record = audioRecord
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          // A short sleep on each read keeps the capture loop from spinning.
          Thread.sleep(1)
          if (failure != null) return failure
          // At most 50 bytes per read, so every frame has to be assembled from several reads; next
          // keeps counting across reads, so stream byte k holds k truncated to a byte.
          val count = minOf(size, 50)
          for (i in offset until offset + count) data[i] = (next++).toByte()
          return count
        }
      }
    }
  }

  private fun startTrack() {
    ShadowAudioTrack.addAudioDataListener { audioTrack, data, _ ->
      track = audioTrack
      written.put(data)
      // Blocking here keeps the playback thread inside write, so later commands stay queued; the
      // five-second bound keeps a latch that never opens from hanging the test.
      if (data.first() == HOLD) gate.await(5, TimeUnit.SECONDS)
    }
    call("startPlayback", mapOf("sampleRate" to 16000))
  }

  private fun chunk(vararg bytes: Byte) = mapOf("data" to Base64.encodeToString(bytes, Base64.NO_WRAP))

  private fun nextWrite() = written.poll(5, TimeUnit.SECONDS)

  @Test
  fun isAvailable() {
    assertEquals(true, host.call("ExpoPcmRecorder", "isAvailable"))
  }

  @Test
  fun requestPermissionsReportsTheCurrentGrant() {
    assertEquals(mapOf("granted" to false), call("requestPermissions"))
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(mapOf("granted" to true), call("requestPermissions"))
  }

  @Test
  fun startWithoutPermissionRejects() {
    assertThrows(Exception::class.java) { call("start", emptyMap<String, Any>()) }
  }

  @Test
  fun framesCarryTheMicrophoneBytesInWholeFrames() {
    microphone()
    // Doubles, as JavaScript numbers arrive; the record conversion turns them into the Int fields.
    call("start", mapOf("sampleRate" to 8000.0, "frameDurationMs" to 10.0))

    // 8000 × 10 / 1000 = 80 samples, 160 bytes, gathered from reads of 50 bytes.
    val frames = List(2) { host.nextEvent("onFrame")!! }
    assertEquals(80, frames[0]["samples"])
    frames.forEachIndexed { index, frame ->
      val bytes = Base64.decode(frame["data"] as String, Base64.DEFAULT)
      // Frame i must hold stream bytes i×160 through i×160+159, so nothing is lost or repeated at
      // the 50-byte read boundaries.
      assertArrayEquals(ByteArray(160) { (index * 160 + it).toByte() }, bytes)
    }
    // Without voiceChat, the expected state is the recognition source, normal mode and no
    // foreground service.
    assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, record!!.audioSource)
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun failedReadIsReported() {
    microphone(failure = AudioRecord.ERROR_INVALID_OPERATION)
    call("start", emptyMap<String, Any>())

    // A failing read is expected to show up as an onError event with code read_error, not as a
    // rejected start.
    assertEquals("read_error", host.nextEvent("onError")!!["code"])
  }

  @Test
  fun voiceChatHoldsCommunicationAudioUntilStop() {
    microphone()
    call("start", mapOf("voiceChat" to true))
    assertNotNull(host.nextEvent("onFrame"))
    // Kept so that the later abandonment can be matched to this same request by identity.
    val focus = shadowOf(audioManager).lastAudioFocusRequest.audioFocusRequest

    assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, record!!.audioSource)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
    assertEquals(VoiceChiefForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    // Playback shares the focus, which is given up once both have stopped.
    startTrack()
    // Stopping recording alone leaves communication mode in place because playback still shares
    // it; only stopping playback as well restores normal mode and abandons the request.
    call("stop")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
    call("stopPlayback")
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    assertSame(focus, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    assertEquals(VoiceChiefForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun queuedChunksPlayInOrderAndFinishIsReported() {
    // Enqueueing before startPlayback is expected to reject.
    assertThrows(Exception::class.java) { call("enqueuePlayback", chunk(1)) }
    startTrack()

    call("enqueuePlayback", chunk(1, 2))
    // An empty chunk is accepted and produces no write; only two writes follow.
    call("enqueuePlayback", mapOf("data" to ""))
    call("enqueuePlayback", chunk(3, 4))
    call("finishPlayback", "r1")

    assertEquals(mapOf("responseId" to "r1"), host.nextEvent("onPlaybackComplete"))
    assertArrayEquals(byteArrayOf(1, 2), nextWrite())
    assertArrayEquals(byteArrayOf(3, 4), nextWrite())
    // A poll without a timeout confirms that no third write was made.
    assertNull(written.poll())
  }

  @Test
  fun flushAndFocusLossDropQueuedAudioAndPendingFinish() {
    startTrack()
    // Simulates a permanent focus loss through the listener of the most recent focus request.
    val loseFocus = { shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS) }
    // The same sequence runs once with flushPlayback and once with focus loss, and each must drop
    // the queued chunk and the pending finish.
    for (drop in listOf({ call("flushPlayback") }, loseFocus)) {
      // The first chunk holds the track, so the next chunk and the finish wait in the queue.
      gate = CountDownLatch(1)
      call("enqueuePlayback", chunk(HOLD, 0, 0, 0))
      // Waiting for this write proves the playback thread is blocked inside it before chunk 7 and
      // the finish are queued.
      assertArrayEquals(byteArrayOf(HOLD, 0, 0, 0), nextWrite())
      call("enqueuePlayback", chunk(7))
      call("finishPlayback", "dropped")
      // The drop happens while the write is still held; opening the latch afterwards lets the
      // thread continue past the dropped commands.
      drop()
      gate.countDown()

      // The held chunk's frames no longer count, so a finish after the flush waits only for new audio.
      call("enqueuePlayback", chunk(9, 9))
      call("finishPlayback", "kept")
      // Chunk 7 never reaches the track: the next write is 9, 9.
      assertArrayEquals(byteArrayOf(9, 9), nextWrite())
      assertEquals(mapOf("responseId" to "kept"), host.nextEvent("onPlaybackComplete"))
    }
    // Neither dropped finish arrives late, even after 200 ms.
    assertNull(host.nextEvent("onPlaybackComplete", 200))
  }

  @Test
  fun stopPlaybackReleasesTheTrack() {
    startTrack()
    call("enqueuePlayback", chunk(1))
    nextWrite()

    call("stopPlayback")
    // Release leaves the track uninitialized.
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
    assertThrows(Exception::class.java) { call("enqueuePlayback", chunk(1)) }
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    assertNotNull(shadowOf(app).nextStoppedService)
  }

  @Test
  fun outputRoutesPickTheCommunicationDevice() {
    startTrack()
    // With no communication devices listed, routing is expected to switch speakerphone on and off.
    call("setOutputRoute", "speaker")
    assertTrue(audioManager.isSpeakerphoneOn)
    call("setOutputRoute", "earpiece")
    assertFalse(audioManager.isSpeakerphoneOn)

    for (type in listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
      // Once devices are listed, speaker and earpiece select a communication device by type, and
      // system clears the selection.
      shadowOf(audioManager).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false)
    }
    call("setOutputRoute", "speaker")
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice?.type)
    call("setOutputRoute", "earpiece")
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audioManager.communicationDevice?.type)
    call("setOutputRoute", "system")
    assertNull(audioManager.communicationDevice)
    // An unknown route name is expected to reject.
    assertThrows(Exception::class.java) { call("setOutputRoute", "bluetooth") }
  }

  @Test
  fun destroyStopsRecordingAndPlayback() {
    microphone()
    call("start", emptyMap<String, Any>())
    startTrack()
    call("enqueuePlayback", chunk(1))
    nextWrite()
    assertNotNull(host.nextEvent("onFrame"))

    host.appContext.destroy()
    // Frames sent before destroy are cleared, so any frame seen afterwards would mean recording
    // was still running.
    host.events.clear()
    assertNull(host.nextEvent("onFrame", 100))
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
  }

  @Test
  fun serviceGoesForegroundWithItsNotificationAndLeaves() {
    // Drives the service directly with flags 0 and start id 1, without the companion's start.
    val controller = Robolectric.buildService(VoiceChiefForegroundService::class.java).create().startCommand(0, 1)
    val service = controller.get()

    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    val notification = shadowOf(service).lastForegroundNotification
    // setOngoing sets FLAG_ONGOING_EVENT on the built notification.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertNotNull(notifications.getNotificationChannel(notification.channelId))

    controller.destroy()
    // onDestroy's stopForeground with STOP_FOREGROUND_REMOVE is what leaves the service marked as
    // stopped.
    assertTrue(shadowOf(service).isForegroundStopped)
  }

  private companion object {
    const val HOLD: Byte = 0x55
  }
}
