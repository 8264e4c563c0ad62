package expo.modules.photospicker

/** 媒体类型。 */
internal enum class MediaKind {
  IMAGE,
  VIDEO;

  /**
   * Only the exact string "video" maps to VIDEO; "Video" becomes IMAGE.
   */
  companion object {
    /** "video" 映射为 VIDEO，其余一律为 IMAGE。 */
    fun from(raw: String): MediaKind = if (raw == "video") VIDEO else IMAGE
  }
}
