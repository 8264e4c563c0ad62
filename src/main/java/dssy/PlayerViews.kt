package dssy

import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.zenratix.dashen.widget.RotateImageView

/** A player screen's seek bar: the user's drag seeks the player to that millisecond. */
class PlayProgressListener(private val player: MediaPlayService) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) player.seekTo(progress, true)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/** A player screen's surface: the player draws on it while it exists. */
class SurfaceCallback(private val player: MediaPlayService, private val view: SurfaceView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = player.setSurfaceView(view)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = player.setSurfaceView(view)

    override fun surfaceDestroyed(holder: SurfaceHolder) = player.setSurfaceView(null)
}

/**
 * Shows a player's state on a screen: the seek bar follows the position (its max the duration), the
 * play button is selected while playing, the time labels show position and duration; playback
 * starts once prepared, when the loading spinner stops.
 */
open class MediaPlayListener @JvmOverloads constructor(
    private val player: MediaPlayService,
    private val seekBar: SeekBar?,
    private val playButton: View?,
    private val currentTime: TextView? = null,
    private val totalTime: TextView? = null,
    private val loading: RotateImageView? = null,
) : PlayListener {
    override fun onPrepared(duration: Int) {
        loading?.rotationAnimator?.end()
        loading?.visibility = View.GONE
        seekBar?.max = duration
        totalTime?.text = TimeFormatter.formatTime(duration)
        player.start()
    }

    override fun onProgress(position: Int, duration: Int) {
        seekBar?.progress = position
        currentTime?.text = TimeFormatter.formatTime(position)
    }

    override fun onPlayStateChanged(playing: Boolean) {
        playButton?.isSelected = playing
    }
}
