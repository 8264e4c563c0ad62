/*
 * Holds the arguments for saving to an album; mediaType defaults to "image" and originalFilename
 * is optional.
 */
package expo.modules.photoslibrary

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class SaveToAlbumArgs : Record {
  @Field
  var localPath: String = ""

  @Field
  var mediaType: String = "image"

  @Field
  var appName: String = ""

  @Field
  var originalFilename: String? = null
}
