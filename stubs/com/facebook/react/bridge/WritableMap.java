// Stand-in for React Native's WritableMap: a map a native method fills for JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableMap extends ReadableMap {
  void putString(String key, @Nullable String value);
}
