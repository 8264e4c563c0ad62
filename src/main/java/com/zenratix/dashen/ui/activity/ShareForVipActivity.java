/*
 * Screen for activating membership by sharing. onCreate builds its view models from the injected
 * component, fills the toolbar and four instruction texts, and hooks the four buttons and a text
 * watcher on the submit field to listener objects that call back into this activity. Submission
 * results come from the view model's submitState and are shown through the ShareForVipView methods
 * below. After each resume, the first time the window gains focus the clipboard is read once for a
 * share code; a code not offered before is shown in a confirm dialog whose listener receives that
 * code.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;
import dssy.UiHelper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zenratix.dashen.R;

import dssy.ActivityShareForVipBinding;
import dssy.AppComponent;
import dssy.ClipCodeConfirmListener;
import dssy.ConfigRepository;
import dssy.ConfirmDialog;
import dssy.CoroutineUtils;
import dssy.DensityUtil;
import dssy.ShareForVipClickListener;
import dssy.ShareForVipCompanion;
import dssy.ShareForVipRepository;
import dssy.ShareForVipView;
import dssy.ShareForVipViewModel;
import dssy.DialogCallback;
import dssy.ObserverAdapter;
import dssy.SubmitStateCallback;
import dssy.SubmitTextWatcher;
import dssy.UserViewModel;

import java.util.List;

/**
 * 分享激活会员
 */
public final class ShareForVipActivity extends AppCompatActivity implements ShareForVipView {

    public static final ShareForVipCompanion Companion = new ShareForVipCompanion(null);
    // 上次已弹窗提示过的剪贴板内容
    public static CharSequence lastClipText;
    public ShareForVipViewModel sfvViewModel;
    public UserViewModel userViewModel;
    public ActivityShareForVipBinding binding;
    /**
     * Set by onResume and cleared by the first focus gain after it, so the clipboard is checked
     * once per resume rather than on every focus change, such as when a dialog closes.
     */
    public boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent component = AppInjector.component;
        ConfigRepository configRepository = (ConfigRepository) component.configRepositoryProvider.get();
        this.sfvViewModel = new ShareForVipViewModel((ShareForVipRepository) component.shareForVipRepositoryProvider.get());
        this.userViewModel = (UserViewModel) component.userViewModelProvider.get();

        super.onCreate(savedInstanceState);
        DensityUtil.setFullScreen(getWindow());
        binding = ActivityShareForVipBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        DensityUtil.applyStatusBarPadding(binding.toolbar.root);
        DensityUtil.setBackClick(binding.toolbar.ivBack);

        binding.toolbar.tvTitle.setText(getString(R.string.share_for_vip));
        binding.tvShareTip.setText(getString(R.string.instruction1));
        binding.tvShareHint.setText(getString(R.string.instruction2));
        binding.tvSubmitTip.setText(getString(R.string.instruction3));
        binding.tvSubmitHint.setText(getString(R.string.instruction4));

        // The second argument picks the action inside the shared listener class: 0 for go-share, 1
        // for material, 2 for submit and 3 for history, matching the button each listener is
        // attached to.
        binding.btnGoShare.setOnClickListener(new ShareForVipClickListener(this, 0));
        binding.btnShareMaterial.setOnClickListener(new ShareForVipClickListener(this, 1));
        binding.edtSfvSubmit.addTextChangedListener(new SubmitTextWatcher(this));
        binding.btnSubmit.setOnClickListener(new ShareForVipClickListener(this, 2));
        binding.btnShareHistory.setOnClickListener(new ShareForVipClickListener(this, 3));

        // Each submitState change passes through ObserverAdapter into SubmitStateCallback, which
        // holds this activity as its view.
        sfvViewModel.submitState.observe(this, new ObserverAdapter(new SubmitStateCallback(this)));
        userViewModel.loadUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && resumed) {
            resumed = false;
            // Full-screen mode is applied again here because it was already set in onCreate and
            // focus may have gone to another window in between.
            DensityUtil.setFullScreen(getWindow());
            // 剪贴板中解析出内容且未提示过时弹窗
            ClipData clipData = getSystemService(ClipboardManager.class).getPrimaryClip();
            // Every step is null-guarded. An empty clipboard, a missing first item or an item
            // without text all end with a null code, and no dialog is shown. Only the first clip
            // item is examined.
            ClipData.Item item = clipData != null ? clipData.getItemAt(0) : null;
            CharSequence text = item != null ? item.getText() : null;
            String clipString = text != null ? text.toString() : null;
            String code = clipString != null ? CoroutineUtils.parseShareCode(clipString) : null;
            // lastClipText is updated before the dialog is shown, so closing it with either button
            // still prevents the same text from prompting again.
            if (!TextUtils.isEmpty(code) && !TextUtils.equals(lastClipText, text)) {
                lastClipText = text;
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setTitleText(getString(R.string.clip_code_detected));
                dialog.setMessageText(code);
                dialog.setNegativeText(getString(R.string.got_it));
                dialog.setPositiveText(getString(R.string.go_to_input));
                dialog.listener = new ClipCodeConfirmListener(this, code);
                dialog.show();
            }
        }
    }

    @Override
    public void onShareMaterials(List shareMaterials) {

    }

    @Override
    public void onShareHistories(List shareHistories) {

    }

    @Override
    public void showError(Throwable why) {
        UiHelper.showErrorToast(this, why);
    }

    @Override
    public void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public void showMessage(CharSequence msg) {
        // Callers must pass a String; any other CharSequence type makes this cast throw
        // ClassCastException.
        UiHelper.toast(this, (String) msg);
    }

    @Override
    public void showDialog(String msg, DialogCallback block) {
        UiHelper.showTipDialog(this, msg, block);
    }

    @Override
    public void dismissLoading() {
        UiHelper.dismissDialog(this);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
