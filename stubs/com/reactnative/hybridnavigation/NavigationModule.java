// Stand-in for hybrid navigation's JS module (an npm-only library): what JS's navigator calls.
// push opens a screen by its registered name on the current host's stack, or starts a host
// activity with it as root when no host is showing; pop, popToRoot and dismiss act on that stack.
package com.reactnative.hybridnavigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.navigation.androidx.AwesomeFragment;
import com.navigation.androidx.NavigationFragment;
import java.util.Map;

public class NavigationModule extends ReactContextBaseJavaModule {
  public NavigationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NavigationModule";
  }

  /**
   * In hybrid navigation, JS's navigator names the screen a call comes from (its sceneId) and gets
   * a promise back. Here each call acts on the current activity's stack and returns nothing.
   */
  @ReactMethod
  public void push(String moduleName, ReadableMap props) {
    Bundle bundle = toBundle(props);
    UiThreadUtil.runOnUiThread(() -> {
      NavigationFragment navigation = navigation();
      if (navigation != null) {
        navigation.pushFragment(ReactBridgeManager.get().createFragment(moduleName, bundle, null));
        return;
      }
      Intent intent = new Intent(getReactApplicationContext(), ReactAppCompatActivity.class)
          .putExtra(ReactAppCompatActivity.EXTRA_MODULE_NAME, moduleName)
          .putExtra(ReactAppCompatActivity.EXTRA_PROPS, bundle)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
    });
  }

  @ReactMethod
  public void pop() {
    UiThreadUtil.runOnUiThread(() -> {
      NavigationFragment navigation = navigation();
      if (navigation != null) navigation.popFragment();
    });
  }

  @ReactMethod
  public void popToRoot() {
    UiThreadUtil.runOnUiThread(() -> {
      NavigationFragment navigation = navigation();
      if (navigation != null) navigation.popToRootFragment();
    });
  }

  @ReactMethod
  public void dismiss() {
    UiThreadUtil.runOnUiThread(() -> {
      NavigationFragment navigation = navigation();
      AwesomeFragment root = navigation == null ? null : navigation.getRootFragment();
      if (root != null) root.dismissFragment();
    });
  }

  private NavigationFragment navigation() {
    Activity activity = getCurrentActivity();
    return activity instanceof ReactAppCompatActivity && !activity.isFinishing()
        ? ((ReactAppCompatActivity) activity).getNavigationFragment()
        : null;
  }

  private static Bundle toBundle(ReadableMap props) {
    Bundle bundle = new Bundle();
    if (props == null) return bundle;
    for (Map.Entry<String, Object> e : props.toHashMap().entrySet()) {
      Object v = e.getValue();
      if (v instanceof Boolean) {
        bundle.putBoolean(e.getKey(), (Boolean) v);
      } else if (v instanceof Number) {
        bundle.putDouble(e.getKey(), ((Number) v).doubleValue());
      } else if (v instanceof ReadableMap) {
        bundle.putBundle(e.getKey(), toBundle((ReadableMap) v));
      } else {
        bundle.putString(e.getKey(), v == null ? null : v.toString());
      }
    }
    return bundle;
  }
}
