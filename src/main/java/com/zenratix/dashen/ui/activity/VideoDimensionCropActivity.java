/*
 * Hosts a full-screen video preview with a row of selectable tabs and a confirm button. onCreate
 * creates the MediaPlayService first and reads the selected LocalMedia and its Uri, finishing at
 * once if there is none. It then inflates the binding, wires the toolbar, seek bar, play button,
 * tabs and confirm button, and prepares playback on the Uri as its last step. The SurfaceHolder
 * callbacks hand the binding's SurfaceView to that service and clear it when the surface goes
 * away, while onPause, onResume and onDestroy pause, re-seek and release the same service. The
 * PlayerHost methods supply this activity's context and route toasts and dialogs through UiHelper.
 */
package com.zenratix.dashen.ui.activity;

import dssy.MediaPlayListener;
import dssy.PlayProgressListener;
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

import dssy.VideoDimensionCropCompanion;
import dssy.MediaPlayService;
import dssy.DialogCallback;
import dssy.ActivityVideoDimensionCropBinding;
import dssy.PlayerHost;
import dssy.DensityUtil;
import dssy.ActivityResultHandler;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.ActivityResultLauncher;
import dssy.VideoDimensionCropClickListener;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;
import java.util.Iterator;

public final class VideoDimensionCropActivity extends AppCompatActivity implements SurfaceHolder.Callback, PlayerHost {
    public static final VideoDimensionCropCompanion Companion = new VideoDimensionCropCompanion(null);
    /**
     * View binding assigned in onCreate after inflation; it stays null if onCreate finished early,
     * which is why each access checks it and throws the Intrinsics uninitialized-property
     * exception named mBinding.
     */
    public ActivityVideoDimensionCropBinding binding;
    /**
     * Uri derived from the selected media in onCreate; it is the value handed to prepare at the
     * end of onCreate.
     */
    public Uri uri;
    public LocalMedia media;
    /**
     * Player created as the very first step of onCreate; other code reads it through
     * getMediaPlayService rather than this field.
     */
    public MediaPlayService mediaPlayService;
    /**
     * Registered during onCreate with a StartActivityForResult contract, as the Activity Result
     * API requires registration before the activity is started.
     */
    public ActivityResultLauncher activityResultLauncher;
    /**
     * Tab TextViews in display order: index 0 is tvVdcCustom, then tvVdc11, tvVdc34, tvVdc43,
     * tvVdc916 and tvVdc169. The 5 is only a starting capacity, and the list grows to hold the
     * sixth.
     */
    public final ArrayList tabViews = new ArrayList(5);

    /**
     * Returns the player or throws the uninitialized-property exception. Because onCreate assigns
     * the field before anything else, every later lifecycle and surface callback gets a non-null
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

    public void onCreate(Bundle bundle) {
        // Created before super.onCreate and before the early finish below, so onDestroy, which
        // still runs after finish, can release it without tripping the uninitialized check.
        mediaPlayService = MediaPlayServiceFactory.create(this);
        super.onCreate(bundle);
        // With no selected media there is nothing to play, so finish and return before any view or
        // listener exists, leaving binding, uri and media null.
        LocalMedia localMedia = MediaUtils.getSelectedMedia(this);
        if (localMedia == null) {
            finish();
            return;
        }
        media = localMedia;
        uri = MediaUtils.toMediaUri(localMedia);
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        // Full-screen mode and keep-screen-on are applied here and applied again in
        // onWindowFocusChanged each time focus returns.
        DensityUtil.setFullScreen(window);
        Window currentWindow = getWindow();
        Intrinsics.checkNotNullExpressionValue(currentWindow, "window");
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Inflate and show the layout, then store the binding; every later step reads it back from
        // the field with its own null check.
        ActivityVideoDimensionCropBinding inflatedBinding = ActivityVideoDimensionCropBinding.inflate(getLayoutInflater());
        setContentView(inflatedBinding.root);
        binding = inflatedBinding;
        ConstraintLayout constraintLayout = inflatedBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityVideoDimensionCropBinding backBinding = binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(imageView);
        ActivityVideoDimensionCropBinding titleBinding = binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(R.string.vdc_title));
        // The result callback is an ActivityResultHandler built from this activity and the int 21.
        ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 21));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul…)\n            }\n        }");
        activityResultLauncher = launcher;
        ActivityVideoDimensionCropBinding confirmBinding = binding;
        if (confirmBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Confirm, play and tab clicks all use VideoDimensionCropClickListener with this activity
        // and a different int: 0 here, 1 for the play button and 2 for every tab.
        confirmBinding.btnConfirm.setOnClickListener(new VideoDimensionCropClickListener(this, 0));
        // The playback listener receives the service, the seek bar and the play button, and the
        // PlayProgressListener set on the seek bar below receives the same service.
        getMediaPlayService().setPlaybackListener(new MediaPlayListener(getMediaPlayService(), binding.seekBar, binding.ivPlay));
        ActivityVideoDimensionCropBinding surfaceBinding = binding;
        if (surfaceBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Registering this activity as the holder callback is what routes surfaceCreated,
        // surfaceChanged and surfaceDestroyed below to the player.
        surfaceBinding.surfaceView.getHolder().addCallback(this);
        ActivityVideoDimensionCropBinding seekBinding = binding;
        if (seekBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        seekBinding.seekBar.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
        ActivityVideoDimensionCropBinding playBinding = binding;
        if (playBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        playBinding.ivPlay.setOnClickListener(new VideoDimensionCropClickListener(this, 1));
        // Collect the six tab views in order. Each one is tagged below with the same number as its
        // index here, so a tab's tag and its position in tabViews agree; for example, tvVdc43 is
        // at index 3 with tag 3.
        ArrayList tabs = this.tabViews;
        ActivityVideoDimensionCropBinding customTabBinding = binding;
        if (customTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvCustom = customTabBinding.tvVdcCustom;
        Intrinsics.checkNotNullExpressionValue(tvCustom, "mBinding.tvVdcCustom");
        tabs.add(tvCustom);
        ActivityVideoDimensionCropBinding tab11Binding = binding;
        if (tab11Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tv11 = tab11Binding.tvVdc11;
        Intrinsics.checkNotNullExpressionValue(tv11, "mBinding.tvVdc11");
        tabs.add(tv11);
        ActivityVideoDimensionCropBinding tab34Binding = binding;
        if (tab34Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tv34 = tab34Binding.tvVdc34;
        Intrinsics.checkNotNullExpressionValue(tv34, "mBinding.tvVdc34");
        tabs.add(tv34);
        ActivityVideoDimensionCropBinding tab43Binding = binding;
        if (tab43Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tv43 = tab43Binding.tvVdc43;
        Intrinsics.checkNotNullExpressionValue(tv43, "mBinding.tvVdc43");
        tabs.add(tv43);
        ActivityVideoDimensionCropBinding tab916Binding = binding;
        if (tab916Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tv916 = tab916Binding.tvVdc916;
        Intrinsics.checkNotNullExpressionValue(tv916, "mBinding.tvVdc916");
        tabs.add(tv916);
        ActivityVideoDimensionCropBinding tab169Binding = binding;
        if (tab169Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tv169 = tab169Binding.tvVdc169;
        Intrinsics.checkNotNullExpressionValue(tv169, "mBinding.tvVdc169");
        tabs.add(tv169);
        ActivityVideoDimensionCropBinding customTagBinding = binding;
        if (customTagBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Tags run from 0 to 5 in the same order as the list.
        customTagBinding.tvVdcCustom.setTag(0);
        ActivityVideoDimensionCropBinding tag11Binding = binding;
        if (tag11Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tag11Binding.tvVdc11.setTag(1);
        ActivityVideoDimensionCropBinding tag34Binding = binding;
        if (tag34Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tag34Binding.tvVdc34.setTag(2);
        ActivityVideoDimensionCropBinding tag43Binding = binding;
        if (tag43Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tag43Binding.tvVdc43.setTag(3);
        ActivityVideoDimensionCropBinding tag916Binding = binding;
        if (tag916Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tag916Binding.tvVdc916.setTag(4);
        ActivityVideoDimensionCropBinding tag169Binding = binding;
        if (tag169Binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tag169Binding.tvVdc169.setTag(5);
        // Every tab gets a listener of the same kind with argument 2, so only the clicked view
        // itself, such as its tag, tells one tab from another.
        Iterator it = tabs.iterator();
        while (it.hasNext()) {
            ((TextView) it.next()).setOnClickListener(new VideoDimensionCropClickListener(this, 2));
        }
        ((TextView) tabs.get(0)).setSelected(true);
        // Playback is prepared last, once the surface callback and all listeners are in place; a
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
     * Releases the player, then calls onClean and exit on the RxFFmpegInvoke singleton. This also
     * runs after an early finish in onCreate, which is why the service is created before that
     * check.
     */
    public void onDestroy() {
        super.onDestroy();
        MediaPlayService mediaPlayService = getMediaPlayService();
        mediaPlayService.release();
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    /**
     * Pauses only when the player reports it is playing, and onResume does not start playback
     * again.
     */
    public void onPause() {
        super.onPause();
        MediaPlayService mediaPlayService = getMediaPlayService();
        if (mediaPlayService.isPlaying()) {
            mediaPlayService.pause();
        }
    }

    /**
     * Re-seeks one unit before the current position, clamped at zero, with false as the second
     * argument: a position of 0 gives -1, which becomes 0, and a position of 5000 seeks to 4999.
     */
    public void onResume() {
        super.onResume();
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
     * Both surfaceCreated and surfaceChanged hand the binding's SurfaceView to the service, so a
     * size or format change binds the same view again.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        MediaPlayService mediaPlayService = getMediaPlayService();
        ActivityVideoDimensionCropBinding viewBinding = binding;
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
        ActivityVideoDimensionCropBinding viewBinding = binding;
        if (viewBinding != null) {
            mediaPlayService.setSurfaceView(viewBinding.surfaceView);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    /**
     * Clears the service's surface with null, since the holder's surface must not be used after
     * this callback returns.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        getMediaPlayService().setSurfaceView(null);
    }

    /**
     * The PlayerHost methods use this activity as the context and send toasts and tip dialogs
     * through UiHelper with it.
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
