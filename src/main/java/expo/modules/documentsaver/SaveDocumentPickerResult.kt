/*
 * Picker outcome: Selected carries the chosen document URI, Canceled covers every other result.
 */
package expo.modules.documentsaver

import android.net.Uri

sealed class SaveDocumentPickerResult {
  data object Canceled : SaveDocumentPickerResult()
  data class Selected(val uri: Uri) : SaveDocumentPickerResult()
}
