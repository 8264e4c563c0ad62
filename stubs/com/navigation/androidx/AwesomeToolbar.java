// Stand-in for hybrid navigation's AwesomeToolbar (an npm-only library): the toolbar a screen may
// put on top of its own layout through AwesomeFragment.onCreateAwesomeToolbar.
package com.navigation.androidx;

import android.content.Context;
import androidx.appcompat.widget.Toolbar;

public class AwesomeToolbar extends Toolbar {
  public AwesomeToolbar(Context context) {
    super(context);
  }
}
