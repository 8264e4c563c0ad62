// Stand-in for hybrid navigation's AwesomeFragment (an npm-only library): a screen that lives on a
// NavigationFragment's stack, with the status bar and toolbar hooks its screens call.
package com.navigation.androidx;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class AwesomeFragment extends Fragment {

  /** The stack this screen is on: the nearest NavigationFragment above it, or null. */
  public @Nullable NavigationFragment getNavigationFragment() {
    for (Fragment f = this; f != null; f = f.getParentFragment()) {
      if (f instanceof NavigationFragment) return (NavigationFragment) f;
    }
    return null;
  }

  /** Closes the screen's host when this screen is the root of its stack: nothing is left below it. */
  public void dismissFragment() {
    NavigationFragment navigation = getNavigationFragment();
    if (navigation == null || navigation.getRootFragment() == this) requireActivity().finish();
  }

  /** The back key, for the top screen: true when handled here; false lets the stack go back. */
  protected boolean onBackPressed() {
    return false;
  }

  /** The back key as the stack hands it to this screen: true when handled here. */
  protected boolean dispatchBackPressed() {
    return onBackPressed();
  }

  /** Closes this screen where it is shown as a dialog; a screen on a stack is not one. */
  public void hideDialog() {
  }

  /** The window of the activity that shows this screen. */
  public Window getWindow() {
    return requireActivity().getWindow();
  }

  /** The toolbar hook: a screen's own toolbar over its root view, or null for none. */
  protected @Nullable AwesomeToolbar onCreateAwesomeToolbar(View rootView) {
    return null;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onCreateAwesomeToolbar(view);
  }

  /** Moves the view below the status bar: its top padding (and a fixed height) grow by the bar's height. */
  protected void appendStatusBarPadding(@Nullable View view) {
    if (view == null) return;
    int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
    int height = id == 0 ? 0 : getResources().getDimensionPixelSize(id);
    view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params != null && params.height > 0) params.height += height;
  }

  protected void setStatusBarHidden(boolean hidden) {
    if (hidden) {
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }
}
