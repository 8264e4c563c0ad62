/*
 * Mutable record of one byte range and how much of it is written.
 */
package expo.modules.backgrounddownloader

internal data class SegmentState(
    val index: Int,
    val startByte: Long,
    var endByte: Long,
    var writtenBytes: Long,
    val url: String? = null,
    val isAudio: Boolean = false,
    var supportsRange: Boolean = false
) {
    /**
     * Counts both ends, so start 0 and end 99 give 100; any negative end gives 0.
     */
    val expectedBytes: Long get() = if (endByte < 0L) 0L else endByte - startByte + 1L
}
