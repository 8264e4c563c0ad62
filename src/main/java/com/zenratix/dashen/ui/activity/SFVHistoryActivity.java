/*
 * Screen that lists the share-for-VIP history. onCreate builds the share view model and gets the
 * user view model before super.onCreate, sets up the toolbar, starts the loading animation,
 * observes the history LiveData, and then launches the history load in a coroutine along with a
 * user info reload. The activity is the SfvHistoryView passed to the history result handler.
 * onShareHistoriesLoaded and showError both hide the loading view and pause its animator. A loaded
 * list fills a new adapter, with a single placeholder row when the list is empty.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import androidx.lifecycle.ViewModelKt;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;

import dssy.ActivitySfvHistoryBinding;
import dssy.AppComponent;
import dssy.DialogCallback;
import dssy.DensityUtil;
import dssy.EmptyHistoryItem;
import kotlin.jvm.internal.Intrinsics;
import dssy.LoadShareHistoriesTask;
import dssy.SfvHistoryActivityCompanion;
import dssy.SfvHistoryAdapter;
import dssy.SfvHistoryResultHandler;
import dssy.ObserverAdapter;
import dssy.SfvHistoryView;
import dssy.ShareForVipRepository;
import dssy.ShareForVipViewModel;
import dssy.UiHelper;
import dssy.UserViewModel;

import java.util.ArrayList;
import java.util.List;

public final class SFVHistoryActivity extends AppCompatActivity implements SfvHistoryView {
    public static final SfvHistoryActivityCompanion Companion = new SfvHistoryActivityCompanion(null);
    /**
     * Assigned in onCreate just after setContentView. Each read checks for null and throws
     * UninitializedPropertyAccessException naming the property.
     */
    public ActivitySfvHistoryBinding binding;
    public ShareForVipViewModel sfvViewModel;
    public UserViewModel userViewModel;

    @Override
    public final void showVipPrompt(CharSequence sequence) {
        // The cast requires the caller to pass a String; any other CharSequence type throws
        // ClassCastException.
        UiHelper.showVipDialog(this, (String) sequence);
    }

    @Override
    public final void onShareMaterialsLoaded(List shareMaterials) {
        Intrinsics.checkNotNullParameter(shareMaterials, "shareMaterials");
    }

    @Override
    public final void onShareHistoriesLoaded(List shareHistories) {
        Intrinsics.checkNotNullParameter(shareHistories, "shareHistories");
        // Loading is finished first: the view is hidden and its animator paused, not ended, so a
        // later start in onCreate can resume it.
        ActivitySfvHistoryBinding loadingBinding = this.binding;
        if (loadingBinding != null) {
            loadingBinding.loadingView.setVisibility(View.GONE);
            ActivitySfvHistoryBinding animatorBinding = this.binding;
            if (animatorBinding != null) {
                animatorBinding.loadingView.animator.pause();
                // A new adapter is built on each call and replaces any earlier one, so the list
                // shows only the latest result.
                SfvHistoryAdapter adapter = new SfvHistoryAdapter();
                ArrayList arrayList = new ArrayList();
                // With an empty list the adapter gets one EmptyHistoryItem holding the empty-list
                // message, giving one row instead of a blank list. With three histories it gets
                // exactly those three items.
                if (shareHistories.isEmpty()) {
                    String string = getString(2131755483);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.sfvh_empty_list)");
                    arrayList.add(new EmptyHistoryItem(string));
                } else {
                    arrayList.addAll(shareHistories);
                }
                // The items are set before the adapter is attached, so the RecyclerView reads a
                // complete list from the start.
                adapter.items = arrayList;
                ActivitySfvHistoryBinding listBinding = this.binding;
                if (listBinding != null) {
                    listBinding.rvHistory.setAdapter(adapter);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        AppComponent component = AppInjector.component;
        this.sfvViewModel = new ShareForVipViewModel((ShareForVipRepository) component.shareForVipRepositoryProvider.get());
        this.userViewModel = (UserViewModel) component.userViewModelProvider.get();
        super.onCreate(bundle);
        DensityUtil.setFullScreen(getWindow());
        ActivitySfvHistoryBinding inflated = ActivitySfvHistoryBinding.inflate(getLayoutInflater());
        setContentView(inflated.root);
        // The binding is assigned only after setContentView, and no method reads it between those
        // two steps.
        this.binding = inflated;
        ActivitySfvHistoryBinding rootBinding = this.binding;
        if (rootBinding != null) {
            ConstraintLayout constraintLayout = rootBinding.toolbar.root;
            Intrinsics.checkNotNullExpressionValue(constraintLayout, "binding.toolbar.root");
            DensityUtil.applyStatusBarPadding(constraintLayout);
            ActivitySfvHistoryBinding backBinding = this.binding;
            if (backBinding != null) {
                ImageView imageView = backBinding.toolbar.ivBack;
                Intrinsics.checkNotNullExpressionValue(imageView, "binding.toolbar.ivBack");
                DensityUtil.setBackClick(imageView);
                ActivitySfvHistoryBinding titleBinding = this.binding;
                if (titleBinding != null) {
                    titleBinding.toolbar.tvTitle.setText(getString(2131755484));
                    ActivitySfvHistoryBinding loadingBinding = this.binding;
                    if (loadingBinding != null) {
                        ObjectAnimator objectAnimator = loadingBinding.loadingView.animator;
                        // A paused animator is resumed instead of restarted, and one that has
                        // never run is started; both load handlers leave it paused.
                        if (objectAnimator.isPaused()) {
                            objectAnimator.resume();
                        } else {
                            objectAnimator.start();
                        }
                        ShareForVipViewModel viewModel = this.sfvViewModel;
                        if (viewModel != null) {
                            LiveData historyLiveData = viewModel.historyLiveData;
                            SfvHistoryResultHandler resultHandler = new SfvHistoryResultHandler(this);
                            // History results reach SfvHistoryResultHandler, which holds this
                            // activity, for as long as the activity lifecycle allows.
                            historyLiveData.observe(this, new ObserverAdapter(resultHandler));
                            ShareForVipViewModel loadViewModel = this.sfvViewModel;
                            if (loadViewModel != null) {
                                // The load runs as a coroutine in the view model's viewModelScope
                                // with the default start, so it begins right away and onCreate
                                // does not wait for it. Its results come back through the history
                                // observer registered just above.
                                BuildersKt.launch(ViewModelKt.getViewModelScope(loadViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadShareHistoriesTask(loadViewModel, null));
                                UserViewModel userViewModel = this.userViewModel;
                                if (userViewModel != null) {
                                    // The user info reload is started after the history load is
                                    // launched. Neither result is awaited here.
                                    userViewModel.loadUserInfo();
                                    return;
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
                                    throw null;
                                }
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("sfvViewModel");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("sfvViewModel");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }

    @Override
    public final Context viewContext() {
        return this;
    }

    @Override
    public final void hideLoading() {
        UiHelper.dismissDialog(this);
    }

    @Override
    public final void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public final void showConfirm(String msg, DialogCallback callback) {
        UiHelper.showConfirmDialog(this, msg, callback);
    }

    @Override
    public final void showError(Throwable t) {
        // On failure the loading view is hidden and its animator paused, as on success, and then
        // UiHelper shows the error as a toast. No list adapter is set.
        ActivitySfvHistoryBinding loadingBinding = this.binding;
        if (loadingBinding != null) {
            loadingBinding.loadingView.setVisibility(View.GONE);
            ActivitySfvHistoryBinding animatorBinding = this.binding;
            if (animatorBinding != null) {
                animatorBinding.loadingView.animator.pause();
                UiHelper.showErrorToast(this, t);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }
}
