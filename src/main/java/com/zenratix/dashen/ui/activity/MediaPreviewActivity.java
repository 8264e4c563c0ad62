/*
 * Previews one local video, audio or image file named in the launching intent, and either starts
 * MediaPreviewSaveTask or leaves the screen. onCreate validates the two extras and opens the file.
 * For video and audio it hands the stream's file descriptor to the MediaPlayService; for an image
 * it loads the path with Glide. checkDailyLimit either shows a quota dialog or sets mPreviewing
 * and starts the save task on the IO dispatcher. Once mPreviewing is true, confirmExit skips its
 * confirmation dialog. The open stream is shared between onCreate and onDestroy, which closes it.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
import dssy.PlayProgressListener;
import dssy.SurfaceCallback;
import dssy.UiHelper;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import androidx.lifecycle.LifecycleOwnerKt;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zenratix.dashen.R;
import com.tencent.mmkv.MMKV;

import dssy.AppInjector;
import dssy.ConfirmDialog;
import dssy.DensityUtil;
import dssy.DialogTipBinding;
import kotlin.jvm.internal.Intrinsics;
import com.blankj.utilcode.util.CloseUtils;
import dssy.LoadingCancelCallback;
import dssy.LoadingView;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import dssy.MediaPreviewBackCallback;
import dssy.MediaPreviewBinding;
import dssy.MediaPreviewClickListener;
import dssy.MediaPreviewCompanion;
import dssy.MediaPreviewExitDialogListener;
import dssy.MediaPreviewQuotaDialogListener;
import dssy.MediaPreviewSaveTask;
import dssy.TipDialog;
import dssy.UserViewModel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public final class MediaPreviewActivity extends AppCompatActivity implements LoadingView {

    public static final MediaPreviewCompanion companion = new MediaPreviewCompanion(null);
    public MediaPreviewBinding mBinding;
    public String mVideoFilePath;
    /**
     * Kept open for the whole activity because its file descriptor is the MediaPlayer data source;
     * it is closed in onDestroy.
     */
    public FileInputStream mVideoFileIS;
    public MediaPlayService mMediaPlayService;
    public UserViewModel mUserViewModel;
    public String mMediaType;

    /**
     * Set to true when checkDailyLimit starts the save task, after which confirmExit finishes
     * without asking; nothing in this class sets it back to false.
     */
    public boolean mPreviewing;

    public ObjectAnimator mProgressAnimator;

    /**
     * Returns the player created at the start of onCreate, or throws the Kotlin
     * uninitialized-property exception while it is null; the trailing throw null is never reached.
     */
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
        // Created before super.onCreate and before any early finish(), so onDestroy's call to
        // getMediaPlayService().release() does not throw even when the validation below fails.
        this.mMediaPlayService = MediaPlayServiceFactory.create(this);
        this.mUserViewModel = (UserViewModel) AppInjector.component.userViewModelProvider.get();
        super.onCreate(savedInstanceState);
        String videoFilePath = getIntent().getStringExtra("VIDEO_FILE_PATH_EXTRA");
        String mediaType = getIntent().getStringExtra("MEDIA_TYPE_EXTRA");

        // 参数有问题，直接返回
        if (TextUtils.isEmpty(mediaType)) {
            finish();
            return;
        }
        assert mediaType != null;
        mMediaType = mediaType;

        // Besides a non-empty path, the type must be exactly video, audio or image; for example a
        // MEDIA_TYPE_EXTRA of "Video" fails the case-sensitive comparison and the activity
        // finishes.
        if (TextUtils.isEmpty(videoFilePath) || (!Intrinsics.areEqual(mMediaType, "video") && !Intrinsics.areEqual(mMediaType, "audio") && !Intrinsics.areEqual(mMediaType, "image"))) {
            finish();
            return;
        }
        assert videoFilePath != null;
        mVideoFilePath = videoFilePath;

        // 判断文件是否存在
        try {
            File videoFile = new File(mVideoFilePath);
            // Any exception while opening the file, such as a missing path, finishes the activity;
            // mVideoFileIS then stays null, which onDestroy checks before closing.
            mVideoFileIS = new FileInputStream(videoFile);
        } catch (Exception e) {
            finish();
            return;
        }

        // Full screen and keep-screen-on are applied here and applied again in
        // onWindowFocusChanged whenever focus returns.
        DensityUtil.setFullScreen(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MediaPreviewBinding binding = MediaPreviewBinding.inflate(getLayoutInflater());
        this.mBinding = binding;
        setContentView(binding.root);

        DensityUtil.applyStatusBarPadding(mBinding.toolbar.root);
        mBinding.toolbar.ivBack.setOnClickListener(new MediaPreviewClickListener(this, 0));

        String string;
        // The default branch cannot be reached after the type check above.
        switch (mMediaType) {
            case "video":
                string = getString(R.string.mp_video_title);
                break;
            case "audio":
                string = getString(R.string.mp_audio_title);
                break;
            case "image":
                string = getString(R.string.mp_image_title);
                break;
            default:
                throw new IllegalArgumentException("check mMediaType -> " + mMediaType);
        }
        mBinding.toolbar.tvTitle.setText(string);
        mBinding.btnClose.setOnClickListener(new MediaPreviewClickListener(this, 1));
        switch (mMediaType) {
            case "video":
            case "audio":
                // The listener is given the seek bar, the play/pause button and both time labels,
                // so playback events can update them.
                getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), mBinding.seekBar, mBinding.ivPlayPause, mBinding.tvCurrentTime, mBinding.tvTotalTime));
                MediaPlayService mediaPlayService = getMediaPlayService();
                try {
                    FileDescriptor fd = mVideoFileIS.getFD();
                    // A released player is skipped entirely: no data source is set and no
                    // preparation starts.
                    if (!mediaPlayService.released) {
                        mediaPlayService.reset();
                        MediaPlayer mediaPlayer = mediaPlayService.mediaPlayer;
                        mediaPlayer.setDataSource(fd);
                        // prepareAsync returns at once, so the surface callback and controls below
                        // are attached while preparation may still be running.
                        mediaPlayer.prepareAsync();
                        mediaPlayService.fileDescriptor = fd;
                    }
                } catch (IOException e) {
                    // 以非受检异常的方式继续抛出
                    throw sneakyThrow(e);
                }

                // Audio takes the same path as video, including the surface callback.
                mBinding.surfaceView.getHolder().addCallback(new SurfaceCallback(getMediaPlayService(), mBinding.surfaceView));
                mBinding.seekBar.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
                mBinding.ivPlayPause.setOnClickListener(new MediaPreviewClickListener(this, 2));
                break;
            case "image":
                // Image mode hides every playback control; the MediaPlayService created earlier
                // still gets released in onDestroy.
                mBinding.seekBar.setVisibility(View.GONE);
                mBinding.tvCurrentTime.setVisibility(View.GONE);
                mBinding.tvTotalTime.setVisibility(View.GONE);
                mBinding.ivPlayPause.setVisibility(View.GONE);
                Glide.with(mBinding.ivImage).load(mVideoFilePath).into(mBinding.ivImage);
                break;
        }

        mBinding.tvSave.setOnClickListener(new MediaPreviewClickListener(this, 3));

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new MediaPreviewBackCallback(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The player is released before its source stream is closed.
        getMediaPlayService().release();
        if (mVideoFileIS != null) {
            CloseUtils.closeIOQuietly(mVideoFileIS);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Playback pauses when the activity leaves the foreground; nothing in this class resumes
        // it.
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

    public final void checkDailyLimit() {
        // LAST_SAVE_TIME in the MARK store is read as milliseconds; a missing key reads as 0,
        // which cannot block because 0 plus one day is long past.
        long todayZeroTs = MMKV.mmkvWithID("MARK").decodeLong("LAST_SAVE_TIME");
        // Non-VIP users are blocked while the stored time plus 86,400,000 ms is at or after now.
        // With a stored value of 1,000,000 and a current time of 50,000,000, the sum is
        // 87,400,000, which is not below now, so the quota dialog shows. VIP users always pass.
        if (!mUserViewModel.isVip() && todayZeroTs + 24L * 60L * 60L * 1000L >= System.currentTimeMillis()) {
            TipDialog dialog = new TipDialog(this);
            ((DialogTipBinding) dialog.binding).tvContent.setText(getString(2131755076));
            dialog.listener = new MediaPreviewQuotaDialogListener(this);
            dialog.show();
            return;
        }

        mPreviewing = true;
        showLoading(getString(2131755091), null);
        // The task runs on the IO dispatcher inside lifecycleScope, so it is cancelled if the
        // activity is destroyed; the loading dialog above is shown without a cancel callback.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new MediaPreviewSaveTask(this, null));
    }

    /**
     * Finishes immediately once mPreviewing is true. Otherwise it shows a confirm dialog whose
     * message depends on whether the media is audio.
     */
    public final void confirmExit(boolean finishWithOk) {
        if (mPreviewing) {
            if (finishWithOk) {
                // RESULT_OK (which closes the tool that opened this preview) is set only when
                // finishWithOk is true. Otherwise the default result stands.
                setResult(RESULT_OK);
            }
            finish();
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(MediaPreviewActivity.this);
        dialog.setTitleText(getString(2131755075));
        dialog.setMessageText(getString(Intrinsics.areEqual(mMediaType, "audio") ? 2131755074 : 2131755073));
        dialog.setNegativeText(getString(2131755068));
        dialog.setPositiveText(getString(2131755086));

        // The listener receives the same finishWithOk, so the chosen result carries through the
        // confirmation.
        dialog.listener = new MediaPreviewExitDialogListener(finishWithOk, MediaPreviewActivity.this);
        dialog.show();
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

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable, checked ones included,
     * is rethrown unchanged; the return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
