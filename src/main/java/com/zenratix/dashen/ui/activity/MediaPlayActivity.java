/*
 * Plays audio or video from either a network URL, with optional request headers, or a Uri. The
 * intent provides the source together with a required media type. onCreate creates the player
 * service through the factory, then passes it to a playback listener along with the seek bar, play
 * button, time labels and spinner. It also registers a surface callback for the video view and a
 * progress listener on the seek bar. The player is prepared last, onPause pauses it while playing,
 * and onDestroy releases it.
 */
package com.zenratix.dashen.ui.activity;

import dssy.UiHelper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import dssy.ActivityMediaPlayBinding;
import dssy.AppInjector;
import dssy.ClickHandler;
import dssy.DensityUtil;
import dssy.IntentUtils;
import kotlin.jvm.internal.Intrinsics;
import dssy.LoadingCancelCallback;
import dssy.MediaPlayCompanion;
import dssy.MediaPlayListener;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import dssy.MediaPlayView;
import dssy.PlayProgressListener;
import dssy.SurfaceCallback;

import java.util.Map;

// 音视频播放页：承载播放页 UI 并转发播放器状态到页面控件。
public final class MediaPlayActivity extends AppCompatActivity implements MediaPlayView {
    public static final MediaPlayCompanion Companion = new MediaPlayCompanion(null);
    public ActivityMediaPlayBinding binding;
    /**
     * Created as the first step of onCreate, before any early finish, so onPause and onDestroy can
     * reach it through getMediaPlayService.
     */
    public MediaPlayService mediaPlayService;
    /**
     * Stored from MEDIA_TYPE_EXTRA. It is required, and the activity finishes without it.
     */
    public String mediaType;
    /**
     * Exactly one of mediaUrl and mediaUri is set. A non-empty URL takes precedence when both
     * extras are present.
     */
    public String mediaUrl;
    public Uri mediaUri;
    /**
     * Spinner animation taken from the loading view and started in onCreate.
     */
    public ObjectAnimator rotateAnimator;
    /**
     * Read only together with a URL. It may be null when no header map extra was passed.
     */
    public Map headers;

    /**
     * Pauses only while playing, so a player that is already paused or still preparing is left as
     * it is.
     */
    @Override
    public final void onPause() {
        super.onPause();
        boolean playing = getMediaPlayService().isPlaying();
        if (playing) {
            getMediaPlayService().pause();
        }
    }

    /**
     * Releases the player after the framework teardown. This also runs when onCreate finished
     * early, because the service was created before the extras check.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        getMediaPlayService().release();
    }

    /**
     * Reads the URL, Uri and media type extras, and finishes when there is neither a non-empty URL
     * nor a Uri or when the type is empty. It then applies full screen, inflates the layout,
     * connects the player listeners and finally prepares the player from whichever source was
     * stored. Example: a URL plus a Uri plays the URL with its header map, while an empty URL with
     * a Uri plays the Uri without headers.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        this.mediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("URL_EXTRA");
        // From API 33 the Uri is read through IntentUtils; older releases use the untyped
        // getParcelableExtra, which is deprecated from 33.
        Uri uri = Build.VERSION.SDK_INT >= 33 ? (Uri) IntentUtils.getUriExtra(getIntent()) : (Uri) getIntent().getParcelableExtra("URI_EXTRA");
        String mediaTypeExtra = getIntent().getStringExtra("MEDIA_TYPE_EXTRA");
        // 需要网络地址或本地 Uri 之一，且必须给出媒体类型
        if ((!TextUtils.isEmpty(stringExtra) || uri != null) && !TextUtils.isEmpty(mediaTypeExtra)) {
            if (!TextUtils.isEmpty(stringExtra)) {
                Intrinsics.checkNotNull(stringExtra);
                this.mediaUrl = stringExtra;
                this.headers = Build.VERSION.SDK_INT >= 33 ? (Map) IntentUtils.getHeaderMapExtra(getIntent()) : (Map) getIntent().getSerializableExtra("HEADER_MAP_EXTRA");
            } else if (uri != null) {
                this.mediaUri = uri;
            }
            Intrinsics.checkNotNull(mediaTypeExtra);
            this.mediaType = mediaTypeExtra;
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
            // FLAG_KEEP_SCREEN_ON keeps the display awake during playback.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActivityMediaPlayBinding inflated = ActivityMediaPlayBinding.inflate(getLayoutInflater());
            setContentView(inflated.root);
            // The spinner turns until the player is prepared (MediaPlayListener stops it).
            this.rotateAnimator = inflated.ivLoading.rotationAnimator;
            this.rotateAnimator.start();
            // binding is assigned only after the spinner starts, and the null checks below read it
            // back.
            this.binding = inflated;
            ConstraintLayout constraintLayout = inflated.toolbar.root;
            Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
            DensityUtil.applyStatusBarPadding(constraintLayout);
            ActivityMediaPlayBinding backBinding = this.binding;
            if (backBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            ImageView ivBack = backBinding.toolbar.ivBack;
            Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
            DensityUtil.setBackClick(ivBack);
            // Reads this.binding directly, which is safe only because it was assigned a few lines
            // earlier.
            getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), this.binding.sbProgress, this.binding.ivPlay, this.binding.tvCurrentTime, this.binding.tvTotalTime, this.binding.ivLoading));
            ActivityMediaPlayBinding surfaceBinding = this.binding;
            if (surfaceBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            // Registered before prepare, so the callback is in place when the surface is created.
            surfaceBinding.surfaceView.getHolder().addCallback(new SurfaceCallback(getMediaPlayService(), surfaceBinding.surfaceView));
            ActivityMediaPlayBinding seekBarBinding = this.binding;
            if (seekBarBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            seekBarBinding.sbProgress.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
            ActivityMediaPlayBinding playBinding = this.binding;
            if (playBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            playBinding.ivPlay.setOnClickListener(new ClickHandler(this, 5));
            // The earlier check guarantees that one source is set, so the Uri branch's non-null
            // check holds when the URL is empty.
            if (!TextUtils.isEmpty(this.mediaUrl)) {
                String url = this.mediaUrl;
                Intrinsics.checkNotNull(url);
                getMediaPlayService().prepare(this, url, this.headers);
                return;
            } else {
                Uri playUri = this.mediaUri;
                Intrinsics.checkNotNull(playUri);
                getMediaPlayService().prepare(this, playUri);
                return;
            }
        }
        finish();
    }

    /**
     * Restores full screen and the keep-screen-on flag each time focus returns.
     */
    @Override
    public final void onWindowFocusChanged(boolean z) {
        if (z) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public final Context getContext() {
        return this;
    }

    /**
     * Throws an uninitialized-property exception if called before onCreate has created the
     * service.
     */
    public final MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        throw null;
    }

    /**
     * Only shows a toast; unlike the erase page, it does not dismiss the loading dialog first.
     */
    @Override
    public final void onMessage(String str) {
        UiHelper.toast(this, str);
    }

    @Override
    public final void showLoading(String str, LoadingCancelCallback callback) {
        UiHelper.showLoadingDialog(this, str, callback);
    }
}
