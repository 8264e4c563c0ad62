/*
 * Holds a total byte count, a range-support flag and an optional content type.
 */
package expo.modules.backgrounddownloader

data class ProbeResult(
    val totalBytes: Long,
    val supportsRange: Boolean,
    val contentType: String?
)
