// Stand-in for React Native's ReactRootView: the view a component renders into. No JavaScript
// renders here, so it holds a label naming the component it was started for.
package com.facebook.react;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setJSModuleName(String moduleName) {
    mJSModuleName = moduleName;
    TextView label = new TextView(getContext());
    label.setText(moduleName);
    label.setGravity(Gravity.CENTER);
    removeAllViews();
    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }
}
