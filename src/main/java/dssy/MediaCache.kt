/*
 * Downloads a URL once into the app cache under a name hashed from the URL, and copies that cached
 * file into the shared gallery. save runs the blocking fetch and copy on the IO dispatcher inside
 * the activity's lifecycle scope, then reports success or an IOException as a toast.
 */
package dssy

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Media fetched by URL into the app's cache (once per URL), and saved from there to the gallery. */
class MediaCache(private val context: Context) {
    private val http = OkHttpClient()

    /** The cached copy of [url], fetched first if it is not there. */
    fun file(url: String): File {
        // The hex MD5 of the URL gives each URL one fixed, path-safe file name, so a second call
        // for the same URL finds the same file.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        // When the URL shows no extension the file gets bin, and that extension later decides the
        // gallery MIME type.
        val file = File(context.cacheDir, "media/$name.${MimeTypeMap.getFileExtensionFromUrl(url).ifEmpty { "bin" }}")
        // This is a blocking network call, so callers must be off the main thread, as save is.
        if (!file.exists()) {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                file.parentFile!!.mkdirs()
                // Writing to .part and renaming afterwards means the final name exists only once
                // the copy has finished, so an interrupted fetch is fetched again on the next
                // call.
                val part = File(file.path + ".part")
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
                part.renameTo(file)
            }
        }
        return file
    }

    /** Saves the media at [url] to the gallery (Pictures or Movies), then shows [done]. */
    fun save(activity: AppCompatActivity, url: String?, done: String) {
        if (url == null) return
        activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { saveToGallery(file(url)) }
                activity.toast(done)
            } catch (e: IOException) {
                activity.showErrorToast(e)
            }
        }
    }

    private fun saveToGallery(file: File) {
        // An unknown extension such as bin is saved as an image.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "image/*"
        val video = mime.startsWith("video")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = context.contentResolver.insert(collection, values) ?: throw IOException("MediaStore refused ${file.name}")
        context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
