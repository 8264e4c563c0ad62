/*
 * Registers RNTUmengAnalytics with React Native by building, for each ReactApplicationContext, a
 * new list that holds just that one module. The package must be in the application's package list
 * before JS can see the module.
 */
package com.zenratix.dashen.umengstatistics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNTUmengAnalyticsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNTUmengAnalytics(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package provides no native UI components, so it returns an empty immutable list.
        return Collections.emptyList();
    }
}
