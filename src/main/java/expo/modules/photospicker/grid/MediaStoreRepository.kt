package expo.modules.photospicker.grid

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

import expo.modules.photospicker.MediaKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device media store. [loadAll] queries off the main thread and builds the full item
 * list. Video mode queries the video collection; every other kind queries the images collection.
 */
internal class MediaStoreRepository(private val resolver: ContentResolver) {

  /** Every item of [kind], newest first. Runs on [Dispatchers.IO]; a failed query yields what was read so far. */
  suspend fun loadAll(kind: MediaKind): List<MediaItem> = withContext(Dispatchers.IO) {
    // Only video mode reads the video collection; images and every other kind read the images
    // collection.
    val collection: Uri = when (kind) {
      MediaKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
      else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val isVideo = kind == MediaKind.VIDEO
    val projection = buildList {
      add(MediaStore.MediaColumns._ID)
      add(MediaStore.MediaColumns.DISPLAY_NAME)
      add(MediaStore.MediaColumns.BUCKET_ID)
      add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
      add(MediaStore.MediaColumns.DATE_ADDED)
      add(MediaStore.MediaColumns.SIZE)
      if (isVideo) add(MediaStore.Video.Media.DURATION)
    }.toTypedArray()

    // Rows with a size of 0 are left out of the list.
    val selection = "${MediaStore.MediaColumns.SIZE} > 0"
    val order = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
    // Initial capacity only; the list grows past 1024 as needed.
    val out = ArrayList<MediaItem>(1024)

    // A thrown query or read error ends the loop but keeps the rows already added. A null cursor
    // yields an empty list.
    runCatching {
      resolver.query(collection, projection, selection, null, order)?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        // Only _ID is required. The other columns may be absent (index -1), and then the item
        // falls back to null or 0L.
        val nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        val bucketIdCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
        val bucketNameCol = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        val dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
        val sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
        // Images never get a duration, so their durationMs stays null.
        val durCol = if (isVideo) cursor.getColumnIndex(MediaStore.Video.Media.DURATION) else -1

        while (cursor.moveToNext()) {
          val id = cursor.getLong(idCol)
          out.add(
            MediaItem(
              id = id,
              contentUri = ContentUris.withAppendedId(collection, id),
              displayName = if (nameCol >= 0) cursor.getString(nameCol) else null,
              bucketId = if (bucketIdCol >= 0) cursor.getLong(bucketIdCol) else 0L,
              bucketName = if (bucketNameCol >= 0) cursor.getString(bucketNameCol) else null,
              dateAdded = if (dateCol >= 0) cursor.getLong(dateCol) else 0L,
              sizeBytes = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L,
              durationMs = if (durCol >= 0) cursor.getLong(durCol) else null,
            )
          )
        }
      }
    }
    out
  }

  /**
   * Builds the synthetic "all" album (no bucket id) followed by one album per device bucket
   * in [items] (assumed newest-first), so each album's cover is its most recent item.
   */
  fun buildAlbums(items: List<MediaItem>, allLabel: String): List<Album> {
    // With no items there are no albums, not even the "all" album.
    if (items.isEmpty()) return emptyList()
    val out = ArrayList<Album>()
    out.add(Album(bucketId = null, name = allLabel, count = items.size, cover = items.first()))
    val byBucket = LinkedHashMap<Long, MutableList<MediaItem>>()
    // LinkedHashMap keeps first-seen order, so albums follow their newest item and group.first()
    // is that item. Items without a bucket column all share bucket 0L.
    for (it in items) byBucket.getOrPut(it.bucketId) { mutableListOf() }.add(it)
    for ((bucket, group) in byBucket) {
      out.add(
        Album(
          bucketId = bucket,
          name = group.first().bucketName ?: "未知相册",
          count = group.size,
          cover = group.first(),
        )
      )
    }
    return out
  }
}
