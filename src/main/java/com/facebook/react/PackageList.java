/*
 * Builds a fresh list with an ExpoModulesPackage and a HybridNavigationPackage, in that order, on
 * each getPackages call.
 */
package com.facebook.react;

import android.app.Application;
import com.reactnative.hybridnavigation.HybridNavigationPackage;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's React Native packages (autolinking output). */
public class PackageList {
  /**
   * The application is not kept.
   */
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage(), new HybridNavigationPackage()));
  }
}
