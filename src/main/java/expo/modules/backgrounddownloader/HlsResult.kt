/*
 * Pairs a downloaded video file with an audio file that may be null.
 */
package expo.modules.backgrounddownloader

import java.io.File

data class HlsResult(
    val videoFile: File,
    val audioFile: File?
)
