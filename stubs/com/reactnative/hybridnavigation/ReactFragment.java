// Stand-in for hybrid navigation's ReactFragment (an npm-only library): a JS screen. No JS runs on
// this JVM, so the page shows the screen's name and its props, one "key: value" line each.
package com.reactnative.hybridnavigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReactFragment extends HybridFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout page = new LinearLayout(inflater.getContext());
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(0xFFFFFFFF);
    page.setClickable(true);
    TextView name = new TextView(inflater.getContext());
    name.setText(getModuleName());
    page.addView(name);
    Bundle props = getProps();
    for (String key : props.keySet()) {
      TextView line = new TextView(inflater.getContext());
      line.setText(key + ": " + props.get(key));
      page.addView(line);
    }
    return page;
  }
}
