// Stand-in for React Native's NativeModuleCallExceptionHandler: told of an exception that a native
// module's background work did not handle.
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {
  void handleException(Exception e);
}
