/*
 * Shows one previously selected media item in a player and immediately starts ModifyMd5Task on it
 * in the background. onCreate reads the selected LocalMedia and finishes if there is none. It then
 * converts the item to a Uri, prepares the MediaPlayService with it, and wires the seek bar,
 * surface and buttons to that service. Two coroutines then run on the IO dispatcher in
 * lifecycleScope: ModifyMd5LoadTask, and ModifyMd5Task, which startProcessing starts behind a
 * loading dialog. onDestroy releases the player and cleans up and exits the RxFFmpegInvoke
 * instance.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
import dssy.PlayProgressListener;
import dssy.SurfaceCallback;
import dssy.UiHelper;
import dssy.MediaUtils;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import androidx.lifecycle.LifecycleOwnerKt;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.entity.LocalMedia;

import dssy.ActivityResultCallbacks;
import dssy.AppInjector;
import dssy.DensityUtil;
import kotlin.jvm.internal.Intrinsics;
import dssy.LoadingCancelCallback;
import dssy.LoadingView;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import dssy.ModifyMd5Binding;
import dssy.ModifyMd5ClickListener;
import dssy.ModifyMd5Companion;
import dssy.ModifyMd5LoadTask;
import dssy.ModifyMd5Task;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

public final class ModifyMD5Activity extends AppCompatActivity implements LoadingView {

    public static final ModifyMd5Companion companion = new ModifyMd5Companion(null);
    public ModifyMd5Binding mBinding;
    public MediaPlayService mMediaPlayService;

    public LocalMedia mLocalMedia;

    public Uri mUri;
    public File mOutputFile;
    public int mProgress;
    public ActivityResultLauncher mPickLauncher;

    public final MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mMediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate and before the early finish(), so onDestroy can release it
        // without hitting the uninitialized-property exception.
        this.mMediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(savedInstanceState);

        LocalMedia intentLocalMedia = MediaUtils.getSelectedMedia(this);
        if (intentLocalMedia == null) {
            finish();
            return;
        }
        mLocalMedia = intentLocalMedia;

        Uri uri = MediaUtils.toMediaUri(mLocalMedia);
        this.mUri = uri;

        // Registered during onCreate because AndroidX only allows registration before the activity
        // is started; results go to ActivityResultCallbacks.
        mPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallbacks(this, 19));

        DensityUtil.setFullScreen(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ModifyMd5Binding binding = ModifyMd5Binding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.mBinding = binding;

        DensityUtil.applyStatusBarPadding(mBinding.toolbar.root);
        DensityUtil.setBackClick(mBinding.toolbar.ivBack);
        mBinding.toolbar.tvTitle.setText(getString(2131755249));

        // This listener gets only the seek bar and play/pause button, with no time labels.
        getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), mBinding.seekBar, mBinding.ivPlayPause));
        mBinding.surfaceView.getHolder().addCallback(new SurfaceCallback(getMediaPlayService(), mBinding.surfaceView));
        mBinding.seekBar.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
        mBinding.btnClose.setOnClickListener(new ModifyMd5ClickListener(this, 0));

        mBinding.btnUploadVideo.setOnClickListener(new ModifyMd5ClickListener(this, 1));
        mBinding.btnUploadAlbum.setOnClickListener(new ModifyMd5ClickListener(this, 2));
        mBinding.ivPlayPause.setOnClickListener(new ModifyMd5ClickListener(this, 3));
        // setFlags replaces the paint's whole flag set, so strike-through and anti-aliasing are
        // set together to keep both.
        mBinding.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The player is prepared from the Uri before either background task is launched.
        getMediaPlayService().prepare(this, mUri);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ModifyMd5LoadTask(this, null));

        // Processing starts as part of onCreate without user input, running alongside the load
        // task launched just above.
        startProcessing();
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        getMediaPlayService().release();
        // These run on every destroy, including after the early finish when no task was launched.
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (getMediaPlayService().isPlaying())
            getMediaPlayService().pause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            DensityUtil.setFullScreen(getWindow());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Passes no cancel callback to the loading dialog, then launches ModifyMd5Task on the IO
     * dispatcher in lifecycleScope, so the task is cancelled if the activity is destroyed.
     */
    public final void startProcessing() {
        showLoading(getString(2131755079),
                null);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new ModifyMd5Task(this, null));
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void hideLoading() {
        UiHelper.dismissDialog(this);
    }

    @Override
    public void showToast(String tip) {
        UiHelper.toast(this, tip);
    }

    @Override
    public void showLoading(String tip, LoadingCancelCallback onCancel) {
        UiHelper.showLoadingDialog(this, tip, onCancel);
    }
}
