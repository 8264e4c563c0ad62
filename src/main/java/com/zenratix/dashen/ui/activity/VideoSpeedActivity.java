/*
 * Plays the selected media item with a speed seek bar that maps its position to a playback rate
 * from 0.25x to 4x and shows that rate in a label. onCreate builds the player, registers the
 * result launcher and inflates the layout. It binds the playback, surface and seek listeners,
 * writes the first speed label and calls prepare last. getSpeed reads the speed bar through the
 * binding, and getSpeedLabel turns that rate into text. The other lifecycle methods pause, seek
 * again and release the player, the same way the other editing screens do.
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
import dssy.ActivityVideoSpeedBinding;
import dssy.DensityUtil;
import dssy.MediaPlayService;
import dssy.MediaPlayServiceFactory;
import kotlin.jvm.internal.Intrinsics;
import androidx.activity.result.contract.ActivityResultContracts;
import dssy.PlayerHost;
import dssy.DialogCallback;
import androidx.activity.result.ActivityResultLauncher;
import dssy.SpeedClickListener;
import dssy.SpeedCompanion;
import dssy.SpeedRateSeekListener;
import dssy.ThreadLocalFormats;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.text.DecimalFormat;

/**
 * 变速
 */
public final class VideoSpeedActivity extends AppCompatActivity implements PlayerHost {
	public static final SpeedCompanion companion = new SpeedCompanion(null);

	public ActivityVideoSpeedBinding binding;

	public Uri uri;

	public MediaPlayService mediaPlayService;

	public LocalMedia media;

	public ActivityResultLauncher launcher;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so getMediaPlayService works even when the activity finishes
		// for lack of media.
		this.mediaPlayService = MediaPlayServiceFactory.create(this);
		super.onCreate(savedInstanceState);
		var media = MediaUtils.getSelectedMedia(this);
		if (media == null) {
			finish();
			return;
		}
		this.media = media;
		this.uri = MediaUtils.toMediaUri(media);
		// Must be registered before the activity is started; 26 is passed to ActivityResultHandler
		// as given.
		this.launcher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 26)
		);
		Window window = getWindow();
		Intrinsics.checkNotNullExpressionValue(window, "window");
		DensityUtil.setFullScreen(window);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActivityVideoSpeedBinding binding2 = ActivityVideoSpeedBinding.inflate(getLayoutInflater());
		// The field must be set here, because getSpeedLabel, called below, reads binding through
		// getSpeed.
		setContentView((this.binding = binding2).root);
		ConstraintLayout root = binding2.toolbar.root;
		Intrinsics.checkNotNullExpressionValue(root, "mBinding.toolbar.root");
		DensityUtil.applyStatusBarPadding(root);
		ImageView ivBack = binding2.toolbar.ivBack;
		Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
		DensityUtil.setBackClick(ivBack);
		binding2.toolbar.tvTitle.setText(this.getString(R.string.video_speed));
		mediaPlayService.setPlaybackListener(new MediaPlayListener(getMediaPlayService(), binding2.seekBar, binding2.btnRewind));
		SurfaceHolder holder = binding2.surfaceView.getHolder();
		holder.addCallback(new SurfaceCallback(getMediaPlayService(), binding2.surfaceView));
		binding2.seekBar.setOnSeekBarChangeListener(new PlayProgressListener(getMediaPlayService()));
		View.OnClickListener onClickListener = new SpeedClickListener(this, 0);
		binding2.btnRewind.setOnClickListener(onClickListener);
		View.OnClickListener onClickListener2 = new SpeedClickListener(this, 1);
		binding2.btnForward.setOnClickListener(onClickListener2);
		// The first label comes from the initial position of the speed seek bar in the layout; for
		// example, progress at a quarter of max gives "0.5".
		String string = getString(R.string.video_speed_label, new Object[]{getSpeedLabel()});
		binding2.speedLabel.setText(string);
		// SpeedRateSeekListener gets the whole activity rather than a single view.
		binding2.speedSeekBar.setOnSeekBarChangeListener(new SpeedRateSeekListener(this));
		// Called last, after the listeners and the label are in place.
		getMediaPlayService().prepare(this, this.uri);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// The player is released after super.onDestroy, then the shared RxFFmpegInvoke instance is
		// cleaned and exited.
		mediaPlayService.release();
		RxFFmpegInvoke rxFFmpegInvokeGetInstance = RxFFmpegInvoke.getInstance();
		rxFFmpegInvokeGetInstance.onClean();
		rxFFmpegInvokeGetInstance.exit();
	}

	@Override
	public final void onPause() {
		super.onPause();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// Pausing happens only while playback is running.
		if (mediaPlayService.isPlaying()) {
			getMediaPlayService().pause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		MediaPlayService mediaPlayService = getMediaPlayService();
		// One unit before the current position, clamped at zero: 3000 seeks to 2999, and 0 seeks
		// to 0.
		int position = getMediaPlayService().getCurrentPosition() - 1;
		mediaPlayService.seekTo(
				position < 0
						? 0
						: position,
				false);
	}

	@Override
	public final void onWindowFocusChanged(boolean z) {
		// Full screen and keep-screen-on are restored only when focus comes back.
		if (z) {
			Window window = getWindow();
			Intrinsics.checkNotNullExpressionValue(window, "window");
			DensityUtil.setFullScreen(window);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public final String getSpeedLabel() {
		double speed = getSpeed();
		String label;
		// The four rates that fall exactly on segment boundaries print without trailing zeros;
		// getSpeed returns them exactly because 0.25, 0.5 and 0.75 are exact in float.
		if (speed == 0.5) {
			label = "0.5";
		} else if (speed == 1.0) {
			label = "1";
		} else if (speed == 2.0) {
			label = "2";
		} else if (speed == 4.0) {
			label = "4";
		} else {
			// Any other rate goes through the thread-local DecimalFormat; the pattern is reset on
			// every call, so 1.4 prints as "1.40".
			DecimalFormat format = (DecimalFormat) ThreadLocalFormats.decimalFormat.get();
			Intrinsics.checkNotNull(format);
			format.applyPattern("0.00");
			label = format.format(getSpeed());
		}
		return label;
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
	 * Maps the speed seek bar position piecewise onto a playback rate from 0.25x to 4x.
	 */
	public final double getSpeed() {
		// progress is a float, so the division is done in float and then widened to double.
		float progress = binding.speedSeekBar.getProgress();
		double ratio = progress / binding.speedSeekBar.getMax();
		// Each quarter of the bar covers one segment: with max 100, progress 80 gives ratio 0.8
		// and (0.05 × 8) + 2 = 2.4, and progress 60 gives 1.4.
		if (ratio > 0.75d) {
			return ((ratio - 0.75d) * 8.0d) + 2.0d;
		} else if (ratio > 0.5d) {
			return ((ratio - 0.5d) * 4.0d) + 1.0d;
		} else if (ratio > 0.25d) {
			return ((ratio - 0.25d) * 2.0d) + 0.5d;
		} else {
			// The lowest quarter maps linearly from 0.25 at ratio 0 to 0.5 at ratio 0.25.
			return ratio + 0.25d;
		}
	}

	/**
	 * An unset player is reported through Intrinsics as an uninitialized property.
	 */
	public final MediaPlayService getMediaPlayService() {
		MediaPlayService mediaPlayService = this.mediaPlayService;
		if (mediaPlayService != null) {
			return mediaPlayService;
		}
		// This call always throws, so the return below is never reached.
		Intrinsics.throwUninitializedPropertyAccessException("mMediaPlayService");
		return null;
	}
}
