package expo.modules.nativefile

import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

class NativeFileModule : Module() {
  companion object {
    private const val CHUNK_SIZE = 4 shl 20 // 4 MiB
  }

  /**
   * Accept either a `file://` URI or a plain path.
   */
  private fun resolveFile(path: String): File {
    val uri = Uri.parse(path)
    // Plain paths parse with no scheme and pass through unchanged; for file URIs the decoded path
    // part is used.
    val absolutePath = if (uri.scheme == "file") uri.path ?: path else path
    return File(absolutePath)
  }

  override fun definition() = ModuleDefinition {
    Name("NativeFile")

    /**
     * Compute MD5 incrementally using a 4 MiB read buffer.
     * Works for any file size — never reads the entire file into memory.
     */
    AsyncFunction("hashFileMd5") { uri: String ->
      val md = MessageDigest.getInstance("MD5")
      val buf = ByteArray(CHUNK_SIZE)
      FileInputStream(resolveFile(uri)).use { input ->
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          md.update(buf, 0, n)
        }
      }
      // Masking with 0xff keeps negative bytes to two hex digits, e.g. -1 becomes ff.
      md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Bulk-stream a file's contents from `source` to `destination` using
     * `FileChannel.transferTo`.
     */
    AsyncFunction("copyFile") { source: String, destination: String ->
      FileInputStream(resolveFile(source)).channel.use { srcChannel ->
        FileOutputStream(resolveFile(destination)).channel.use { dstChannel ->
          val size = srcChannel.size()
          var position = 0L
          while (position < size) {
            // transferTo may move fewer bytes than requested, so loop until the size measured
            // before copying is reached.
            val transferred = srcChannel.transferTo(position, size - position, dstChannel)
            // A zero count ends the loop rather than retrying forever.
            if (transferred <= 0) break
            position += transferred
          }
        }
      }
    }
  }
}
