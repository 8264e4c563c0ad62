/*
 * Screen for binding a phone number. Two click listeners handle sending an SMS code and confirming
 * the bind, and both results come back through LiveData observers owned by this activity. When
 * startCountdown is called, it locks the send button, focuses the code field with the keyboard
 * shown and schedules a once-per-second task on TaskScheduler's instance. onDestroy cancels that
 * task, and the view-interface methods pass this activity to UiHelper.
 */
package com.zenratix.dashen.ui.activity;

import dssy.UiHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenratix.dashen.R;

import dssy.ActivityBindPhoneBinding;
import dssy.AppInjector;
import dssy.BindPhoneActivityCompanion;
import dssy.BindPhoneClickListener;
import dssy.BindPhoneErrorCallback;
import dssy.BindPhoneSuccessCallback;
import dssy.BindPhoneView;
import dssy.CountdownRunnable;
import dssy.DensityUtil;
import dssy.ObserverAdapter;
import kotlin.jvm.internal.Intrinsics;
import dssy.TaskScheduler;
import dssy.LoadingCancelCallback;
import dssy.UserViewModel;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BindPhoneActivity extends AppCompatActivity implements BindPhoneView
{

	public static final BindPhoneActivityCompanion Companion = new BindPhoneActivityCompanion(null);

	/**
	 * Handle for the repeating countdown, kept so onDestroy can cancel it; it is null until
	 * startCountdown first runs.
	 */
	public ScheduledFuture countdownTask;

	public ActivityBindPhoneBinding mBinding;

	public UserViewModel mUserViewModel;

	/**
	 * Starts at 60 and is not changed anywhere in this class.
	 */
	public int countdownSeconds = 60;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		// Fetched from the injector before super.onCreate, so it is already set when the observers
		// below attach to it.
		mUserViewModel = (UserViewModel) AppInjector.component.userViewModelProvider.get();
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		Intrinsics.checkNotNullExpressionValue(window, "window");
		DensityUtil.setFullScreen(window);
		ActivityBindPhoneBinding binding = ActivityBindPhoneBinding.inflate(getLayoutInflater());
		setContentView((mBinding = binding).root);
		// Toolbar
		final ActivityBindPhoneBinding mBinding = this.mBinding;
		// If mBinding were null here, the Kotlin intrinsic throws an uninitialized-property
		// exception that names it, instead of going on.
		if (mBinding != null)
		{
			final ConstraintLayout toolbar = mBinding.toolbar.root;
			Intrinsics.checkNotNullExpressionValue(toolbar, "mBinding.toolbar.root");
			DensityUtil.applyStatusBarPadding(toolbar);
			ImageView ivBack = this.mBinding.toolbar.ivBack;
			Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
			DensityUtil.setBackClick(ivBack);
			this.mBinding.toolbar.tvTitle.setText(getString(R.string.pl_setting_bind_phone));
			// Both buttons use BindPhoneClickListener with this activity and differ only in the
			// second argument: 0 for sending the code and 1 for confirming.
			this.mBinding.btnSendSmsCode.setOnClickListener(new BindPhoneClickListener(this, 0));
			final ActivityBindPhoneBinding mBinding2 = this.mBinding;
			mBinding2.btnConfirm.setOnClickListener(new BindPhoneClickListener(this, 1));
			final UserViewModel mUserViewModel = this.mUserViewModel;
			// Both observers are registered with this activity as their owner: the code's result
			// (sent or not) and the bind's (null: bound, else the error).
			mUserViewModel.smsCodeResult.observe(this, new ObserverAdapter(new BindPhoneErrorCallback(this)));
			final UserViewModel mUserViewModel1 = this.mUserViewModel;
			mUserViewModel1.bindResult.observe(this, new ObserverAdapter(new BindPhoneSuccessCallback(this)));
			return;
		}
		Intrinsics.throwUninitializedPropertyAccessException("mBinding");
		throw null;
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// cancel(true) stops any further ticks and interrupts a tick that is already running, so
		// the countdown does not go on after the activity is destroyed.
		Future future = this.countdownTask;
		if (future != null)
		{
			boolean mayInterrupt = true;
			future.cancel(mayInterrupt);
		}
	}

	@Override
	public final void onWindowFocusChanged(final boolean hasFocus)
	{
		// Full screen is applied again each time the window regains focus, not only in onCreate.
		if (hasFocus)
		{
			final Window window = this.getWindow();
			Intrinsics.checkNotNullExpressionValue(window, "window");
			DensityUtil.setFullScreen(window);
		}
	}

	@Override
	public final void startCountdown()
	{
		ActivityBindPhoneBinding binding = this.mBinding;
		if (binding != null)
		{
			// CountdownRunnable makes the button clickable again when the countdown ends.
			binding.btnSendSmsCode.setClickable(false);
			binding = this.mBinding;
			if (binding != null)
			{
				binding.edtBindPhoneSmsCode.requestFocus();
				binding = this.mBinding;
				if (binding != null)
				{
					EditText smsCodeInput = binding.edtBindPhoneSmsCode;
					Intrinsics.checkNotNullExpressionValue(smsCodeInput, "mBinding.edtBindPhoneSmsCode");
					UiHelper.showSoftInput(smsCodeInput);
					BindPhoneActivity activity = this;
					// With zero initial delay the first tick runs at once; later ticks follow
					// every second at a fixed rate.
					long initialDelay = 0L;
					long period = 1L;
					byte taskIndex = 15;
					this.countdownTask = TaskScheduler.instance().scheduleAtFixedRate(new CountdownRunnable(activity, taskIndex), initialDelay, period, TimeUnit.SECONDS);
				}
				else
				{
					Intrinsics.throwUninitializedPropertyAccessException("mBinding");
					throw null;
				}
			}
			else
			{
				Intrinsics.throwUninitializedPropertyAccessException("mBinding");
				throw null;
			}
		}
		else
		{
			// Each read of mBinding is checked again, and any null ends in the same
			// uninitialized-property exception.
			Intrinsics.throwUninitializedPropertyAccessException("mBinding");
			throw null;
		}
	}

	/**
	 * These view-interface methods pass this activity to UiHelper for errors, the loading dialog,
	 * toasts and dismissal; getActivityContext returns the activity itself.
	 */
	@Override
	public void showError(final Throwable e)
	{
		UiHelper.showErrorToast(this, e);
	}

	@Override
	public final Context getActivityContext()
	{
		return this;
	}

	@Override
	public final void showDialog(final String text, final LoadingCancelCallback cb)
	{
		UiHelper.showLoadingDialog(this, text, cb);
	}

	@Override
	public void showToast(final String text)
	{
		UiHelper.toast(this, text);
	}

	@Override
	public void dismissLoading()
	{
		UiHelper.dismissDialog(this);
	}
}
