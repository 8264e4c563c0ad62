/*
 * Shows the selected media item for reverse playback, with rewind and forward buttons and three
 * option tabs. The player is created before anything else in onCreate, and every playback helper
 * receives that same instance. The toolbar, seek bar and tab listeners are bound next, and prepare
 * starts loading the uri last. The lifecycle methods pause, seek again, restore full screen and
 * release the player and RxFFmpegInvoke, and the PlayerHost methods hand context, toasts and
 * dialogs to the helpers.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;

import dssy.ActivityResultHandler;
import dssy.ActivityVideoReverseBinding;
import dssy.DensityUtil;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.contract.ActivityResultContracts;
import dssy.PlayerHost;
import dssy.DialogCallback;
import androidx.activity.result.ActivityResultLauncher;
import dssy.ReverseClickListener;
import dssy.ReverseCompanion;
import dssy.ReverseSelectListener;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

/**
 * 倒放
 */
public final class VideoReverseActivity extends AppCompatActivity implements PlayerHost {
	public static final ReverseCompanion companion = new ReverseCompanion(null);

	public ActivityVideoReverseBinding binding;

	public LocalMedia media;

	public Uri uri;

	public MediaPlayService mediaPlayService;

	public ActivityResultLauncher launcher;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and before the media check, so the later lifecycle calls find
		// a player even when onCreate returns early.
		this.mediaPlayService = MediaPlayServiceFactory.create(this);
		super.onCreate(savedInstanceState);
		var media = MediaUtils.getSelectedMedia(this);
		// No media means finish() without inflating; binding, media, uri and launcher remain null.
		if (media == null) {
			finish();
			return;
		}
		this.media = media;
		this.uri = MediaUtils.toMediaUri(media);
		// Registration has to happen before the activity is started; 25 is the value given to
		// ActivityResultHandler for this screen.
		this.launcher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 25)
		);
		Window window = getWindow();
		Intrinsics.checkNotNullExpressionValue(window, "window");
		DensityUtil.setFullScreen(window);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActivityVideoReverseBinding binding = ActivityVideoReverseBinding.inflate(getLayoutInflater());
		// Assigns the field and sets the content view in one expression; the local binding shadows
		// the field below.
		setContentView((this.binding = binding).root);
		ConstraintLayout root = binding.toolbar.root;
		Intrinsics.checkNotNullExpressionValue(root, "mBinding.toolbar.root");
		DensityUtil.applyStatusBarPadding(root);
		ImageView ivBack = binding.toolbar.ivBack;
		Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
		DensityUtil.setBackClick(ivBack);
		binding.toolbar.tvTitle.setText(this.getString(R.string.video_reverse));
		// The playback listener, surface callback and seek listener all receive the one player
		// from getMediaPlayService.
		mediaPlayService.setPlaybackListener(new MediaPlayListener(getMediaPlayService(), binding.seekBar, binding.btnRewind));
		SurfaceHolder holder = binding.surfaceView.getHolder();
		holder.addCallback(new SurfaceCallback(getMediaPlayService(), binding.surfaceView));
		binding.seekBar.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
		View.OnClickListener callback = new ReverseClickListener(this, 0);
		binding.btnRewind.setOnClickListener(callback);
		View.OnClickListener callback2 = new ReverseClickListener(this, 1);
		binding.btnForward.setOnClickListener(callback2);
		// tab1 starts selected, and ReverseSelectListener receives only its index, 0 to 2, without
		// a reference to the activity.
		binding.tab1.setSelected(true);
		View.OnClickListener onClickListener = new ReverseSelectListener(0);
		binding.tab1.setOnClickListener(onClickListener);
		View.OnClickListener onClickListener2 = new ReverseSelectListener(1);
		binding.tab2.setOnClickListener(onClickListener2);
		View.OnClickListener onClickListener3 = new ReverseSelectListener(2);
		binding.tab3.setOnClickListener(onClickListener3);
		// prepare is called only after every listener and callback above is attached.
		getMediaPlayService().prepare(this, this.uri);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// Runs after super.onDestroy: the player is released, then the shared RxFFmpegInvoke
		// instance is cleaned and exited.
		mediaPlayService.release();
		RxFFmpegInvoke rxFFmpegInvokeGetInstance = RxFFmpegInvoke.getInstance();
		rxFFmpegInvokeGetInstance.onClean();
		rxFFmpegInvokeGetInstance.exit();
	}

	@Override
	public final void onPause() {
		super.onPause();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// A player that is not playing is not paused again.
		if (mediaPlayService.isPlaying()) {
			getMediaPlayService().pause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// Seeks to one unit before the current position, never below zero; a position of 0 gives
		// -1 and is sent as 0.
		int position = getMediaPlayService().getCurrentPosition() - 1;
		mediaPlayService.seekTo(
				position < 0
						? 0
						: position,
				false);
	}

	@Override
	public final void onWindowFocusChanged(boolean z) {
		// Only on regaining focus are full screen and keep-screen-on applied again.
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
	 * An unset player is reported through Intrinsics as an uninitialized property instead of
	 * returning null.
	 */
	public final MediaPlayService getMediaPlayService() {
		MediaPlayService mediaPlayService = this.mediaPlayService;
		if (mediaPlayService != null) {
			return mediaPlayService;
		}
		// The call always throws, so null is never returned.
		Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
		return null;
	}
}
