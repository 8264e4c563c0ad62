// Stand-in for React Native's ViewManager: no views are managed by JS here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
  public abstract String getName();
}
