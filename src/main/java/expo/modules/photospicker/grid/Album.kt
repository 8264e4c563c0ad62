/*
 * One dropdown row; a null bucketId makes the grid show every item.
 */
package expo.modules.photospicker.grid

internal data class Album(
  val bucketId: Long?,
  val name: String,
  val count: Int,
  val cover: MediaItem,
)
