// Stand-in for hybrid navigation's host activity (an npm-only library): shows one stack whose root
// is the screen named by the intent's "moduleName" extra, opened with its "props" bundle, and
// tells the React host it is the current activity, so NavigationModule's calls reach its stack.
package com.reactnative.hybridnavigation;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.react.ReactApplication;
import com.navigation.androidx.NavigationFragment;

public class ReactAppCompatActivity extends AppCompatActivity {
  public static final String EXTRA_MODULE_NAME = "moduleName";
  public static final String EXTRA_PROPS = "props";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      NavigationFragment navigation = new NavigationFragment();
      navigation.setRootFragment(ReactBridgeManager.get()
          .createFragment(getIntent().getStringExtra(EXTRA_MODULE_NAME), getIntent().getBundleExtra(EXTRA_PROPS), null));
      getSupportFragmentManager().beginTransaction().add(android.R.id.content, navigation).commitNow();
    }
  }

  public @Nullable NavigationFragment getNavigationFragment() {
    return (NavigationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((ReactApplication) getApplication()).getReactHost().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ((ReactApplication) getApplication()).getReactHost().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ((ReactApplication) getApplication()).getReactHost().onHostDestroy(this);
  }
}
