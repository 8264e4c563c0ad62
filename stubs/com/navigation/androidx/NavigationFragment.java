// Stand-in for hybrid navigation's NavigationFragment (an npm-only library): a stack of screens.
// A push shows the new screen over the kept one; a pop removes the top screen. The back key goes
// to the top screen first, then pops, and on the root leaves the activity.
package com.navigation.androidx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends AwesomeFragment {
  private static final int CONTAINER = android.R.id.widget_frame;
  private final List<AwesomeFragment> stack = new ArrayList<>();

  public void setRootFragment(AwesomeFragment root) {
    stack.clear();
    stack.add(root);
  }

  public @Nullable AwesomeFragment getRootFragment() {
    return stack.isEmpty() ? null : stack.get(0);
  }

  public @Nullable AwesomeFragment getTopFragment() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  public void pushFragment(AwesomeFragment fragment) {
    FragmentTransaction t = getChildFragmentManager().beginTransaction();
    AwesomeFragment top = getTopFragment();
    if (top != null) t.hide(top);
    stack.add(fragment);
    t.add(CONTAINER, fragment).commit();
  }

  /** Removes the top screen; the root stays. */
  public void popFragment() {
    if (stack.size() > 1) popTo(stack.size() - 2);
  }

  public void popToRootFragment() {
    if (stack.size() > 1) popTo(0);
  }

  private void popTo(int index) {
    FragmentTransaction t = getChildFragmentManager().beginTransaction();
    while (stack.size() > index + 1) t.remove(stack.remove(stack.size() - 1));
    t.show(stack.get(index)).commit();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Re-created (a process restore, say): the stack is the screens the fragment manager brought
    // back.
    for (Fragment fragment : getChildFragmentManager().getFragments()) {
      if (fragment instanceof AwesomeFragment) stack.add((AwesomeFragment) fragment);
    }
    requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        AwesomeFragment top = getTopFragment();
        if (top != null && top.dispatchBackPressed()) return;
        if (stack.size() > 1) {
          popFragment();
        } else {
          requireActivity().finish();
        }
      }
    });
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    FrameLayout frame = new FrameLayout(inflater.getContext());
    frame.setId(CONTAINER);
    return frame;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (getChildFragmentManager().getFragments().isEmpty() && !stack.isEmpty()) {
      getChildFragmentManager().beginTransaction().add(CONTAINER, stack.get(0)).commit();
    }
  }
}
