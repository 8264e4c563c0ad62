/*
 * Screen where a VIP redeem code is typed in and submitted, and where the user record is reloaded
 * after a ticket has been redeemed. onCreate builds the ticket and user view models before
 * super.onCreate, inflates the layout, sets up the toolbar, opens the keyboard on the code field,
 * and wires the redeem button and an observer on the ticket LiveData. The activity is passed as
 * the RedeemVipView to its click listener and result handlers. onTicketRedeemed reacts to a
 * redeem, and the dialog, toast and error methods show output through UiHelper.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;

import dssy.ActivityClickListener;
import dssy.ActivityRedeemVipBinding;
import dssy.AppComponent;
import dssy.DialogCallback;
import dssy.DensityUtil;
import kotlin.jvm.internal.Intrinsics;
import dssy.RedeemVipActivityCompanion;
import dssy.RedeemVipUserCallback;
import dssy.RedeemVipView;
import dssy.TicketRepository;
import dssy.TicketResultHandler;
import dssy.ObserverAdapter;
import dssy.TicketViewModel;
import dssy.UiHelper;
import com.zenratix.dashen.entity.User;
import dssy.UserResultHandler;
import dssy.UserViewModel;

import java.util.List;

public final class RedeemVipActivity extends AppCompatActivity implements RedeemVipView {
    public static final RedeemVipActivityCompanion Companion = new RedeemVipActivityCompanion(null);
    /**
     * All three fields are assigned in onCreate. Every read below checks for null and calls
     * Intrinsics.throwUninitializedPropertyAccessException, which throws
     * UninitializedPropertyAccessException with the given property name, so the following throw
     * null is never reached.
     */
    public ActivityRedeemVipBinding binding;
    public TicketViewModel ticketViewModel;
    public UserViewModel userViewModel;

    @Override
    public final void onTicketsLoaded(List ticketList) {
        Intrinsics.checkNotNullParameter(ticketList, "ticketList");
    }

    @Override
    public final void onTicketRedeemed() {
        // The user view model's current value decides whether a refresh is done at all. If it is
        // null, the method returns without observing or loading anything.
        UserViewModel viewModel = this.userViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mUserViewModel");
            throw null;
        }
        // Only with a loaded user: observe its updates and reload it
        User user = (User) viewModel.userInfoLiveData.getValue();
        if (user != null) {
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUserViewModel");
                throw null;
            }
            // The callback gets the user as read before the refresh, together with this activity
            // as the view, and the two wrappers adapt it into a LiveData observer.
            RedeemVipUserCallback userCallback = new RedeemVipUserCallback(user, this);
            UserResultHandler resultHandler = new UserResultHandler(userCallback);
            ObserverAdapter resultObserver = new ObserverAdapter(resultHandler);
            // The observer is attached before loadUserInfo is called, so the refreshed result
            // reaches this callback; the one of an earlier redeem goes first.
            viewModel.userEvent.removeObservers(this);
            // The observation is bound to this activity's lifecycle, so LiveData delivers events
            // only while the activity is started and drops the observer when it is destroyed.
            viewModel.userEvent.observe(this, resultObserver);
            UserViewModel refreshViewModel = this.userViewModel;
            if (refreshViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUserViewModel");
                throw null;
            }
            // The reload is started through the field rather than the local variable, and its
            // outcome comes back on userEvent to the observer attached just above.
            refreshViewModel.loadUserInfo();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Both view models are set before super.onCreate, so they exist before any restored state
        // is handled there. The ticket view model is a new instance built on each onCreate around
        // the injected repository, while the user view model comes from its provider.
        AppComponent component = AppInjector.component;
        this.ticketViewModel = new TicketViewModel((TicketRepository) component.ticketRepositoryProvider.get());
        this.userViewModel = (UserViewModel) component.userViewModelProvider.get();
        super.onCreate(bundle);
        DensityUtil.setFullScreen(getWindow());
        // The binding is stored before setContentView, and every later step reads views from it.
        ActivityRedeemVipBinding inflated = ActivityRedeemVipBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        setContentView(inflated.root);
        ActivityRedeemVipBinding rootBinding = this.binding;
        if (rootBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ConstraintLayout constraintLayout = rootBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        // Padding for the status bar is put on the toolbar root, because the window is full screen
        // and content would otherwise sit under the bar.
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityRedeemVipBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(imageView);
        ActivityRedeemVipBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(2131755455));
        ActivityRedeemVipBinding codeBinding = this.binding;
        if (codeBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        EditText editText = codeBinding.edtRedeemVipCode;
        Intrinsics.checkNotNullExpressionValue(editText, "mBinding.edtRedeemVipCode");
        // The keyboard opens on the code field as soon as the screen is created.
        UiHelper.showSoftInput(editText);
        ActivityRedeemVipBinding redeemBinding = this.binding;
        if (redeemBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The redeem button's listener gets this activity and a fixed integer argument.
        redeemBinding.btnRedeemVip.setOnClickListener(new ActivityClickListener(this, 6));
        TicketViewModel ticketViewModel = this.ticketViewModel;
        if (ticketViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTicketViewModel");
            throw null;
        }
        LiveData ticketsLiveData = ticketViewModel.ticketsLiveData;
        TicketResultHandler observerFactory = new TicketResultHandler(this);
        // Ticket results reach TicketResultHandler, which holds this activity, for as long as the
        // activity lifecycle allows.
        ticketsLiveData.observe(this, new ObserverAdapter(observerFactory));
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // Full screen is applied again each time the window regains focus, for example after a
        // dialog or the keyboard has held it; losing focus does nothing.
        if (z) {
            DensityUtil.setFullScreen(getWindow());
        }
    }

    @Override
    public final Context viewContext() {
        return this;
    }

    @Override
    public final void hideLoading() {
        // Dismissal is delegated to UiHelper with this activity as the context.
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
        // Unlike the resource extract screen, an error here only shows a toast through UiHelper
        // and leaves the layout as it is.
        UiHelper.showErrorToast(this, t);
    }
}
