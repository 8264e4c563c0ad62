/*
 * Builds and shows a black full-screen dialog previewing one media item. Video kind hosts a
 * VideoView that is replaced by a centered failure label on a playback error. Other kinds decode
 * the image on the IO dispatcher inside the activity's lifecycle scope, then either set the bitmap
 * or add the failure label when decoding yields null. The private helpers serve only show.
 */
package expo.modules.photospicker.grid

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen preview overlay, presented as a full-screen [Dialog]. Images are downsampled so
 * neither side exceeds [MAX_DECODE_PX]; videos loop in a [VideoView]. Tapping anywhere dismisses it.
 */
internal object PreviewOverlay {
  private const val MAX_DECODE_PX = 2048

  fun show(activity: AppCompatActivity, item: MediaItem, kind: MediaKind) {
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

    val root = FrameLayout(activity)
    root.setBackgroundColor(0xFF000000.toInt())

    if (kind == MediaKind.VIDEO) {
      val video = VideoView(activity)
      root.addView(video, frameCenter())
      // Created up front but added to the root only when playback fails.
      val failLabel = failureLabel(activity)
      video.setOnErrorListener { _, _, _ ->
        // Preview is best-effort: show a message in place of the video.
        video.visibility = View.GONE
        root.addView(failLabel, frameCenter())
        // Returning true marks the error handled, so VideoView shows no default error dialog of
        // its own.
        true
      }
      video.setOnPreparedListener { mp ->
        mp.isLooping = true
        video.start()
      }
      video.setVideoURI(item.contentUri)
    } else {
      val photo = ImageView(activity)
      photo.scaleType = ImageView.ScaleType.FIT_CENTER
      root.addView(photo, ViewGroup.LayoutParams(LP_MATCH, LP_MATCH))
      // Tied to the activity lifecycle, so a destroyed activity cancels the decode; the view
      // updates after withContext run back on the main thread.
      activity.lifecycleScope.launch {
        val bitmap = withContext(Dispatchers.IO) { decodeBounded(activity, item) }
        if (bitmap != null) {
          photo.setImageBitmap(bitmap)
        } else {
          root.addView(failureLabel(activity), frameCenter())
        }
      }
    }

    root.setOnClickListener { dialog.dismiss() }

    dialog.setContentView(root)
    dialog.show()
  }

  /** Two-pass bounds decode so a multi-megapixel shot never allocates at full resolution. */
  private fun decodeBounded(activity: Activity, item: MediaItem): Bitmap? {
    // Any resolver or decoder exception becomes null, which show turns into the failure label.
    return runCatching {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // This pass only fills outWidth and outHeight; the stream is consumed, so the second pass
      // reopens it.
      activity.contentResolver.openInputStream(item.contentUri)?.use {
        BitmapFactory.decodeStream(it, null, bounds)
      }
      var sample = 1
      // Doubles until both sides fit, e.g. 6000x4000 gives 3000 at 2 and 1500x1000 at 4; failed
      // bounds leave sample at 1.
      while (bounds.outWidth / sample > MAX_DECODE_PX || bounds.outHeight / sample > MAX_DECODE_PX) {
        sample *= 2
      }
      val load = BitmapFactory.Options().apply { inSampleSize = sample }
      activity.contentResolver.openInputStream(item.contentUri)?.use {
        BitmapFactory.decodeStream(it, null, load)
      }
    }.getOrNull()
  }

  private fun failureLabel(activity: Activity): TextView = TextView(activity).apply {
    text = activity.getString(R.string.pp_preview_failed)
    setTextColor(0xFFFFFFFF.toInt())
    textSize = 15f
  }

  private fun frameCenter(): FrameLayout.LayoutParams =
    FrameLayout.LayoutParams(LP_MATCH, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)

  private const val LP_MATCH = ViewGroup.LayoutParams.MATCH_PARENT
}
