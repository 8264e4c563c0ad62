// Stand-in for hybrid navigation's HybridFragment (an npm-only library): a screen that
// ReactBridgeManager creates by its registered name, with the props it was opened with.
package com.reactnative.hybridnavigation;

import android.os.Bundle;
import com.navigation.androidx.AwesomeFragment;

public class HybridFragment extends AwesomeFragment {
  static final String ARG_MODULE_NAME = "moduleName";
  static final String ARG_PROPS = "props";
  static final String ARG_OPTIONS = "options";

  public ReactBridgeManager getReactBridgeManager() {
    return ReactBridgeManager.get();
  }

  /** The name the screen was created under. */
  public String getModuleName() {
    return getArguments() == null ? null : getArguments().getString(ARG_MODULE_NAME);
  }

  /** The props the screen was opened with; empty when none were given. */
  public Bundle getProps() {
    Bundle props = getArguments() == null ? null : getArguments().getBundle(ARG_PROPS);
    return props == null ? new Bundle() : props;
  }
}
