package expo.modules.backgrounddownloader

/**
 * Holds the paths to downloaded video and audio files.
 */
data class CachedResult(
  val videoPath: String,
  val videoExt: String?,
  val audioPath: String?,
  val audioExt: String?,
  val contentType: String?
)
