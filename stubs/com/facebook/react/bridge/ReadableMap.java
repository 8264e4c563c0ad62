// Stand-in for React Native's ReadableMap: a JS object as a native method receives it.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface ReadableMap {
  /** Null when the key is absent or null; a value of another type throws. */
  @Nullable String getString(String name);

  boolean getBoolean(String name);

  ReadableMapKeySetIterator keySetIterator();

  /** The values as a Java map. */
  java.util.Map<String, Object> toHashMap();
}
