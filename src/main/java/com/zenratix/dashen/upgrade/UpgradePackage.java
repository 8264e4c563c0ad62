/*
 * Registers UpgradeModule with React Native as a one-element module list for each context, with no
 * view managers. The app's package list must include this package for JS to reach the module.
 */
package com.zenratix.dashen.upgrade;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UpgradePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so adding to it later throws
        // UnsupportedOperationException.
        return Arrays.<NativeModule>asList(new UpgradeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
