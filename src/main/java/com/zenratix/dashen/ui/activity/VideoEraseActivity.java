/*
 * Shows a full-screen video preview with an erase box view and a frame scroll view, both tied to
 * the same MediaPlayService. onCreate creates the service, reads the selected LocalMedia and its
 * Uri, and inflates the layout. It then wires the toolbar, the confirm and play buttons, the box
 * listener, a play listener with an update interval, and the scroll and cancel-touch listeners,
 * and prepares playback last. A paused flag lets onResume restart playback only when onPause had
 * stopped it, and onDestroy releases the service, unregisters the surface callback and tears down
 * RxFFmpegInvoke.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayServiceFactory;
import dssy.UiHelper;
import dssy.MediaUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;

import dssy.MediaPlayService;
import dssy.DialogCallback;
import dssy.ActivityVideoEraseBinding;
import dssy.PlayerHost;
import dssy.DensityUtil;
import dssy.ActivityResultHandler;
import androidx.activity.result.contract.ActivityResultContracts;
import dssy.VideoEraseClickListener;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.ActivityResultLauncher;
import dssy.VideoEraseScrollListener;
import dssy.VideoEraseCompanion;
import dssy.VideoEraseBoxListener;
import dssy.VideoErasePlayListener;
import dssy.VideoEraseListener;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

public final class VideoEraseActivity extends AppCompatActivity implements SurfaceHolder.Callback, PlayerHost {
    public static final VideoEraseCompanion Companion = new VideoEraseCompanion(null);
    /**
     * Stays null until inflation in onCreate, so it is still null after the early finish for
     * missing media.
     */
    public ActivityVideoEraseBinding binding;
    public Uri uri;
    public LocalMedia media;
    public MediaPlayService mediaPlayService;
    /**
     * Set by onPause only when it actually paused a playing video. onResume starts playback and
     * clears the flag, so a video that was already stopped stays stopped.
     */
    public boolean paused;
    public ActivityResultLauncher activityResultLauncher;
    /**
     * Copied into the service's updateInterval in onCreate, before prepare is called.
     */
    public final long interval = 16;

    public final MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        throw null;
    }

    public void onCreate(Bundle bundle) {
        // Created before super.onCreate and the early finish, so onDestroy can release it even
        // when no layout was built.
        mediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(bundle);
        LocalMedia localMedia = MediaUtils.getSelectedMedia(this);
        if (localMedia == null) {
            finish();
            return;
        }
        media = localMedia;
        uri = MediaUtils.toMediaUri(localMedia);
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        Window currentWindow = getWindow();
        Intrinsics.checkNotNullExpressionValue(currentWindow, "window");
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActivityVideoEraseBinding inflatedBinding = ActivityVideoEraseBinding.inflate(getLayoutInflater());
        // The binding is stored before setContentView here; later steps read it back with a null
        // check each time.
        binding = inflatedBinding;
        setContentView(inflatedBinding.root);
        ActivityVideoEraseBinding rootBinding = binding;
        if (rootBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ConstraintLayout constraintLayout = rootBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityVideoEraseBinding backBinding = binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(imageView);
        ActivityVideoEraseBinding titleBinding = binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(R.string.ve_title));
        // Registered during onCreate, as the Activity Result API requires, with an
        // ActivityResultHandler built from this activity and the int 23.
        ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 23));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul…)\n            }\n        }");
        activityResultLauncher = launcher;
        ActivityVideoEraseBinding confirmBinding = binding;
        if (confirmBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Confirm and play clicks both use VideoEraseClickListener with this activity, with 0 for
        // confirm and 1 for play.
        confirmBinding.btnConfirm.setOnClickListener(new VideoEraseClickListener(this, 0));
        ActivityVideoEraseBinding surfaceBinding = binding;
        if (surfaceBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        surfaceBinding.surfaceView.getHolder().addCallback(this);
        ActivityVideoEraseBinding boxBinding = binding;
        if (boxBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Changes to the erase box are reported to a VideoEraseBoxListener built with this
        // activity.
        boxBinding.eraseBoxView.setListener(new VideoEraseBoxListener(this));
        ActivityVideoEraseBinding playBinding = binding;
        if (playBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        playBinding.ivPlay.setOnClickListener(new VideoEraseClickListener(this, 1));
        // The play listener and update interval are assigned directly as fields on the service,
        // not through setPlaybackListener, and both are in place before prepare below.
        MediaPlayService mediaPlayService = getMediaPlayService();
        mediaPlayService.playListener = new VideoErasePlayListener(this);
        mediaPlayService.updateInterval = this.interval;
        ActivityVideoEraseBinding scrollBinding = binding;
        if (scrollBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Scroll changes and user-cancelled touches on frameScrollView each go to their own
        // listener built with this activity.
        scrollBinding.frameScrollView.setOnScrollChangeListener(new VideoEraseScrollListener(this));
        ActivityVideoEraseBinding touchBinding = binding;
        if (touchBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        touchBinding.frameScrollView.setOnUserCancelTouchListener(new VideoEraseListener(this));
        // Playback is prepared once every listener is set; a null uri throws the mUri
        // uninitialized exception instead.
        MediaPlayService playService = getMediaPlayService();
        Uri uri = this.uri;
        if (uri != null) {
            playService.prepare(this, uri);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mUri");
            throw null;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        MediaPlayService mediaPlayService = getMediaPlayService();
        mediaPlayService.release();
        // The binding is null when onCreate finished early for lack of media, so the surface
        // callback is removed only if the layout was inflated.
        ActivityVideoEraseBinding viewBinding = binding;
        if (viewBinding != null) {
            viewBinding.surfaceView.getHolder().removeCallback(this);
        }
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    /**
     * Only a player that is actually playing is paused and flagged, so onResume knows whether to
     * restart it.
     */
    public void onPause() {
        super.onPause();
        MediaPlayService mediaPlayService = getMediaPlayService();
        if (mediaPlayService.isPlaying()) {
            mediaPlayService.pause();
            paused = true;
        }
    }

    /**
     * Restarts first if onPause had paused playback, then seeks one unit back from the current
     * position, clamped at 0: from 3000 it seeks to 2999, and from 0 it stays at 0.
     */
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            getMediaPlayService().start();
        }
        MediaPlayService mediaPlayService = getMediaPlayService();
        int position = getMediaPlayService().getCurrentPosition() - 1;
        if (position < 0) {
            position = 0;
        }
        mediaPlayService.seekTo(position, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
            Window currentWindow = getWindow();
            Intrinsics.checkNotNullExpressionValue(currentWindow, "window");
            currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Binds the SurfaceView again on every size or format change, matching surfaceCreated.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        MediaPlayService mediaPlayService = getMediaPlayService();
        ActivityVideoEraseBinding viewBinding = binding;
        if (viewBinding != null) {
            mediaPlayService.setSurfaceView(viewBinding.surfaceView);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        MediaPlayService mediaPlayService = getMediaPlayService();
        ActivityVideoEraseBinding viewBinding = binding;
        if (viewBinding != null) {
            mediaPlayService.setSurfaceView(viewBinding.surfaceView);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    /**
     * Clears the service's surface with null, because the holder's surface must not be used after
     * this callback returns.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        getMediaPlayService().setSurfaceView(null);
    }

    /**
     * The PlayerHost methods use this activity as the context and send toasts and tip dialogs
     * through UiHelper.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showToast(String message) {
        UiHelper.toast(this, message);
    }

    @Override
    public void showDialog(String message, DialogCallback callback) {
        UiHelper.showTipDialog(this, message, callback);
    }
}
