/*
 * Records 16-bit mono PCM from the microphone and plays 16-bit mono PCM back, exposing both to
 * JavaScript as an Expo module. Recording runs on a daemon thread that fills fixed-size frames and
 * sends each one as a Base64 "onFrame" event. Playback decodes Base64 chunks into a blocking
 * command queue, which a second daemon thread drains into a streaming AudioTrack. Both paths share
 * one AudioManager, focus request and foreground service: configureVoiceAudio sets them up, and
 * abandonFocusIfIdle releases them only once neither path is running. A generation counter and a
 * written-frame counter let flush, stop and finish coordinate with writes already in progress.
 */
package expo.modules.pcmrecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

import kotlin.concurrent.thread
import kotlin.math.max

class ExpoPcmRecorderModule : Module() {
  private var audioRecord: AudioRecord? = null
  private var recordingThread: Thread? = null
  /**
   * Volatile because the recording thread polls it while stopRecording clears it from another
   * thread.
   */
  @Volatile private var recordingRunning = false
  /**
   * Recomputed on every start and read by the recording thread when it sizes its buffer.
   */
  private var samplesPerFrame = 640

  private var audioTrack: AudioTrack? = null
  private var playbackThread: Thread? = null
  @Volatile private var playbackRunning = false
  /**
   * Only playbackLoop consumes this queue, one command at a time and in FIFO order, so a Finish is
   * handled after all audio enqueued before it.
   */
  private val playbackQueue = LinkedBlockingQueue<PlaybackCommand>()
  /**
   * Bumped by start, flush and stop. Writers and completion watchers capture it first and stop
   * their work once it changes.
   */
  private val playbackGeneration = AtomicLong(0)
  /**
   * Counts frames (2 bytes each) written since the last start or flush. Finish compares it with
   * the playback head.
   */
  private val submittedPlaybackFrames = AtomicLong(0)

  private var audioManager: AudioManager? = null
  private var focusRequest: AudioFocusRequest? = null
  private var foregroundServiceStarted = false

  override fun definition() = ModuleDefinition {
    Name("ExpoPcmRecorder")

    Events("onFrame", "onError", "onPlaybackComplete")

    Function("isAvailable") { true }

    AsyncFunction("requestPermissions") {
      val context = appContext.reactContext ?: return@AsyncFunction mapOf("granted" to false)
      val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      mapOf("granted" to granted)
    }

    AsyncFunction("start") { options: StartOptions ->
      startRecording(options)
    }

    AsyncFunction("stop") {
      stopRecording()
    }

    AsyncFunction("startPlayback") { options: PlaybackOptions ->
      startPlayback(options)
    }

    AsyncFunction("enqueuePlayback") { chunk: PlaybackChunk ->
      if (!playbackRunning) throw Exception("PCM playback is not ready")
      val bytes = Base64.decode(chunk.data, Base64.DEFAULT)
      if (bytes.isNotEmpty()) playbackQueue.put(PlaybackCommand.Audio(bytes))
    }

    AsyncFunction("finishPlayback") { responseId: String ->
      // Queued behind the pending audio, so completion is reported once that audio has been played.
      if (playbackRunning) playbackQueue.put(PlaybackCommand.Finish(responseId))
    }

    AsyncFunction("flushPlayback") {
      flushPlayback()
    }

    AsyncFunction("stopPlayback") {
      stopPlayback()
    }

    AsyncFunction("setOutputRoute") { route: String ->
      setOutputRoute(route)
    }

    // Both stops return early or do nothing harmful when their path was never started.
    OnDestroy {
      stopRecording()
      stopPlayback()
    }
  }

  private fun startRecording(options: StartOptions) {
    // A second start while recording is a no-op, and its options are ignored.
    if (recordingRunning) return

    val context = appContext.reactContext ?: throw Exception("react context unavailable")
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw Exception("RECORD_AUDIO not granted")
    }

    configureVoiceAudio(context, options.voiceChat)

    // With the defaults, 16000 Hz and 40 ms give 16000*40/1000 = 640 samples, so each frame is
    // 1280 bytes.
    val sampleRate = if (options.sampleRate > 0) options.sampleRate else 16000
    val frameMs = if (options.frameDurationMs > 0) options.frameDurationMs else 40
    // Integer math truncates, and max keeps at least one sample when the product rounds down to
    // zero.
    samplesPerFrame = max(1, sampleRate * frameMs / 1000)

    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    if (minBuffer <= 0) {
      // Releases the focus and mode just requested, unless playback still holds them.
      abandonFocusIfIdle()
      throw Exception("getMinBufferSize failed")
    }

    // At least four frames of buffer: samplesPerFrame*8 bytes is four frames of 2-byte samples,
    // for example 640*8 = 5120 bytes.
    val bufferBytes = maxOf(minBuffer, samplesPerFrame * 8)
    val source = if (options.voiceChat) MediaRecorder.AudioSource.VOICE_COMMUNICATION
    else MediaRecorder.AudioSource.VOICE_RECOGNITION

    val recorder = AudioRecord(source, sampleRate, channelConfig, audioFormat, bufferBytes)
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      abandonFocusIfIdle()
      throw Exception("AudioRecord failed to initialise")
    }

    audioRecord = recorder
    // Set before the thread starts so that its loops actually run.
    recordingRunning = true
    recorder.startRecording()

    recordingThread = thread(name = "expo-pcm-recorder", isDaemon = true) {
      val frameBytes = samplesPerFrame * 2
      val buffer = ByteArray(frameBytes)
      try {
        while (recordingRunning) {
          var filled = 0
          // Partial reads accumulate at offset filled until a whole frame is present.
          while (filled < frameBytes && recordingRunning) {
            val read = recorder.read(buffer, filled, frameBytes - filled)
            if (read < 0) {
              emitError("read_error", "AudioRecord.read returned $read")
              return@thread
            }
            if (read == 0) continue
            filled += read
          }
          // A stop in the middle of a frame ends the thread without emitting the partial frame.
          if (filled < frameBytes) return@thread
          val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
          sendEvent(
            "onFrame",
            mapOf("data" to encoded, "samples" to samplesPerFrame)
          )
        }
      } catch (t: Throwable) {
        // Errors raised after a stop, such as a read on a stopped or released recorder, are not
        // reported.
        if (recordingRunning) {
          emitError("recording_thread_crashed", t.message ?: t.javaClass.simpleName)
        }
      }
    }
  }

  private fun startPlayback(options: PlaybackOptions) {
    if (playbackRunning) return

    val context = appContext.reactContext ?: throw Exception("react context unavailable")
    // Playback always takes the voice-chat setup, so it forces communication mode and the
    // foreground service.
    configureVoiceAudio(context, voiceChat = true)

    val sampleRate = if (options.sampleRate > 0) options.sampleRate else 24000
    val minBuffer = AudioTrack.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    if (minBuffer <= 0) {
      abandonFocusIfIdle()
      throw Exception("AudioTrack.getMinBufferSize failed")
    }

    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    val audioFormat = AudioFormat.Builder()
      .setSampleRate(sampleRate)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
      .build()
    // Buffer of at least sampleRate bytes. At 24000 Hz mono 16-bit that is 24000 bytes, half a
    // second of audio.
    val bufferBytes = maxOf(minBuffer, sampleRate)
    val track = AudioTrack(
      attrs,
      audioFormat,
      bufferBytes,
      AudioTrack.MODE_STREAM,
      AudioManager.AUDIO_SESSION_ID_GENERATE
    )
    if (track.state != AudioTrack.STATE_INITIALIZED) {
      track.release()
      abandonFocusIfIdle()
      throw Exception("AudioTrack failed to initialise")
    }

    audioTrack = track
    // Stale commands are dropped and the generation is bumped, so watchers left from an earlier
    // session stop. The count is reset before the running flag opens the queue to enqueue calls.
    playbackQueue.clear()
    playbackGeneration.incrementAndGet()
    submittedPlaybackFrames.set(0)
    playbackRunning = true
    track.play()

    playbackThread = thread(name = "expo-pcm-playback", isDaemon = true) {
      try {
        playbackLoop(track)
      } catch (t: Throwable) {
        if (playbackRunning) emitError("playback_thread_crashed", t.message ?: t.javaClass.simpleName)
        // The thread is gone, so enqueue calls are refused and a later start builds a new track.
        playbackRunning = false
      }
    }
  }

  private fun playbackLoop(track: AudioTrack) {
    while (playbackRunning) {
      when (val command = playbackQueue.take()) {
        is PlaybackCommand.Audio -> {
          // Captured once per chunk so that a flush or stop during a blocking write can be
          // detected afterwards.
          val generation = playbackGeneration.get()
          var offset = 0
          while (playbackRunning && offset < command.bytes.size) {
            val written = track.write(
              command.bytes,
              offset,
              command.bytes.size - offset,
              AudioTrack.WRITE_BLOCKING
            )
            if (written < 0) throw Exception("AudioTrack.write returned $written")
            // A flush or stop during the write bumps the generation: the rest of the chunk is
            // dropped, and its frames stay out of the counter that the flush reset.
            if (playbackGeneration.get() != generation) break
            offset += written
            // Mono 16-bit, so each frame is 2 bytes: 960 bytes written adds 480 frames.
            submittedPlaybackFrames.addAndGet((written / 2).toLong())
          }
        }
        is PlaybackCommand.Finish -> {
          val generation = playbackGeneration.get()
          // Snapshot taken after every earlier queued chunk has been written, so it marks the end
          // of that response.
          val endFrame = submittedPlaybackFrames.get()
          thread(name = "expo-pcm-playback-complete", isDaemon = true) {
            // The watcher gives up silently after 60 seconds, on stop, or on any flush. No event
            // is sent in those cases.
            val deadline = System.currentTimeMillis() + 60_000
            while (playbackRunning && playbackGeneration.get() == generation && System.currentTimeMillis() < deadline) {
              // The head position is an unsigned 32-bit count, and the mask keeps it non-negative
              // as a Long.
              val played = track.getPlaybackHeadPosition().toLong() and 0xffffffffL
              if (played >= endFrame) {
                sendEvent("onPlaybackComplete", mapOf("responseId" to command.responseId))
                return@thread
              }
              Thread.sleep(10)
            }
          }
        }
        // Discards audio already buffered in the track and resumes only if playback is still
        // running.
        PlaybackCommand.Flush -> {
          track.pause()
          track.flush()
          if (playbackRunning) track.play()
        }
        // Offered by stopPlayback so that a thread blocked in take() wakes up and exits.
        PlaybackCommand.Stop -> return
      }
    }
  }

  private fun flushPlayback() {
    if (!playbackRunning) return
    // The generation is bumped before the queue is cleared, so an in-flight write drops the rest
    // of its chunk. Queued Finish commands are discarded too, so their completion events never
    // fire.
    playbackGeneration.incrementAndGet()
    playbackQueue.clear()
    audioTrack?.let { track ->
      try {
        track.pause()
        track.flush()
        // The count restarts so that a later Finish waits only for audio written after this flush.
        submittedPlaybackFrames.set(0)
        if (playbackRunning) track.play()
      } catch (t: IllegalStateException) {
        emitError("playback_flush_failed", t.message ?: "AudioTrack flush failed")
      }
    }
  }

  private fun stopRecording() {
    // Cleared first so the read loops exit; stopping the recorder can also return a read that is
    // blocked.
    recordingRunning = false
    val recorder = audioRecord
    audioRecord = null
    if (recorder != null) {
      try {
        recorder.stop()
      } catch (e: IllegalStateException) {
        // ignored
      }
    }
    try {
      // The wait is bounded at 500 ms. The recorder is released only after this wait.
      recordingThread?.join(500)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    recordingThread = null
    recorder?.release()
    abandonFocusIfIdle()
  }

  private fun stopPlayback() {
    // Repeated calls return early once both the flag and the track are cleared.
    if (!playbackRunning && audioTrack == null) return
    // The flag is lowered and the generation bumped, which ends writes and watchers. The queue is
    // then replaced by a lone Stop for the loop to consume.
    playbackRunning = false
    playbackGeneration.incrementAndGet()
    playbackQueue.clear()
    playbackQueue.offer(PlaybackCommand.Stop)
    val track = audioTrack
    audioTrack = null
    try {
      // Each call is guarded on its own, so a state error in one does not skip the others.
      track?.pause()
    } catch (e: IllegalStateException) {
      // ignored
    }
    try {
      track?.flush()
    } catch (e: IllegalStateException) {
      // ignored
    }
    try {
      track?.stop()
    } catch (e: IllegalStateException) {
      // ignored
    }
    try {
      playbackThread?.join(500)
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    playbackThread = null
    track?.release()
    abandonFocusIfIdle()
  }

  private fun configureVoiceAudio(context: Context, voiceChat: Boolean) {
    // Kept for setOutputRoute and for abandonFocusIfIdle.
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager = manager
    if (voiceChat) {
      startVoiceForegroundService(context)
      // Communication mode is set only for voice chat. Plain recording keeps the current mode.
      manager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Recording and playback share one request, so the one abandon releases the focus.
      val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setOnAudioFocusChangeListener { change ->
          if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Losing focus drops queued and buffered playback but keeps the track and recording
            // running.
            flushPlayback()
          }
        }
        .build()
      // Cached, so recording and playback reuse one request until abandonFocusIfIdle clears it.
      focusRequest = request
      manager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      manager.requestAudioFocus(
        null,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
      )
    }
  }

  private fun setOutputRoute(route: String) {
    // Does nothing until a start has configured audio, and again after teardown.
    val manager = audioManager ?: return
    when (route) {
      "earpiece" -> {
        // On API 31 and later the earpiece is chosen as the communication device, or any forced
        // device is cleared if there is no earpiece. Speakerphone is then turned off on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val device = manager.availableCommunicationDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
          }
          if (device != null) {
            manager.setCommunicationDevice(device)
          } else {
            manager.clearCommunicationDevice()
          }
        }
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = false
      }
      "system" -> {
        // Drops any forced communication device and leaves the output to the OS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = false
      }
      "speaker" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val device = manager.availableCommunicationDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          }
          if (device != null) {
            manager.setCommunicationDevice(device)
            // Returns early, so the deprecated speakerphone flag is used only on older APIs or
            // when no built-in speaker device is listed.
            return
          }
        }
        @Suppress("DEPRECATION")
        manager.isSpeakerphoneOn = true
      }
      else -> throw Exception("Unsupported output route: $route")
    }
  }

  private fun abandonFocusIfIdle() {
    // Focus, mode and service stay held while either path still runs.
    if (recordingRunning || playbackRunning) return
    val manager = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { manager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      manager.abandonAudioFocus(null)
    }
    // The mode is restored and the cached state cleared, so the next configure builds a fresh
    // request.
    manager.mode = AudioManager.MODE_NORMAL
    focusRequest = null
    audioManager = null
    stopVoiceForegroundService()
  }

  private fun startVoiceForegroundService(context: Context) {
    // The flag keeps repeated configure calls from starting the service twice. A failure is
    // reported as an error event, and audio setup continues.
    if (foregroundServiceStarted) return
    try {
      VoiceChiefForegroundService.start(context)
      foregroundServiceStarted = true
    } catch (t: Throwable) {
      emitError("foreground_service_start_failed", t.message ?: t.javaClass.simpleName)
    }
  }

  private fun stopVoiceForegroundService() {
    if (foregroundServiceStarted) {
      // Without a context the service is left running and the flag stays set.
      val context = appContext.reactContext ?: return
      VoiceChiefForegroundService.stop(context)
      foregroundServiceStarted = false
    }
  }

  private fun emitError(code: String, message: String) {
    sendEvent("onError", mapOf("code" to code, "message" to message))
  }
}
