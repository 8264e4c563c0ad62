// Stand-in for React Native's JavaOnlyMap: a ReadableMap / WritableMap kept in a Java map, in the
// order its keys were put.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  /** A map holding the given JS values (null, Boolean, Double, String, ReadableMap). */
  public static JavaOnlyMap from(Map<String, ?> map) {
    JavaOnlyMap m = new JavaOnlyMap();
    m.values.putAll(map);
    return m;
  }

  /** The values as a Java map. */
  public Map<String, Object> toHashMap() {
    return new LinkedHashMap<>(values);
  }

  @Override
  public @Nullable String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public void putString(String key, @Nullable String value) {
    values.put(key, value);
  }
}
