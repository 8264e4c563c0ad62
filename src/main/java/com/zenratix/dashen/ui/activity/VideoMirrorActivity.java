/*
 * Plays the media item picked on an earlier screen on a SurfaceView and offers rewind, forward and
 * four mirror-mode tabs around it. onCreate creates the MediaPlayService first. It then wires the
 * same player into the playback listener, the surface callback and the seek listener, and calls
 * prepare last. onPause and onResume pause the player and seek it again, and onDestroy releases it
 * and cleans up the RxFFmpegInvoke instance. The activity is also the PlayerHost that gives
 * context, toasts and tip dialogs to those helpers.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
import dssy.PlayProgressListener;
import dssy.SurfaceCallback;
import dssy.UiHelper;
import dssy.MediaUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;

import dssy.ActivityResultHandler;
import dssy.ActivityVideoMirrorBinding;
import dssy.DensityUtil;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import dssy.MirrorClickListener;
import dssy.MirrorCompanion;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.contract.ActivityResultContracts;
import dssy.PlayerHost;
import dssy.DialogCallback;
import androidx.activity.result.ActivityResultLauncher;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;

/**
 * 镜像
 */
public final class VideoMirrorActivity extends AppCompatActivity implements PlayerHost {
    public static final MirrorCompanion companion = new MirrorCompanion(null);

    /**
     * Assigned in onCreate only after a media item is found, so it stays null when the activity
     * closes early.
     */
    public ActivityVideoMirrorBinding binding;

    public LocalMedia media;

    /**
     * Derived from media by MediaUtils.toMediaUri and handed to prepare at the end of onCreate.
     */
    public Uri uri;

    public MediaPlayService mediaPlayService;

    public ActivityResultLauncher launcher;

    /**
     * Holds tab1 to tab4 in that order; index 0 is shown selected at start, and every entry is
     * cast to TextView when used.
     */
    public final ArrayList tabViews = new ArrayList<>(4);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate and before the media check, so getMediaPlayService does
        // not throw even after an early finish(); onDestroy still runs then and calls release on
        // this player.
        mediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(savedInstanceState);
        var media = MediaUtils.getSelectedMedia(this);
        // With no selected media nothing is inflated, and binding, media, uri and launcher all
        // stay null.
        if (media == null) {
            finish();
            return;
        }
        this.media = media;
        this.uri = MediaUtils.toMediaUri(media);
        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why it sits in onCreate; the 24 is passed to ActivityResultHandler as it stands.
        this.launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 24)
        );
        Window window = getWindow();
        // checkNotNullExpressionValue throws a NullPointerException naming the expression when the
        // value is null.
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActivityVideoMirrorBinding binding = ActivityVideoMirrorBinding.inflate(getLayoutInflater());
        // Stores the binding in the field and sets its root as content in one step; from here on
        // the local of the same name shadows the field.
        setContentView((this.binding = binding).root);
        ConstraintLayout root = binding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(root, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(root);
        ImageView ivBack = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(ivBack);
        binding.toolbar.tvTitle.setText(this.getString(R.string.video_mirror));
        // Every listener below gets the same player from getMediaPlayService, so they all act on
        // one playback state.
        mediaPlayService.setPlaybackListener(new MediaPlayListener(getMediaPlayService(), binding.seekBar, binding.btnRewind));
        SurfaceHolder holder = binding.surfaceView.getHolder();
        holder.addCallback(new SurfaceCallback(getMediaPlayService(), binding.surfaceView));
        PlayProgressListener seekListener = new PlayProgressListener(getMediaPlayService());
        binding.seekBar.setOnSeekBarChangeListener(seekListener);
        View.OnClickListener onClickListener = new MirrorClickListener(this, 0);
        binding.btnRewind.setOnClickListener(onClickListener);
        View.OnClickListener onClickListener2 = new MirrorClickListener(this, 1);
        binding.btnForward.setOnClickListener(onClickListener2);
        ArrayList tabViews = this.tabViews;
        // Each tab carries its mirror mode as tag
        View tab1 = binding.tab1;
        // The Integer tags 1 to 4 are the only thing that tells the tabs apart, because all four
        // get the same listener below.
        tab1.setTag(1);
        tabViews.add(tab1);
        View tab2 = binding.tab2;
        tab2.setTag(2);
        tabViews.add(tab2);
        View tab3 = binding.tab3;
        tab3.setTag(3);
        tabViews.add(tab3);
        View tab4 = binding.tab4;
        tab4.setTag(4);
        tabViews.add(tab4);
        // Each tab gets its own MirrorClickListener built with id 2; a tab that is not a TextView
        // raises ClassCastException here.
        for (Object obj : tabViews) {
            TextView it = (TextView) obj;
            it.setOnClickListener(new MirrorClickListener(this, 2));
        }
        ((TextView) tabViews.get(0)).setSelected(true);
        // Runs last, once the playback listener, the surface callback and every click listener are
        // attached.
        getMediaPlayService().prepare(this, this.uri);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        MediaPlayService mediaPlayService = getMediaPlayService();
        // super.onDestroy runs first; the player is then released, and the shared RxFFmpegInvoke
        // from getInstance is cleaned and then exited.
        mediaPlayService.release();
        RxFFmpegInvoke rxFFmpegInvokeGetInstance = RxFFmpegInvoke.getInstance();
        rxFFmpegInvokeGetInstance.onClean();
        rxFFmpegInvokeGetInstance.exit();
    }

    @Override
    public final void onPause() {
        super.onPause();
        MediaPlayService mediaPlayService = getMediaPlayService();
        // Pauses only when playback is active, so a stopped or paused player is left unchanged.
        if (mediaPlayService.isPlaying()) {
            getMediaPlayService().pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MediaPlayService mediaPlayService = getMediaPlayService();
        // Seeks one unit before the current position, clamped at zero: 5000 becomes 4999, while 0
        // gives -1, which is sent as 0.
        int position = getMediaPlayService().getCurrentPosition() - 1;
        mediaPlayService.seekTo(
                position < 0
                        ? 0
                        : position,
                false);
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // Full screen and the keep-screen-on flag are applied again each time the window regains
        // focus; losing focus changes nothing.
        if (z) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public final void showDialog(String msg, DialogCallback callback) {
        UiHelper.showTipDialog(this, msg, callback);
    }

    /**
     * Returns the player created at the top of onCreate. An unset field is reported through
     * Intrinsics as an uninitialized property instead of handing null to callers.
     */
    public final MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        // throwUninitializedPropertyAccessException always throws, so this return is never
        // reached.
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        return null;
    }
}
