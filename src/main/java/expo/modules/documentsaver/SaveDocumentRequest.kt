/*
 * Input to SaveDocumentContract, holding only the suggested filename and MIME type, never the file
 * data.
 */
package expo.modules.documentsaver

import java.io.Serializable

data class SaveDocumentRequest(
  val filename: String,
  val mimeType: String,
) : Serializable
