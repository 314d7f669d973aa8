package expo.modules.pcmrecorder

/**
 * What the playback thread takes from its queue, in order.
 */
sealed class PlaybackCommand {
  class Audio(val bytes: ByteArray) : PlaybackCommand()
  class Finish(val responseId: String) : PlaybackCommand()
  data object Flush : PlaybackCommand()
  data object Stop : PlaybackCommand()
}
