/*
 * Arguments for save; unset fields keep these defaults, and data holds base64 content.
 */
package expo.modules.documentsaver

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SaveDocumentOptions : Record {
  @Field var filename: String = "download"
  @Field var mimeType: String = "application/octet-stream"
  @Field var data: String = ""
}
