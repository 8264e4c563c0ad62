package dssy

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.io.FileDescriptor

/** What a player screen hears from its [MediaPlayService]. */
interface PlayListener {
    fun onPrepared(duration: Int) {}

    /** Every [MediaPlayService.updateInterval] ms while playing. */
    fun onProgress(position: Int, duration: Int) {}

    fun onPlayStateChanged(playing: Boolean) {}

    fun onCompletion() {}

    fun onError(what: Int, extra: Int) {}
}

/** A screen that hosts a player: its context, toasts and dialogs. */
interface PlayerHost {
    fun getContext(): Context

    fun getMediaPlayService(): MediaPlayService

    fun showToast(message: String)

    fun showDialog(message: String, callback: DialogCallback?)
}

/** A screen with a loading dialog. */
interface LoadingView {
    fun getViewContext(): Context

    fun showToast(tip: String)

    fun showLoading(tip: String, onCancel: LoadingCancelCallback?)

    fun hideLoading()
}

/** Makes the player of a screen ([context]: the screen; the player reads its data through prepare's context). */
object MediaPlayServiceFactory {
    @JvmStatic
    fun create(context: Context): MediaPlayService = MediaPlayService()
}

/**
 * A video or audio player over android.media.MediaPlayer: prepares a URI, a URL (with headers) or a
 * file descriptor, shows the video on a SurfaceView, and tells [playListener] of preparation,
 * progress, play state, completion and errors.
 */
class MediaPlayService {
    @JvmField
    val mediaPlayer = MediaPlayer()

    @JvmField
    var released = false

    @JvmField
    var prepared = false

    @JvmField
    var playListener: PlayListener? = null

    /** Milliseconds between progress reports. */
    @JvmField
    var updateInterval = 100L

    /** Whether the screen starts playback again when it resumes. */
    @JvmField
    var resumeOnStart = false

    /** A file descriptor the screen gave as data source, kept until release. */
    @JvmField
    var fileDescriptor: FileDescriptor? = null

    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            if (released || !mediaPlayer.isPlaying) return
            playListener?.onProgress(mediaPlayer.currentPosition, mediaPlayer.duration)
            handler.postDelayed(this, updateInterval)
        }
    }

    init {
        mediaPlayer.setOnPreparedListener {
            prepared = true
            playListener?.onPrepared(it.duration)
        }
        mediaPlayer.setOnCompletionListener {
            handler.removeCallbacks(progress)
            playListener?.onPlayStateChanged(false)
            playListener?.onCompletion()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            playListener?.onError(what, extra)
            true
        }
    }

    fun setPlaybackListener(listener: PlayListener?) {
        playListener = listener
    }

    fun prepare(context: Context, uri: Uri) {
        reset()
        mediaPlayer.setDataSource(context, uri)
        mediaPlayer.prepareAsync()
    }

    fun prepare(context: Context, url: String, headers: Map<String, String>?) {
        reset()
        mediaPlayer.setDataSource(context, Uri.parse(url), headers)
        mediaPlayer.prepareAsync()
    }

    fun setSurfaceView(surfaceView: SurfaceView?) {
        if (!released) mediaPlayer.setDisplay(surfaceView?.holder)
    }

    fun start() {
        if (released || !prepared || mediaPlayer.isPlaying) return
        mediaPlayer.start()
        playListener?.onPlayStateChanged(true)
        handler.post(progress)
    }

    fun pause() {
        if (released || !mediaPlayer.isPlaying) return
        mediaPlayer.pause()
        handler.removeCallbacks(progress)
        playListener?.onPlayStateChanged(false)
    }

    fun isPlaying(): Boolean = !released && mediaPlayer.isPlaying

    fun getCurrentPosition(): Int = if (prepared && !released) mediaPlayer.currentPosition else 0

    fun getDuration(): Int = if (prepared && !released) mediaPlayer.duration else 0

    /** Seeks to [position] ms: to its own frame when [closest], else to the sync frame before it. */
    fun seekTo(position: Int, closest: Boolean) {
        if (!prepared || released) return
        mediaPlayer.seekTo(position.toLong(), if (closest) MediaPlayer.SEEK_CLOSEST else MediaPlayer.SEEK_PREVIOUS_SYNC)
        playListener?.onProgress(position, mediaPlayer.duration)
    }

    fun reset() {
        if (released) return
        handler.removeCallbacks(progress)
        prepared = false
        mediaPlayer.reset()
    }

    fun release() {
        if (released) return
        handler.removeCallbacks(progress)
        released = true
        prepared = false
        fileDescriptor = null
        mediaPlayer.release()
    }
}
