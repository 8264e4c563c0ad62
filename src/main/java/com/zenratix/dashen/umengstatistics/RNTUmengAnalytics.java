/*
 * Exposes analytics and crash-reporting calls to React Native JavaScript as a native module named
 * "RNTUmengAnalytics", forwarding page timing, sign-in and sign-off, and custom events to the
 * Umeng MobclickAgent API. Custom events are sent only while an Activity is current. Each event
 * carries a parameter map that is either empty, holds a single "label" entry, or is copied from a
 * JS object. initUmeng does not touch MobclickAgent; it sets up Bugly crash reporting on the
 * application context.
 */
package com.zenratix.dashen.umengstatistics;

import com.blankj.utilcode.util.ProcessUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RNTUmengAnalytics extends ReactContextBaseJavaModule {

    public RNTUmengAnalytics(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * onPageStart and onPageEnd are meant to be called in pairs with the same page name, so the
     * agent can measure the time spent on that page.
     */
    @ReactMethod
    public void onPageStart(String pageName){
        MobclickAgent.onPageStart(pageName);
    }

    @ReactMethod
    public void onPageEnd(String pageName){
        MobclickAgent.onPageEnd(pageName);
    }

    @ReactMethod
    public void onProfileSignIn(String userId){
        MobclickAgent.onProfileSignIn(userId);
    }

    @ReactMethod
    public void onProfileSignInWithProvider(String provider, String userId){
        MobclickAgent.onProfileSignIn(provider, userId);
    }

    @ReactMethod
    public void onProfileSignOff(){
        MobclickAgent.onProfileSignOff();
    }

    /**
     * 发送统计事件 ID
     * @param eventId 事件 ID
     */
    @ReactMethod
    public void sendEvent(String eventId) {
        // With no current Activity the event is dropped without any error. Otherwise an empty map
        // is still passed, so the event is counted with no attributes.
        if (getCurrentActivity() != null) {
            Map<String, Object> params = new HashMap<>();
            MobclickAgent.onEventObject(getCurrentActivity(), eventId, params);
        }
    }

    /**
     * 发送统计事件 ID 和 label
     * 点击某一个按钮，给统计添加标签，给出每个标签的统计量
     * @param eventId 事件 ID
     * @param label 标签
     */
    @ReactMethod
    public void sendEventLabel(String eventId, String label) {
        if (getCurrentActivity() != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("label", label);
            MobclickAgent.onEventObject(getCurrentActivity(), eventId, params);
        }
    }
    /**
     * 发送统计事件 ID 和 属性数据（JSON）
     * @param eventId 事件 ID
     * @param data 数据
     */
    @ReactMethod
    public void sendEventData(String eventId, ReadableMap data) {
        // A null data map or a missing Activity skips the event. Any failure while copying is only
        // printed, so the JS caller never sees an error.
        if (data != null && getCurrentActivity() != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                // toHashMap converts the whole map once, and the loop looks each key up in the
                // result. For example, {count: 3, ok: true} becomes count→3.0 (a Double) and
                // ok→true.
                Map<String, Object> values = data.toHashMap();
                ReadableMapKeySetIterator it = data.keySetIterator();
                while (it.hasNextKey()) {
                    String key = it.nextKey();
                    // Each value is passed on with its own JS type, so numbers and booleans are
                    // kept.
                    params.put(key, values.get(key));
                }
                MobclickAgent.onEventObject(getCurrentActivity(), eventId, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化
     */
    @ReactMethod
    public void initUmeng() {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getReactApplicationContext());
        // Only the main process, as ProcessUtils decides, uploads crash reports. Other processes
        // of the app still initialise the library but do not upload.
        strategy.setUploadProcess(ProcessUtils.isMainProcess());
        strategy.setAppChannel("yyb");
        // The false argument turns off the library's debug mode.
        Bugly.init(getReactApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    @Override
    public String getName() {
        // JS reaches this module through this exact name, so renaming it breaks every JS caller.
        return "RNTUmengAnalytics";
    }
}
