/*
 * Holds the cover JPEG path, video path and output path passed in to build a motion photo.
 */
package expo.modules.photoslibrary

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class BuildMotionPhotoArgs : Record {
  @Field
  var coverJpegPath: String = ""

  @Field
  var videoPath: String = ""

  @Field
  var outputPath: String = ""
}
