package expo.modules.photospicker

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** pickMedia's options from JS: "video" or any other type for images, the most items, the colours. */
internal class PickMediaOptions : Record {
  @Field
  var mediaType: String = "image"

  @Field
  var selectionLimit: Int = 1

  @Field
  var theme: Map<String, String?>? = null
}
