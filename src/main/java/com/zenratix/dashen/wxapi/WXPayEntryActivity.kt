/*
 * Return point for WeChat Pay: each result Intent, whether it starts the activity or reaches an
 * existing one, goes to WechatCallbackBus before the activity finishes.
 */
package com.zenratix.dashen.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import expo.modules.wechat.WechatCallbackBus

/**
 * WeChat Pay 的 Android 回跳入口。将 Intent 交给 [WechatCallbackBus] 后立即关闭。
 */
class WXPayEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatCallbackBus.handleIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored Intent so later getIntent() calls see this payment result.
        setIntent(intent)
        WechatCallbackBus.handleIntent(intent)
        finish()
    }
}
