package expo.modules.pcmrecorder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Defaults apply when the caller omits a field, and agree with the module's own.
 */
class StartOptions : Record {
  @Field var sampleRate: Int = 16000
  @Field var frameDurationMs: Int = 40
  @Field var voiceChat: Boolean = false
}

class PlaybackOptions : Record {
  @Field var sampleRate: Int = 24000
}

/**
 * One base64 chunk of 16-bit mono PCM.
 */
class PlaybackChunk : Record {
  @Field var data: String = ""
}
