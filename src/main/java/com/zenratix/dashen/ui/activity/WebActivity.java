/*
 * Shows a full-screen WebView for a URL passed in the intent extra "URL_EXTRA" and closes at once
 * if that extra is null or empty. Unlike the media screens, it inflates the toolbar before the
 * check. After loading the page it attaches chrome and view clients, and a back-press callback
 * built around the activity.
 */
package com.zenratix.dashen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import dssy.ActivityWebBinding;
import dssy.BackPressedHandler;
import dssy.DensityUtil;
import kotlin.jvm.internal.Intrinsics;
import dssy.WebChromeHandler;
import dssy.WebCompanion;
import dssy.WebViewHandler;

public final class WebActivity extends AppCompatActivity {

    public static final WebCompanion companion = new WebCompanion(null);

    public ActivityWebBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        ActivityWebBinding binding = ActivityWebBinding.inflate(getLayoutInflater());
        // Sets the field and the content view together; the toolbar is set up before the URL
        // check, so it exists even on an early finish().
        setContentView((this.binding = binding).root);
        ConstraintLayout root = binding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(root, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(root);
        ImageView ivBack = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(ivBack);
        var url = getIntent().getStringExtra("URL_EXTRA");
        // TextUtils.isEmpty is true for both null and "", so both close the activity.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        Intrinsics.checkNotNull(url);
        binding.webView.loadUrl(url);
        binding.webView.setWebChromeClient(new WebChromeHandler(this));
        binding.webView.setWebViewClient(new WebViewHandler(this));
        // Registered with the activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this));
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // Only full screen is applied again here; this screen never sets the keep-screen-on flag.
        if (z) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
        }
    }
}
