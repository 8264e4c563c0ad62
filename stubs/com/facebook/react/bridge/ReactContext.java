// Stand-in for React Native's ReactContext: the app context plus the activity currently shown.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;

public class ReactContext extends ContextWrapper {
  private @Nullable Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public @Nullable Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(@Nullable Activity activity) {
    currentActivity = activity;
  }

  public boolean hasCurrentActivity() {
    return currentActivity != null;
  }

  public void onHostResume() {}

  public void onHostPause() {}

  public void onHostDestroy() {}
}
