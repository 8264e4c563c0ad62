package dssy

import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import com.zenratix.dashen.ui.activity.VideoEraseActivity

/** The frame strip is this many pixels per second of video, so its scroll position is a time. */
private const val STRIP_PX_PER_SECOND = 100

/**
 * VideoEraseActivity's player state: once prepared, the strip gets its length and the editor a
 * first box (the middle quarter) to move over the mark; while playing, the strip follows the time.
 */
class VideoErasePlayListener(val activity: VideoEraseActivity) :
    MediaPlayListener(activity.getMediaPlayService(), null, activity.binding.ivPlay) {
    override fun onPrepared(duration: Int) {
        val strip = activity.binding.frameScrollView
        activity.binding.llFrames.addView(View(activity),
            LinearLayout.LayoutParams(duration * STRIP_PX_PER_SECOND / 1000 + strip.width, LinearLayout.LayoutParams.MATCH_PARENT))
        val editor = activity.binding.eraseBoxView
        if (editor.rectList.isEmpty()) {
            editor.rectList.add(RectF(editor.width / 4f, editor.height / 4f, editor.width * 3 / 4f, editor.height * 3 / 4f))
            editor.invalidate()
        }
        super.onPrepared(duration)
    }

    override fun onProgress(position: Int, duration: Int) {
        val strip = activity.binding.frameScrollView
        if (!strip.touching) strip.scrollTo(position * STRIP_PX_PER_SECOND / 1000, 0)
    }
}

/** The user scrolling the frame strip pauses the video and shows the frame at that time. */
class VideoEraseScrollListener(val activity: VideoEraseActivity) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (!activity.binding.frameScrollView.touching) return
        val player = activity.getMediaPlayService()
        if (player.isPlaying()) {
            player.pause()
            activity.paused = true
        }
        player.seekTo(scrollX * 1000 / STRIP_PX_PER_SECOND, true)
    }
}
