/*
 * Shares one cached media file through the Android chooser and resolves a promise with whether a
 * target was picked. start checks the file and MIME type, registers a receiver for a unique action
 * and stores the request in pending. The chooser's callback broadcast, a later activity result, or
 * close then reaches finish, which resolves the promise once. Only one share can be open at a
 * time.
 */
package expo.modules.mediacore

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Coordinates one Android sharesheet request and its activity lifecycle.
 */
internal class ConversionFileSharing {
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Request codes cycle from 42300 to 42799 so each launch and its PendingIntent get a distinct
   * code; after 42799 the next one is 42300.
   */
  private var nextRequestCode = 42300

  /**
   * Non-null while a share is open; it blocks a second start and lets finish resolve only once.
   */
  private var pending: ShareRequest? = null

  @Throws(CodedException::class, IOException::class)
  fun start(activity: Activity, rawUri: String, mimeType: String, promise: Promise) {
    if (pending != null) throw shareFailure("another share is still active")

    val context = activity.applicationContext
    val fileUri = Uri.parse(rawUri)
    if (fileUri.scheme != "file") throw shareFailure("share requires a local file")

    // Canonicalising resolves dot segments and symlinks before the prefix check, so runtime/../x
    // is judged by where it really points.
    val file = File(fileUri.path ?: throw shareFailure("share path is missing")).canonicalFile
    val runtimeRoot = File(context.cacheDir, "runtime").canonicalFile
    // The added separator means the file must lie inside runtime, which rejects a sibling such as
    // runtime2.
    if (!file.isFile || !file.path.startsWith(runtimeRoot.path + File.separator)) {
      throw shareFailure("share path is outside the media cache")
    }
    if (!mimeType.startsWith("image/") && !mimeType.startsWith("video/") && !mimeType.startsWith("audio/")) {
      throw shareFailure("unsupported share MIME type")
    }

    val fileProviderUri =
      FileProvider.getUriForFile(context, "${context.packageName}.SharingFileProvider", file)
    val requestCode = nextRequestCode

    nextRequestCode = if (nextRequestCode == 42799) 42300 else nextRequestCode + 1
    // A random action per share keeps a broadcast from an earlier chooser from matching this
    // receiver.
    val action = "${context.packageName}.CONVERSION_SHARE.${UUID.randomUUID()}"
    // From Android 12 a PendingIntent must state its mutability; mutable lets the chooser add the
    // chosen target to the callback intent.
    val mutabilityFlag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 0 else PendingIntent.FLAG_MUTABLE
    val callbackFlags = PendingIntent.FLAG_ONE_SHOT or mutabilityFlag
    val callback =
      PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(action).setPackage(context.packageName),
        callbackFlags,
      )
    // Fired by the chooser once the user has picked a share target.
    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          if (intent?.action == action) finish(requestCode, shared = true)
        }
      }
    val send =
      Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, fileProviderUri)
        clipData = ClipData.newRawUri(file.name, fileProviderUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    val chooser = Intent.createChooser(send, null, callback.intentSender)

    try {
      ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(action),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      // pending is set before launching so that a result or broadcast arriving during the launch
      // finds the request.
      pending = ShareRequest(requestCode, context, receiver, callback, promise)
      activity.startActivityForResult(chooser, requestCode)
    } catch (error: Exception) {
      // Undoes registration only if this request was stored; if registerReceiver threw, nothing
      // was recorded.
      pending?.takeIf { it.requestCode == requestCode }?.let { clear(it) }
      callback.cancel()
      throw shareFailure("cannot open Android sharesheet", error)
    }
  }

  fun onActivityResult(requestCode: Int) {
    // The 400 ms delay lets a chooser broadcast that arrives after the result resolve true first;
    // the delayed call then finds pending cleared.
    pending?.takeIf { it.requestCode == requestCode }
      ?.let { mainHandler.postDelayed({ finish(requestCode, shared = false) }, 400L) }
  }

  fun close() {
    // Posted to the main looper, where the delayed finish and the receiver also run.
    mainHandler.post { pending?.let { finish(it.requestCode, shared = false) } }
  }

  internal fun finish(requestCode: Int, shared: Boolean) {
    // A mismatched code means that share already ended, so the call is ignored.
    pending?.takeIf { it.requestCode == requestCode }?.also { request ->
      clear(request)
      request.promise.resolve(shared)
    }
  }

  private fun clear(request: ShareRequest) {
    pending = null
    request.context.unregisterReceiver(request.receiver)
    request.callback.cancel()
  }

  private data class ShareRequest(
    val requestCode: Int,
    val context: Context,
    val receiver: BroadcastReceiver,
    val callback: PendingIntent,
    val promise: Promise,
  )
}

/**
 * Every share error uses one code, and only the message tells the causes apart.
 */
private fun shareFailure(message: String, cause: Throwable? = null) =
  CodedException("ERR_MEDIA_CONVERSION_SHARE", message, cause)
