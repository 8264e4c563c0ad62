// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

/** A native module that JS finds by {@link #getName()}. */
public interface NativeModule {
  String getName();

  /** Called when the host that made this module is destroyed. */
  default void invalidate() {}
}
