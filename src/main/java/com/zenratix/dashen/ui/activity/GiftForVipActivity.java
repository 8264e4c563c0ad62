/*
 * Screen for the VIP gift. onCreate builds its own gift view model from the injected API, observes
 * the gift result, shows a loading dialog and launches the load task in the view model's coroutine
 * scope. The pick-image button asks for the image-reading permission and hands the outcome to a
 * PermissionCallback, and the market button opens this app's store page. Because the view model is
 * created directly, onDestroy has to cancel its scope by hand.
 */
package com.zenratix.dashen.ui.activity;

import dssy.UiHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import java.util.concurrent.CancellationException;
import androidx.lifecycle.ViewModelKt;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenratix.dashen.R;

import dssy.ActivityGiftForVipBinding;
import dssy.AppInjector;
import dssy.CoroutineUtils;
import dssy.DensityUtil;
import dssy.GiftForVipActivityCompanion;
import dssy.GiftForVipApi;
import dssy.GiftForVipLoadTask;
import dssy.ObserverAdapter;
import dssy.GiftForVipView;
import dssy.GiftForVipViewCallback;
import dssy.GiftForVipViewModel;
import kotlin.jvm.internal.Intrinsics;
import dssy.PermissionCallback;
import dssy.LoadingCancelCallback;
import dssy.UserViewModel;

public final class GiftForVipActivity extends AppCompatActivity implements GiftForVipView, View.OnClickListener {
    public static final GiftForVipActivityCompanion Companion = new GiftForVipActivityCompanion(null);
    public ActivityGiftForVipBinding binding;
    public GiftForVipViewModel viewModel;
    public UserViewModel userViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A new view model is built on each onCreate, so a recreated activity starts a fresh load
        // instead of reusing earlier state.
        viewModel = new GiftForVipViewModel((GiftForVipApi) AppInjector.component.giftForVipApiProvider.get());
        userViewModel = (UserViewModel) AppInjector.component.userViewModelProvider.get();
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        this.binding = ActivityGiftForVipBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.root);
        final ConstraintLayout toolbar = this.binding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(toolbar, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(toolbar);
        final ImageView ivBack = this.binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(ivBack);
        this.binding.toolbar.tvTitle.setText(this.getString(R.string.gift_for_vip_title));
        GiftForVipViewModel model = this.viewModel;
        // The observer is registered before the load starts and uses this activity as its owner,
        // so LiveData delivers results to GiftForVipViewCallback only while the activity is at
        // least started.
        model.giftResult.observe(this, new ObserverAdapter(new GiftForVipViewCallback(this)));
        model = this.viewModel;
        // The dialog shows the storage-permission text and gets no cancel callback; it appears
        // before the coroutine is launched.
        this.showDialog(this.getString(R.string.dialog_make_sure_permission_read_storage), (LoadingCancelCallback) null);
        // launch uses the empty context and the default start, so GiftForVipLoadTask is scheduled
        // at once on the scope's own dispatcher.
        BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new GiftForVipLoadTask(model, null));
        // onClick tells the two buttons apart.
        this.binding.btnPickImage.setOnClickListener((View.OnClickListener) this);
        this.binding.btnGoMarket.setOnClickListener((View.OnClickListener) this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Window window = this.getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A view model made with new is never cleared by the framework, so its viewModelScope
        // would outlive the activity; cancelling it here stops the load task.
        CoroutineScopeKt.cancel(ViewModelKt.getViewModelScope(this.viewModel), (CancellationException) null);
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // areEqual falls back to equals, which for views is identity, to tell the two buttons
        // apart.
        if (Intrinsics.areEqual(v, this.binding.btnPickImage)) {
            // READ_MEDIA_IMAGES exists from Android 13; older versions read images under
            // READ_EXTERNAL_STORAGE. The rationale text is passed along with it.
            String[] permissions = {Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE"};
            String rationale = this.getString(R.string.pr_gift_for_vip_grant_content);
            Intrinsics.checkNotNullExpressionValue(rationale, "getString(R.string.pr_gift_for_vip_grant_content)");
            // The chosen permission and the rationale go to CoroutineUtils together with a
            // PermissionCallback that holds this activity.
            CoroutineUtils.requestPermissions(this, permissions, rationale, new PermissionCallback(this));
        } else if (Intrinsics.areEqual(v, this.binding.btnGoMarket)) {
            // The market URI carries the application's package name, so the store opens this app's
            // own page.
            final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + AppInjector.component.application.getPackageName()));
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                UiHelper.toast(this, this.getString(R.string.bind_phone_not_install_market));
            }
        }
    }

    /**
     * These methods pass this activity to UiHelper in the same way as the bind-phone screen's view
     * methods.
     */
    public void showError(Throwable e) {
        UiHelper.showErrorToast(this, e);
    }

    public Context getActivityContext() {
        return this;
    }

    public void dismissLoading() {
        UiHelper.dismissDialog(this);
    }

    public void showToast(String text) {
        UiHelper.toast(this, text);
    }

    public void showDialog(String text, LoadingCancelCallback cb) {
        UiHelper.showLoadingDialog(this, text, cb);
    }
}
