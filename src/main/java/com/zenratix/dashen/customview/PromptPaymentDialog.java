/*
 * Shows a message in a full-screen dialog with close and order buttons, where order opens the
 * "Member" React screen on the host's navigation stack. The two-argument constructor records the
 * host as the target fragment and the message in the arguments. onCreate reads both back from
 * there, so an instance that the fragment manager builds with the empty constructor ends up with
 * the same state. onCreateView then relies on those fields.
 */
package com.zenratix.dashen.customview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;

public class PromptPaymentDialog extends DialogFragment {
    private static final String TAG = "PromptPaymentDialog";

    private HybridFragment fragment;
    private String message;

    /**
     * For the fragment manager, which re-creates the dialog after a configuration change or a
     * process restore.
     */
    public PromptPaymentDialog() {
    }

    /**
     * Constructor for normal use; the host fragment supplies the bridge manager and the navigation
     * fragment that the order button needs.
     */
    public PromptPaymentDialog(HybridFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
        // Kept in the saved state, so that a re-created dialog gets its host and message back.
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
        // The target-fragment link is what getTargetFragment returns in onCreate; request code 0
        // is not read anywhere in this class.
        setTargetFragment(fragment, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are overwritten here from the target and the arguments, whichever
        // constructor ran; the cast requires the target to be a HybridFragment.
        fragment = (HybridFragment) getTargetFragment();
        message = requireArguments().getString("message");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Window setup runs before the layout is inflated: the title feature is dropped, the
        // transparent background removes the default dialog frame, and MATCH_PARENT stretches the
        // window over the whole screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // attachToRoot is false because the DialogFragment attaches the returned view to its
        // dialog itself.
        View contentView = inflater.inflate(R.layout.dialog_prompt_payment, container, false);
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptPaymentDialog.this.dismiss();
            }
        });

        contentView.findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The Member screen is created with an empty props bundle.
                HybridFragment vipOrder = fragment.getReactBridgeManager().createFragment("Member", bundle, null);
                fragment.getNavigationFragment().pushFragment(vipOrder);
                // The dialog is dismissed only after the new screen has been pushed.
                PromptPaymentDialog.this.dismiss();
            }
        });


        TextView messageView = contentView.findViewById(R.id.tv_message);
        messageView.setText(message);

        return contentView;
    }
}
