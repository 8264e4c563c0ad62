// Stand-in for React Native's ReactContextBaseJavaModule: a native module that keeps the React
// context it was made with and may give JS constants.
package com.facebook.react.bridge;

import android.app.Activity;
import androidx.annotation.Nullable;
import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  protected final @Nullable Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }

  /** The values JS reads as this module's constants; none unless the module gives some. */
  public @Nullable Map<String, Object> getConstants() {
    return null;
  }
}
