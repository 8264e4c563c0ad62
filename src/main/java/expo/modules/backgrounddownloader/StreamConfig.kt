/*
 * Immutable input for one stream: key, URL, optional proxy and extension, and part file name.
 */
package expo.modules.backgrounddownloader

internal data class StreamConfig(
    val key: String,
    val url: String,
    val proxyUrl: String?,
    val apiExt: String?,
    val partFileName: String
)
