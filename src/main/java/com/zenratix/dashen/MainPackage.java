package com.zenratix.dashen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenratix.dashen.alipay.AlipayModule;
import com.zenratix.dashen.savemedia.SaveMediaModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the bridge modules that have no package of their own, SaveMediaModule and
 * AlipayModule, with React Native; it adds no views.
 */
public class MainPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SaveMediaModule(reactContext));
        modules.add(new AlipayModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
