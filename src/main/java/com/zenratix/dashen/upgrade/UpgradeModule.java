/*
 * Native module "UpgradeModule" that gives JS version details and two ways to upgrade: a Bugly
 * Beta upgrade check, or opening this package's page in an app store. getVersionInfo resolves a
 * map with a fixed flavor and current version name. It adds latest_version_name only when Beta
 * returns upgrade info.
 */
package com.zenratix.dashen.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

public class UpgradeModule extends ReactContextBaseJavaModule {
    public UpgradeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getVersionInfo(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putString("flavor", "yyb");
        map.putString("current_version_name", "2.2.9");
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        // When Beta returns null the key is left out rather than set to null, so JS reads it as
        // undefined.
        if (upgradeInfo != null) {
            map.putString("latest_version_name", upgradeInfo.versionName);
        }
        // The promise always resolves; there is no path that rejects it.
        promise.resolve(map);
    }

    @ReactMethod
    public void upgradeApp() {
        Beta.checkAppUpgrade();
    }
    @ReactMethod
    public void openAppStore() {
        try {
            //跳到应用市场要用的url
            Uri url = Uri.parse("market://details" + "?id=" + getReactApplicationContext().getPackageName());
            //要启动到市场应用，就必须让用intent走view(可查看)这个动作，为它配置url数据
            Intent intent =new Intent(Intent.ACTION_VIEW,url);
            // Starting an activity from an application context instead of an Activity requires
            // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        } catch (Exception e) {
            // When no installed app handles market URIs, startActivity throws; the user then sees
            // a short toast instead of a crash.
            Toast.makeText(getReactApplicationContext(), "您的手机可能没有安装应用商店", Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public String getName() {
        return "UpgradeModule";
    }
}
