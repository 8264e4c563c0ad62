package com.zenratix.dashen.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.b;

import dssy.ActivityClickListener;
import dssy.ActivityRedeemVipBinding;
import dssy.AppComponent;
import dssy.ComponentHolder;
import dssy.ComponentInitializer;
import dssy.ConfirmCallback;
import dssy.DensityUtil;
import dssy.Intrinsics;
import dssy.RedeemVipActivityCompanion;
import dssy.RedeemVipUserCallback;
import dssy.RedeemVipView;
import dssy.TicketRepository;
import dssy.TicketResultHandler;
import dssy.TicketResultObserver;
import dssy.TicketViewModel;
import dssy.ToolbarUtil;
import dssy.UiHelper;
import dssy.UserInfo;
import dssy.UserResultHandler;
import dssy.UserResultObserver;
import dssy.UserViewModel;

import java.util.List;

/**
 * Screen for entering and redeeming a VIP code. It is the RedeemVipView that the ticket and user
 * view models report back to.
 */
public final class RedeemVipActivity extends AppCompatActivity implements RedeemVipView {
    public static final RedeemVipActivityCompanion Companion = new RedeemVipActivityCompanion(null);
    public ActivityRedeemVipBinding binding;
    public TicketViewModel ticketViewModel;
    public UserViewModel userViewModel;

    @Override
    public final void onTicketsLoaded(List ticketList) {
        Intrinsics.f(ticketList, "ticketList");
    }

    @Override
    public final void onTicketRedeemed() {
        // This runs after a redemption succeeds. The user is refreshed only if one was already
        // loaded, and the branch below ends in a throw, so the method never goes on with a null
        // view model.
        UserViewModel viewModel = this.userViewModel;
        if (viewModel == null) {
            Intrinsics.l("mUserViewModel");
            throw null;
        }
        // Only with a loaded user: observe its updates and reload it
        UserInfo user = (UserInfo) viewModel.userLiveData.c;
        if (user != null) {
            if (viewModel == null) {
                Intrinsics.l("mUserViewModel");
                throw null;
            }
            // The callback receives the user as it was before the refresh, together with this
            // activity.
            RedeemVipUserCallback userCallback = new RedeemVipUserCallback(user, this);
            UserResultHandler resultHandler = new UserResultHandler(userCallback);
            UserResultObserver resultObserver = new UserResultObserver(resultHandler);
            // The observer is attached before loadUserInfo is called, so the refreshed result
            // reaches this callback.
            viewModel.userEvent.observe(this, resultObserver);
            UserViewModel refreshViewModel = this.userViewModel;
            if (refreshViewModel == null) {
                Intrinsics.l("mUserViewModel");
                throw null;
            }
            refreshViewModel.loadUserInfo();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Reading INSTANCE forces ComponentInitializer's static setup to run before
        // ComponentHolder.component is read.
        ComponentInitializer.INSTANCE.getClass();
        AppComponent component = ComponentHolder.component;
        // Both view model fields are filled here, before any step below reads them.
        this.ticketViewModel = new TicketViewModel((TicketRepository) component.ticketRepositoryProvider.get());
        this.userViewModel = (UserViewModel) component.userViewModelProvider.get();
        super.onCreate(bundle);
        DensityUtil.hideSystemUi(getWindow());
        ActivityRedeemVipBinding inflated = ActivityRedeemVipBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        setContentView(inflated.root);
        ActivityRedeemVipBinding rootBinding = this.binding;
        if (rootBinding == null) {
            Intrinsics.l("mBinding");
            throw null;
        }
        ConstraintLayout constraintLayout = rootBinding.toolbar.root;
        Intrinsics.e(constraintLayout, "mBinding.toolbar.root");
        ToolbarUtil.applyStatusBarPadding(constraintLayout);
        ActivityRedeemVipBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.l("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.e(imageView, "mBinding.toolbar.ivBack");
        ToolbarUtil.bindFinishOnClick(imageView);
        ActivityRedeemVipBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.l("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(2131755455));
        ActivityRedeemVipBinding codeBinding = this.binding;
        if (codeBinding == null) {
            Intrinsics.l("mBinding");
            throw null;
        }
        EditText editText = codeBinding.edtRedeemVipCode;
        Intrinsics.e(editText, "mBinding.edtRedeemVipCode");
        // The keyboard opens on the code field, so typing can start at once.
        UiHelper.showSoftInput(editText);
        ActivityRedeemVipBinding redeemBinding = this.binding;
        if (redeemBinding == null) {
            Intrinsics.l("mBinding");
            throw null;
        }
        redeemBinding.btnRedeemVip.setOnClickListener(new ActivityClickListener(this, 6));
        TicketViewModel ticketViewModel = this.ticketViewModel;
        if (ticketViewModel == null) {
            Intrinsics.l("mTicketViewModel");
            throw null;
        }
        b ticketsLiveData = ticketViewModel.ticketsLiveData;
        TicketResultHandler observerFactory = new TicketResultHandler(this);
        // Ticket results reach this activity through this observer, which is bound to its
        // lifecycle.
        ticketsLiveData.d(this, new TicketResultObserver(observerFactory));
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // Bars are hidden again each time focus returns, since the hidden state set in onCreate
        // can be lost while another window has focus.
        if (z) {
            DensityUtil.hideSystemUi(getWindow());
        }
    }

    @Override
    public final Context viewContext() {
        return this;
    }

    @Override
    public final void hideLoading() {
        UiHelper.dismissLoading(this);
    }

    @Override
    public final void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public final void showConfirm(String msg, ConfirmCallback callback) {
        UiHelper.showConfirmDialog(this, msg, callback);
    }

    @Override
    public final void showError(Throwable t) {
        UiHelper.showErrorToast(this, t);
    }
}
