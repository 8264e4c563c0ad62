/*
 * Immutable outcome of one stream: final file, inferred extension, HTTP status and content type.
 */
package expo.modules.backgrounddownloader

import java.io.File

internal data class StreamResult(
    val finalFile: File,
    val inferredExt: String?,
    val httpStatus: Int,
    val contentType: String?
)
