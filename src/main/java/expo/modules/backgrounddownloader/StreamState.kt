/*
 * Mutable progress record for one stream; segments stays null unless it is given a list of
 * SegmentState.
 */
package expo.modules.backgrounddownloader

internal data class StreamState(
    val streamKey: String,
    var url: String,
    val proxyUrl: String?,
    var contentLength: Long,
    var writtenBytes: Long,
    var apiExt: String?,
    var inferredExt: String?,
    val partFileName: String,
    var segments: List<SegmentState>? = null
)
