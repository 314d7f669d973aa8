/*
 * Exposes an async "save" function to JavaScript that opens the system create-document picker,
 * then writes base64-decoded bytes to the chosen file. The launcher must be registered in
 * RegisterActivityContracts before save runs. The picker result decides the reply: "canceled"
 * without writing, or "saved" after the write succeeds.
 */
package expo.modules.documentsaver

import android.util.Base64
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoDocumentSaverModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoDocumentSaver")

    // Assigned only inside RegisterActivityContracts; reading it before that block runs throws
    // UninitializedPropertyAccessException.
    lateinit var launcher: AppContextActivityResultLauncher<SaveDocumentRequest, SaveDocumentPickerResult>

    RegisterActivityContracts {
      launcher = registerForActivityResult(SaveDocumentContract())
    }

    AsyncFunction("save") Coroutine { options: SaveDocumentOptions ->
      val pickerResult = launcher.launch(
        SaveDocumentRequest(
          filename = options.filename,
          mimeType = options.mimeType,
        )
      )

      when (pickerResult) {
        SaveDocumentPickerResult.Canceled -> "canceled"
        is SaveDocumentPickerResult.Selected -> {
          val context = appContext.reactContext
            ?: throw Exception("react context unavailable")
          // Decoding happens only after a file is chosen, so cancelling never touches data;
          // malformed base64 makes Base64.decode throw IllegalArgumentException.
          val bytes = Base64.decode(options.data, Base64.DEFAULT)
          // A null stream skips use and falls through to the throw.
          context.contentResolver.openOutputStream(pickerResult.uri, "w")?.use { outputStream ->
            outputStream.write(bytes)
            outputStream.flush()
          } ?: throw IllegalArgumentException("unable to open selected document")

          "saved"
        }
      }
    }
  }
}
