// Stand-in for React Native's ReactContext: the app context plus the activity currently shown,
// telling its listeners when that activity resumes, pauses or is destroyed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import androidx.annotation.Nullable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArrayList<LifecycleEventListener> listeners =
      new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<ActivityEventListener> activityEventListeners =
      new CopyOnWriteArrayList<>();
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

  /**
   * Only registers the listener; React Native also calls onHostResume at once on a listener added
   * while the host is resumed, which this stub never does, as it keeps no lifecycle state.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    listeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener l : activityEventListeners) {
      l.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** Where a module's unhandled background exception goes: thrown on, as a release build does. */
  public NativeModuleCallExceptionHandler getExceptionHandler() {
    return e -> {
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    };
  }

  public void onHostResume() {
    for (LifecycleEventListener l : listeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : listeners) l.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener l : listeners) l.onHostDestroy();
  }
}
