// Stand-in for React Native's ReactActivityDelegate: starts the host for the activity and shows a
// root view for the main component.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(@Nullable Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  protected Activity getPlainActivity() {
    return mActivity;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    String name = getMainComponentName();
    if (name != null) {
      loadApp(name);
    }
  }

  protected void loadApp(String appKey) {
    getReactHost().start(getPlainActivity(), appKey);
    ReactRootView root = new ReactRootView(getPlainActivity());
    root.setJSModuleName(appKey);
    getPlainActivity().setContentView(root);
  }

  public void onResume() {
    getReactHost().onHostResume(getPlainActivity());
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    getReactHost().onActivityResult(getPlainActivity(), requestCode, resultCode, data);
  }

  public void onPause() {
    getReactHost().onHostPause(getPlainActivity());
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(getPlainActivity());
  }

  /** True when JS handled the back press; no JS runs here. */
  public boolean onBackPressed() {
    // Always false in this stub, so the activity always runs the default back handling; React
    // Native returns true when a running host takes the press for JS.
    return false;
  }
}
