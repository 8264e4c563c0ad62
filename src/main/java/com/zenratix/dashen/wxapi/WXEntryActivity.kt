/*
 * Hands each callback Intent that WeChat sends back to WechatCallbackBus and closes at once, both
 * when it starts the activity and when it reaches a running instance.
 */
package com.zenratix.dashen.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import expo.modules.wechat.WechatCallbackBus

/**
 * WeChat OpenSDK 的 Android 回跳入口。本 Activity 只负责将 Intent 交给
 * `expo-wechat` 提供的 [WechatCallbackBus]，随后立即关闭。
 */
class WXEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatCallbackBus.handleIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at this newer Intent instead of the one that first launched
        // the activity.
        setIntent(intent)
        WechatCallbackBus.handleIntent(intent)
        finish()
    }
}
