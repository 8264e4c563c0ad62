// Stand-in for hybrid navigation's ReactBridgeManager (an npm-only library): the registry of
// native screens by name. A name with no native screen is a JS screen, which can't run on this
// JVM: it is created as a ReactFragment, a page that shows its name and props.
package com.reactnative.hybridnavigation;

import android.os.Bundle;
import androidx.annotation.Nullable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactBridgeManager {
  private static final ReactBridgeManager instance = new ReactBridgeManager();
  private final Map<String, Class<? extends HybridFragment>> nativeModules = new ConcurrentHashMap<>();

  public static ReactBridgeManager get() {
    return instance;
  }

  public void registerNativeModule(String moduleName, Class<? extends HybridFragment> clazz) {
    nativeModules.put(moduleName, clazz);
  }

  public HybridFragment createFragment(String moduleName, @Nullable Bundle props, @Nullable Bundle options) {
    Class<? extends HybridFragment> clazz = nativeModules.get(moduleName);
    HybridFragment fragment;
    try {
      fragment = clazz == null ? new ReactFragment() : clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create " + moduleName, e);
    }
    Bundle args = new Bundle();
    args.putString(HybridFragment.ARG_MODULE_NAME, moduleName);
    args.putBundle(HybridFragment.ARG_PROPS, props);
    args.putBundle(HybridFragment.ARG_OPTIONS, options);
    fragment.setArguments(args);
    return fragment;
  }
}
