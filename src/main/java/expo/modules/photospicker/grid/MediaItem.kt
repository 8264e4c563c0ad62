/*
 * One media entry; bucketId drives album filtering, while contentUri and displayName form the
 * picker result.
 */
package expo.modules.photospicker.grid

import android.net.Uri

internal data class MediaItem(
  val id: Long,
  val contentUri: Uri,
  val displayName: String?,
  val bucketId: Long,
  val bucketName: String?,
  val dateAdded: Long,
  val sizeBytes: Long,
  val durationMs: Long?,
)
