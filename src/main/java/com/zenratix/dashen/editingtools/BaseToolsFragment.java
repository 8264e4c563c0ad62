/*
 * Base for the editing-tool screens inside the hybrid navigation host: the on-screen back button
 * and the system back key both pop this fragment and dismiss it, and the library toolbar is not
 * created.
 */
package com.zenratix.dashen.editingtools;

import android.view.View;

import com.navigation.androidx.AwesomeToolbar;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;

public class BaseToolsFragment extends HybridFragment {

    protected void goBack() {
        getNavigationFragment().popFragment();
        dismissFragment();
    }

    protected void setupGoBackBtn(View view) {
        View backBtn = view.findViewById(R.id.btn_action_back);
        // Sends the click through onBackPressed, so subclasses that override it also control the
        // on-screen button.
        backBtn.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected AwesomeToolbar onCreateAwesomeToolbar(View rootView) {
        return null;
    }
}
