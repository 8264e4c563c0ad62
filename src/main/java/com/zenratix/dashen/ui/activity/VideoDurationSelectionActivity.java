/*
 * Shows a full-screen video preview with a duration selector, whose toolbar title, operation name
 * and hint depend on an operation type read from the starting Intent. onCreate creates the
 * MediaPlayService, reads the selected LocalMedia and its Uri, and reads OPERATE_TYPE_EXTRA; it
 * finishes early if the media is missing or the type is not 1, 2 or 3. It then picks the three
 * texts for that type, wires the duration selector and confirm button, and prepares playback last.
 * The surface callbacks bind and unbind the SurfaceView on the service, and the lifecycle
 * callbacks pause, re-seek and release it.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;

import dssy.CommonClickListener;
import dssy.MediaPlayService;
import dssy.DialogCallback;
import dssy.ActivityVideoDurationSelectionBinding;
import dssy.VideoDurationSelectionCompanion;
import dssy.PlayerHost;
import dssy.VideoDurationSelectListener;
import dssy.DensityUtil;
import dssy.ActivityResultHandler;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.ActivityResultLauncher;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

public final class VideoDurationSelectionActivity extends AppCompatActivity implements SurfaceHolder.Callback, PlayerHost {
    public static final VideoDurationSelectionCompanion Companion = new VideoDurationSelectionCompanion(null);
    /**
     * Stays null until inflation in onCreate, and so remains null after either early finish.
     */
    public ActivityVideoDurationSelectionBinding binding;
    public Uri uri;
    public LocalMedia media;
    /**
     * Assigned before either early-finish check; read through getMediaPlayService, which throws
     * the uninitialized exception named mMediaPlayService if it is null.
     */
    public MediaPlayService mediaPlayService;
    /**
     * Operation type taken from the Intent. onCreate accepts only 1, 2 and 3, and the field
     * defaults to 1 when the extra is absent.
     */
    public int operateType = 1;
    public ActivityResultLauncher activityResultLauncher;

    public final MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
        throw null;
    }

    public void onCreate(Bundle bundle) {
        // Created ahead of both early-finish checks so that onDestroy can still release it.
        mediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(bundle);
        LocalMedia localMedia = MediaUtils.getSelectedMedia(this);
        if (localMedia == null) {
            finish();
            return;
        }
        media = localMedia;
        uri = MediaUtils.toMediaUri(localMedia);
        // getIntExtra returns the default 1 when OPERATE_TYPE_EXTRA is missing; any other value,
        // such as 0 or 4, ends the activity before any view is inflated.
        int intExtra = getIntent().getIntExtra("OPERATE_TYPE_EXTRA", 1);
        operateType = intExtra;
        if (intExtra != 1 && intExtra != 2 && intExtra != 3) {
            finish();
            return;
        }
        // The same full-screen and keep-screen-on setup that onWindowFocusChanged applies again
        // whenever focus returns.
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        Window currentWindow = getWindow();
        Intrinsics.checkNotNullExpressionValue(currentWindow, "window");
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActivityVideoDurationSelectionBinding inflatedBinding = ActivityVideoDurationSelectionBinding.inflate(getLayoutInflater());
        setContentView(inflatedBinding.root);
        binding = inflatedBinding;
        String text;
        ConstraintLayout constraintLayout = inflatedBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityVideoDurationSelectionBinding backBinding = binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(imageView);
        ActivityVideoDurationSelectionBinding titleBinding = binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Title by type: 1 uses vc_title, 2 uses v2g_title and 3 uses ae_title. Values outside 1
        // to 3 throw IllegalArgumentException, though the earlier check has already returned for
        // those.
        TextView titleView = titleBinding.toolbar.tvTitle;
        int titleType = operateType;
        if (titleType != 1) {
            if (titleType != 2) {
                if (titleType != 3) {
                    throw new IllegalArgumentException("check mOperateType -> " + operateType);
                }
                text = getString(R.string.ae_title);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.ae_title)");
            } else {
                text = getString(R.string.v2g_title);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.v2g_title)");
            }
        } else {
            text = getString(R.string.vc_title);
            Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.vc_title)");
        }
        titleView.setText(text);
        // Registered during onCreate, as the Activity Result API requires, with an
        // ActivityResultHandler built from this activity and the int 22.
        ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 22));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul…)\n            }\n        }");
        activityResultLauncher = launcher;
        // This screen passes no seek bar or play button to the playback listener; both view
        // arguments are null.
        getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), null, null));
        ActivityVideoDurationSelectionBinding surfaceBinding = binding;
        if (surfaceBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        surfaceBinding.surfaceView.getHolder().addCallback(this);
        ActivityVideoDurationSelectionBinding nameBinding = binding;
        if (nameBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The operation name uses the same 1/2/3 mapping and gets one trailing space appended; for
        // type 1 the label is the vc_name text followed by a space.
        String name;
        int nameType = operateType;
        if (nameType != 1) {
            if (nameType != 2) {
                if (nameType != 3) {
                    throw new IllegalArgumentException("check mOperateType -> " + operateType);
                }
                name = getString(R.string.ae_name) + " ";
            } else {
                name = getString(R.string.v2g_name) + " ";
            }
        } else {
            name = getString(R.string.vc_name) + " ";
        }
        nameBinding.tvOperateName.setText(name);
        ActivityVideoDurationSelectionBinding hintBinding = binding;
        if (hintBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The hint text follows the same mapping to the vc_, v2g_ and ae_ operate_hint strings.
        int hintType = operateType;
        if (hintType != 1) {
            if (hintType != 2) {
                if (hintType != 3) {
                    throw new IllegalArgumentException("check mOperateType -> " + operateType);
                }
                text = getString(R.string.ae_operate_hint);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.ae_operate_hint)");
            } else {
                text = getString(R.string.v2g_operate_hint);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.v2g_operate_hint)");
            }
        } else {
            text = getString(R.string.vc_operate_hint);
            Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.vc_operate_hint)");
        }
        hintBinding.tvOperateHint.setText(text);
        ActivityVideoDurationSelectionBinding selectBinding = binding;
        if (selectBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Selection events from durationSelectView go to a VideoDurationSelectListener built with
        // this activity.
        selectBinding.durationSelectView.setListener(new VideoDurationSelectListener(this));
        ActivityVideoDurationSelectionBinding confirmBinding = binding;
        if (confirmBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Confirm clicks go to a CommonClickListener built from this activity and the int 7.
        confirmBinding.btnConfirm.setOnClickListener(new CommonClickListener(this, 7));
        // Playback is prepared after every listener and the surface callback are registered; a
        // null uri throws the mUri uninitialized exception instead.
        MediaPlayService playService = getMediaPlayService();
        Uri uri = this.uri;
        if (uri != null) {
            playService.prepare(this, uri);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mUri");
            throw null;
        }
    }

    /**
     * Releases the player, then calls onClean and exit on the RxFFmpegInvoke singleton; this runs
     * even when onCreate finished early.
     */
    public void onDestroy() {
        super.onDestroy();
        MediaPlayService mediaPlayService = getMediaPlayService();
        mediaPlayService.release();
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    /**
     * Pauses only when the player reports it is playing, and nothing starts playback again in
     * onResume.
     */
    public void onPause() {
        super.onPause();
        MediaPlayService mediaPlayService = getMediaPlayService();
        if (mediaPlayService.isPlaying()) {
            mediaPlayService.pause();
        }
    }

    /**
     * Seeks one unit back from the current position, floored at 0, and passes true as the second
     * argument: a position of 0 gives -1, clamped to 0, and 2000 gives 1999.
     */
    public void onResume() {
        super.onResume();
        MediaPlayService mediaPlayService = getMediaPlayService();
        int position = getMediaPlayService().getCurrentPosition() - 1;
        if (position < 0) {
            position = 0;
        }
        mediaPlayService.seekTo(position, true);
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
     * Binds the SurfaceView again on every size or format change, just as surfaceCreated does when
     * the surface first appears.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        MediaPlayService mediaPlayService = getMediaPlayService();
        ActivityVideoDurationSelectionBinding viewBinding = binding;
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
        ActivityVideoDurationSelectionBinding viewBinding = binding;
        if (viewBinding != null) {
            mediaPlayService.setSurfaceView(viewBinding.surfaceView);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    /**
     * Detaches the surface from the service with null, because the holder's surface must not be
     * used once this callback returns.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        getMediaPlayService().setSurfaceView(null);
    }

    /**
     * The PlayerHost methods use this activity as the context and show toasts and tip dialogs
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
