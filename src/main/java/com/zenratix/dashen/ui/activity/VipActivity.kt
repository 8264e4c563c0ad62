/*
 * Runs the VIP purchase screen. onCreate takes its view models and WeChat API from AppInjector,
 * draws products and payment options from the app config already stored in AppConfigViewModel, and
 * builds one auto-scrolling horizontal row for each list in commentLists. Product choice lives in
 * the selected flag of each VipGood: onAppConfigReceived seeds it and onItemClick moves it.
 * Payment results arrive at handlePayResult through EventBus key 2. That method uses mVipOrder,
 * set by the orderLiveData observer, and pendingPayCount. The loading dialog closes when
 * payResultLiveData emits, and user info is refreshed on each resume.
 */
package com.zenratix.dashen.ui.activity

import android.content.Intent
import dssy.showErrorToast
import dssy.showLoadingDialog
import dssy.dpToPx
import dssy.AppInjector

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.R
import com.zenratix.dashen.widget.ScrollLinearLayoutManager
import com.zenratix.dashen.widget.UnTouchableRecyclerView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import dssy.ActivityVipBinding
import com.zenratix.dashen.entity.AppConfig
import dssy.AppConfigListener
import dssy.AppConfigViewModel
import dssy.CommentAdapter
import dssy.CommentItemDecoration
import dssy.DialogCallback
import dssy.EventBus
import dssy.GoodItemDecoration
import dssy.ItemClickListener
import dssy.PayResultCallback
import com.zenratix.dashen.entity.VipGood
import dssy.UserViewModel
import dssy.VipClickListener
import dssy.VipGoodAdapter
import com.zenratix.dashen.entity.VipOrder
import dssy.VipView
import dssy.VipViewModel
import dssy.applyStatusBarPadding
import dssy.autoScroll
import dssy.dismissDialog
import dssy.setBackClick
import dssy.setFullScreen
import dssy.setVisible
import dssy.showTipDialog
import dssy.toast
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.launch

class VipActivity : AppCompatActivity(), VipView, AppConfigListener, PayResultCallback, ItemClickListener {
    lateinit var mVipViewModel: VipViewModel
    lateinit var userViewModel: UserViewModel
    lateinit var wxApi: IWXAPI
    lateinit var appConfigViewModel: AppConfigViewModel
    /**
     * Decremented by each payment result with what == 2; cancel and failure toasts appear only
     * when it reaches exactly 0.
     */
    var pendingPayCount: Int = 0
    /**
     * Stays "none" unless onCreate finds alipay or wxpay enabled, and updatePayMethodUi compares
     * it as a plain string.
     */
    var payMethod: String = "none"
    /**
     * Holds the same list given to goodAdapter.items, so selected flags changed here are the ones
     * the adapter sees.
     */
    var productList: List<VipGood> = emptyList()
    val goodAdapter = VipGoodAdapter(this)

    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration with fontScale forced to 1, so the system font-size
        // setting does not scale this screen. The override is applied before
        // super.attachBaseContext, because applyOverrideConfiguration throws once resources exist.
        val configuration = Configuration(newBase?.resources?.configuration)
        configuration.fontScale = 1f
        applyOverrideConfiguration(configuration)
        super.attachBaseContext(newBase)
    }

    lateinit var mBinding: ActivityVipBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppInjector.component
        mVipViewModel = VipViewModel(component.vipRepositoryProvider.get())
        userViewModel = component.userViewModelProvider.get()
        wxApi = component.wxApiProvider.get()
        appConfigViewModel = component.appConfigViewModelProvider.get()

        // All dependencies are assigned before super.onCreate.
        super.onCreate(savedInstanceState)

        window.setFullScreen()
        mBinding = ActivityVipBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.toolbar.root.applyStatusBarPadding()
        mBinding.toolbar.ivBack.setBackClick()
        mBinding.toolbar.tvTitle.text = getString(R.string.mine_privilege_top_up)

        mBinding.rvGoods.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mBinding.rvGoods.adapter = goodAdapter
        mBinding.rvGoods.addItemDecoration(GoodItemDecoration())

        // The config must already be loaded, or !! throws. It is rendered here right away, and the
        // observer registered at the end of onCreate delivers later changes.
        appConfigViewModel.appConfig.value!!.apply {
            onAppConfigReceived(this)
            val paymentSwitch = androidPaymentSwitch
            mBinding.clVipPayMethodAlipay.setVisible(paymentSwitch.alipay)
            mBinding.clVipPayMethodWechat.setVisible(paymentSwitch.wxpay)
            // Alipay wins when both are enabled; with neither enabled, payMethod stays "none".
            if (paymentSwitch.alipay) {
                payMethod = "alipay"
            } else if (paymentSwitch.wxpay) {
                payMethod = "wxpay"
            }

            // Attach the remaining payment option to the parent when the other one is hidden
            if (!paymentSwitch.alipay) {
                (mBinding.clVipPayMethodWechat.layoutParams as ConstraintLayout.LayoutParams).startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            } else if (!paymentSwitch.wxpay) {
                (mBinding.clVipPayMethodAlipay.layoutParams as ConstraintLayout.LayoutParams).endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        // Runs after payMethod is chosen, so the highlighted option matches it.
        updatePayMethodUi()
        mBinding.clVipPayMethodAlipay.setOnClickListener(VipClickListener(this, 0))
        mBinding.clVipPayMethodWechat.setOnClickListener(VipClickListener(this, 1))
        mBinding.tvAgreement.setOnClickListener(VipClickListener(this, 2))
        mBinding.tvPrivacy.setOnClickListener(VipClickListener(this, 3))
        mBinding.tvService.setOnClickListener(VipClickListener(this, 4))
        mBinding.btnPay.setOnClickListener(VipClickListener(this, 5))

        // Builds one row per comment list; the first has no top margin and each later row gets 8dp
        // above it.
        mVipViewModel.commentLists.forEachIndexed { index, list ->
            val comment = UnTouchableRecyclerView(this)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (index != 0) {
                layoutParams.topMargin = 8f.dpToPx()
            }
            mBinding.llComments.addView(comment, layoutParams)
            // Items are laid out horizontally, while the manager reports canScrollHorizontally as
            // false.
            comment.layoutManager = object : ScrollLinearLayoutManager(this) {
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }.apply {
                this.orientation = LinearLayoutManager.HORIZONTAL
            }

            comment.adapter = CommentAdapter(list)
            comment.addItemDecoration(CommentItemDecoration())
            comment.setHasFixedSize(false)
            // Runs in lifecycleScope, so each row's scrolling coroutine is cancelled when the
            // activity is destroyed.
            lifecycleScope.launch {
                comment.autoScroll()
            }
        }

        mVipViewModel.orderLiveData.observe(this) {
            // handlePayResult reads mVipOrder.orderId on success, so an order must have been
            // emitted here first, or the lateinit access throws.
            mVipOrder = it
        }
        mVipViewModel.payResultLiveData.observe(this) {
            dismissDialog()
        }
        // Matches the what == 2 check in handlePayResult; onDestroy undoes this registration.
        EventBus.instance().register(2, this)

        appConfigViewModel.observe(this, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes this activity from every key's listener collection, not only key 2.
        EventBus.instance().listeners.values.forEach {
            it.remove(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the user on every resume, including when the screen returns to the foreground.
        lifecycleScope.launch {
            userViewModel.refreshUserInfo()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            window.setFullScreen()
        }
    }

    override fun onAppConfigReceived(appConfig: AppConfig) {
        productList = appConfig.productData.productList
        goodAdapter.items = appConfig.productData.productList
        // If the list is non-empty and no item is selected, the first becomes selected. For
        // example, three items all false become true, false, false; an empty list is left alone.
        if (productList.isNotEmpty()
            && productList.filter {
                it.selected
            }.isEmpty()
        ) {
            productList.first().selected = true
        }
        // Redraws every item, so the seeded selection shows.
        goodAdapter.notifyDataSetChanged()
    }

    override fun getContext(): Context {
        return this
    }

    override fun onItemClick(data: Any, vh: RecyclerView.ViewHolder, view: View, position: Int) {
        (data as VipGood)
        vh as VipGoodAdapter.VH
        // Sets each flag to whether its index equals position, so clicking position 1 of three
        // gives false, true, false. Only view holders currently laid out are restyled here,
        // because findViewHolderForLayoutPosition returns null for the others.
        productList.forEachIndexed { i, item ->
            item.selected = i == position
            (mBinding.rvGoods.findViewHolderForLayoutPosition(i) as VipGoodAdapter.VH?)?.binding?.apply {
                ivCheck.isSelected = item.selected
                llContent.setBackgroundResource(if (ivCheck.isSelected) R.drawable.widget_good_bg_selected else R.drawable.widget_good_bg_unselected)
            }
        }
    }

    override fun showLoading() {
        showLoadingDialog(getString(R.string.vip_paying), null)
    }

    override fun onError(e: Throwable) {
        showErrorToast(e)
    }

    override fun handlePayResult(message: Message) {
        // Only messages with what == 2 are handled; any other message leaves the counter
        // untouched.
        if (message.what == 2) {
            pendingPayCount--
            val response = message.obj as BaseResp
            // Follows the WeChat SDK codes: 0 means success and -2 means the user cancelled. Any
            // other code takes the failure branch.
            when (response.errCode) {
                0 -> {
                    // On success the dialog is not dismissed here; it stays open until
                    // payResultLiveData emits.
                    mVipViewModel.queryOrder(0, mVipOrder.orderId!!)
                }
                -2 -> {
                    if (pendingPayCount == 0) {
                        dismissDialog()
                        toast("\u5df2\u53d6\u6d88\u652f\u4ed8")
                    }
                }
                else -> {
                    if (pendingPayCount == 0) {
                        dismissDialog()
                        toast("\u652f\u4ed8\u5931\u8d25")
                    }
                }
            }
        }
    }

    override fun showToast(msg: String?) {
        toast(msg)
    }

    override fun showDialog(msg: String?, callback: DialogCallback?) {
        showTipDialog(msg, callback)
    }

    lateinit var mVipOrder: VipOrder

    fun updatePayMethodUi() {
        // With payMethod "none", neither option is marked selected.
        mBinding.clVipPayMethodAlipay.isSelected = payMethod == "alipay"
        mBinding.clVipPayMethodWechat.isSelected = payMethod == "wxpay"
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, VipActivity::class.java))
        }
    }
}
