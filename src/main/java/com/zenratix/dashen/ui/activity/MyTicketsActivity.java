/*
 * Lists the user's tickets in a RecyclerView, loading them through a TicketViewModel built on the
 * injected TicketRepository. onCreate creates the adapter with the injected IWXAPI and observes
 * ticketsLiveData through a TicketsLoadedCallback bound to this activity. It then shows a loading
 * dialog and launches LoadTicketsTask in the view model's scope. showTickets replaces the
 * adapter's list and shows the description text only when there are tickets.
 */
package com.zenratix.dashen.ui.activity;

import dssy.UiHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import androidx.lifecycle.ViewModelKt;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import dssy.AppComponent;
import dssy.AppInjector;
import dssy.DensityUtil;
import kotlin.jvm.internal.Intrinsics;
import dssy.LoadTicketsTask;
import dssy.LoadingCancelCallback;
import dssy.MyTicketsBinding;
import dssy.MyTicketsCompanion;
import dssy.TicketAdapter;
import dssy.TicketItemDecoration;
import dssy.TicketRepository;
import dssy.TicketView;
import dssy.TicketViewModel;
import dssy.TicketsLoadedCallback;
import dssy.ObserverAdapter;

import java.util.Collection;
import java.util.List;

public final class MyTicketsActivity extends AppCompatActivity implements TicketView {

    public static final MyTicketsCompanion companion = new MyTicketsCompanion(null);
    public MyTicketsBinding mBinding;
    public TicketViewModel mTicketViewModel;

    public TicketAdapter mTicketAdapter;

    public IWXAPI mWxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Dependencies are obtained before super.onCreate, so the view model and API instance
        // exist before the views are built.
        AppComponent appComponent = AppInjector.component;
        // Built directly from the repository, so each onCreate makes a new instance, including
        // after a configuration change.
        mTicketViewModel = new TicketViewModel((TicketRepository) appComponent.ticketRepositoryProvider.get());
        this.mWxApi = (IWXAPI) appComponent.wxApiProvider.get();

        super.onCreate(savedInstanceState);

        DensityUtil.setFullScreen(getWindow());

        MyTicketsBinding binding = MyTicketsBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.mBinding = binding;

        DensityUtil.applyStatusBarPadding(mBinding.toolbar.root);
        DensityUtil.setBackClick(mBinding.toolbar.ivBack);
        mBinding.toolbar.tvTitle.setText(getString(2131755326));

        TicketViewModel ticketViewModel = mTicketViewModel;
        if (ticketViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTicketViewModel");
            throw null;
        }

        TicketAdapter ticketAdapter1 = new TicketAdapter(mWxApi);
        this.mTicketAdapter = ticketAdapter1;
        final TicketAdapter ticketAdapter = ticketAdapter1;
        final TicketViewModel ticketViewModel1 = mTicketViewModel;
        this.mBinding.rvTickets.setAdapter(ticketAdapter);
        this.mBinding.rvTickets.addItemDecoration(new TicketItemDecoration());
        // With this activity as owner, updates are delivered only while it is at least started,
        // and the observer is removed on destroy.
        ticketViewModel1.ticketsLiveData.observe(this, new ObserverAdapter(new TicketsLoadedCallback(this)));
        showLoading(getString(2131755079), null);
        // EmptyCoroutineContext adds nothing to viewModelScope, so the task starts on that scope's
        // default main-thread dispatcher rather than IO.
        BuildersKt.launch(ViewModelKt.getViewModelScope(ticketViewModel1), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadTicketsTask(ticketViewModel1, null));
    }

    /**
     * Swaps the adapter's list reference and rebinds every row with notifyDataSetChanged. A null
     * list throws before anything changes, and a call before onCreate created the adapter throws
     * the uninitialized-property exception.
     */
    @Override
    public void showTickets(List ticketList) {
        Intrinsics.checkNotNullParameter(ticketList, "ticketList");

        TicketAdapter ticketAdapter = mTicketAdapter;
        if (ticketAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTicketAdapter");
            throw null;
        }
        ticketAdapter.tickets = ticketList;
        TicketAdapter ticketAdapter2 = mTicketAdapter;
        if (ticketAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTicketAdapter");
            throw null;
        }
        ticketAdapter2.notifyDataSetChanged();

        TextView tvMyTicketsDesc = mBinding.tvMyTicketsDesc;
        Intrinsics.checkNotNullExpressionValue(tvMyTicketsDesc, "mBinding.tvMyTicketsDesc");
        // The description is visible only for a non-empty list: three tickets make it visible, and
        // an empty list hides it.
        UiHelper.setVisible(tvMyTicketsDesc, !((Collection) ticketList).isEmpty());
    }

    @Override
    public void onTicketAction() {
    }

    /**
     * Errors appear as a toast through UiHelper; this method does not dismiss the loading dialog.
     */
    @Override
    public void showError(Throwable throwable) {
        UiHelper.showErrorToast(this, throwable);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Full screen is applied again each time the window regains focus.
        if (hasFocus) {
            DensityUtil.setFullScreen(getWindow());
        }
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
}
