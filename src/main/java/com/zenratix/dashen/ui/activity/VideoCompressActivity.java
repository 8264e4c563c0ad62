/*
 * Previews a picked video and lets the user choose a compression level. onCreate reads the
 * selected LocalMedia and finishes at once when there is none. Otherwise it registers an
 * activity-result launcher, makes the window full screen with the screen kept on, and wires the
 * player service to the surface, seek bar and play button. It then builds three level tabs, with
 * low preselected. An OK result from the launched screen finishes this one; a cancelled result
 * pauses playback. onDestroy releases the player and then cleans up and exits the RxFFmpeg
 * instance.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
import dssy.PlayProgressListener;
import dssy.SurfaceCallback;
import dssy.DialogCallback;
import dssy.AppInjector;
import dssy.MediaPlayServiceFactory;
import dssy.PlayerHost;
import dssy.UiHelper;
import dssy.MediaUtils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;

import dssy.ActivityVideoCompressBinding;
import dssy.AppComponent;
import dssy.DensityUtil;
import dssy.MediaPlayService;
import dssy.VideoCompressClickListener;
import dssy.VideoCompressCompanion;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.ActivityResultLauncher;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;

public final class VideoCompressActivity extends AppCompatActivity implements PlayerHost {

    public static final VideoCompressCompanion Companion = new VideoCompressCompanion(null);
    public MediaPlayService mediaPlayService;
    public ActivityVideoCompressBinding binding;
    /**
     * Holds the low, medium and high tabs in that order. Each tab's tag is its level number: 1, 2
     * or 3.
     */
    public final ArrayList<TextView> tabViews = new ArrayList<>(4);
    public LocalMedia media;
    /**
     * Registered only when a media item was found, and always inside onCreate, before the activity
     * is started, as registerForActivityResult requires.
     */
    public ActivityResultLauncher launcher;
    public Uri mediaUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent component = AppInjector.component;
        mediaPlayService = MediaPlayServiceFactory.create(this);

        super.onCreate(savedInstanceState);
        LocalMedia media = MediaUtils.getSelectedMedia(this);
        if (media != null) {
            this.media = media;
            this.mediaUri = MediaUtils.toMediaUri(media);
            launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), it -> {
                if (it == null) {
                    return;
                }
                int resultCode = it.getResultCode();
                if (resultCode == Activity.RESULT_OK) {
                    this.finish();
                } else if (resultCode == RESULT_CANCELED) {
                    if (getMediaPlayService().isPlaying()) {
                        getMediaPlayService().pause();
                    }
                }
            });
        } else {
            // The player service was created before this check, so onDestroy can still release it.
            // Returning here skips inflation, which leaves binding null.
            finish();
            return;
        }

        DensityUtil.setFullScreen(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = ActivityVideoCompressBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        DensityUtil.applyStatusBarPadding(binding.toolbar.root);
        DensityUtil.setBackClick(binding.toolbar.ivBack);

        binding.toolbar.tvTitle.setText(getString(R.string.video_compress));

        // The playback listener gets the service, seek bar and play icon so that it can update
        // them itself.
        getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), binding.sbProgress, binding.ivPlay));
        binding.svVideo.getHolder().addCallback(new SurfaceCallback(getMediaPlayService(), binding.svVideo));
        binding.sbProgress.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
        binding.ivPlay.setOnClickListener(new VideoCompressClickListener(this, 0));
        binding.btnCompress.setOnClickListener(new VideoCompressClickListener(this, 1));

        tabViews.add(binding.tvLevelLow);
        binding.tvLevelLow.setTag(1);
        binding.tvLevelLow.setSelected(true);
        tabViews.add(binding.tvLevelMedium);
        binding.tvLevelMedium.setTag(2);
        tabViews.add(binding.tvLevelHigh);
        binding.tvLevelHigh.setTag(3);

        for (TextView tabView : tabViews) {
            // All three tabs share action index 2 and are told apart by their tags.
            tabView.setOnClickListener(new VideoCompressClickListener(this, 2));
        }

        // Prepares the preview from the URI derived from the selected media.
        getMediaPlayService().prepare(this, mediaUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks to one unit before the current position, never below 0. For example, 5000 becomes
        // 4999 and 0 stays 0.
        getMediaPlayService().seekTo(Math.max(0, getMediaPlayService().getCurrentPosition() - 1), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getMediaPlayService().isPlaying()) {
            getMediaPlayService().pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before RxFFmpeg is cleaned up and exited.
        getMediaPlayService().release();
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            DensityUtil.setFullScreen(getWindow());
            // Full screen and keep-screen-on are reapplied on every focus gain, not only after a
            // resume.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public void showDialog(String msg, DialogCallback block) {
        UiHelper.showTipDialog(this, msg, block);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Throws UninitializedPropertyAccessException naming the field when the service is unset,
     * instead of returning null.
     */
    public MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        throw null;
    }
}
