/*
 * Builds a confirm-style dialog whose title, message, icon, close button and two buttons are
 * configured through chained setters that each return this. The setters only store fields;
 * onCreateView reads them once when the view is built, so every setter must run before show. The
 * positive button is always wired, while the negative button, title, message, icon and close
 * button are each made visible only when configured. Both buttons dismiss the dialog first and
 * then call their listener, if one was given.
 */
package com.zenratix.dashen.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ConvertUtils;
import com.zenratix.dashen.R;
import com.tencent.bugly.crashreport.BuglyLog;

public class TwoButtonDialog extends DialogFragment {

    private static final String TAG = "TwoButtonDialog";

    /**
     * Used by show to reach the fragment manager; stays unset with the no-argument constructor.
     */
    private FragmentActivity fragmentActivity;

    private String title = null;

    private String content = null;

    /**
     * Takes effect only when content is non-empty, since alignment is set inside that branch.
     */
    private boolean messageCenter = false;

    private String positiveBtnText = null;

    private String negativeBtnText = null;

    private View.OnClickListener positiveBtnOnClickListener = null;

    private View.OnClickListener negativeBtnOnClickListener = null;

    /**
     * Null means no icon; a boxed Integer lets null mean "not set".
     */
    private Integer iconResId = null;

    private boolean showCloseBtn = false;

    public TwoButtonDialog() {
    }

    public TwoButtonDialog(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_two_button, container, false);

        TextView dialogTitle = root.findViewById(R.id.dialog_title);
        TextView dialogContent = root.findViewById(R.id.dialog_content);

        TextView dialogPositiveBtn = root.findViewById(R.id.dialog_positive_btn);
        TextView dialogNegativeBtn = root.findViewById(R.id.dialog_negative_btn);

        if (iconResId != null) {
            ImageView dialogIcon = root.findViewById(R.id.dialog_icon);
            dialogIcon.setVisibility(View.VISIBLE);
            dialogIcon.setImageResource(iconResId);

            // Adds 10dp to the padding already set on the icon, e.g. a bottom padding of 8dp
            // becomes 18dp, giving space below the icon.
            dialogIcon.setPadding(dialogIcon.getPaddingLeft(), dialogIcon.getPaddingTop(), dialogIcon.getPaddingRight(), dialogIcon.getPaddingBottom() + ConvertUtils.dp2px(10));
        }

        if (showCloseBtn) {
            TextView closeBtn = root.findViewById(R.id.dialog_close);
            closeBtn.setVisibility(View.VISIBLE);
            // Closes the dialog without calling either button listener.
            closeBtn.setOnClickListener(v -> dismiss());
        }

        // Title and message are made visible only when non-empty, so null or "" leaves them as
        // inflated.
        if (!TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            dialogContent.setVisibility(View.VISIBLE);
            dialogContent.setText(content);
            if (messageCenter) {
                dialogContent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }

        // The positive button is always given text and a click handler, even when
        // setPositiveButton was never called and the text is null.
        dialogPositiveBtn.setText(positiveBtnText);
        dialogPositiveBtn.setOnClickListener( v -> {
            // Dismisses before calling the listener, so the listener runs with the dialog already
            // being removed and can open another dialog.
            dismiss();
            if (positiveBtnOnClickListener != null) {
                positiveBtnOnClickListener.onClick(v);
            }
        });


        // Without negative text the button is never made visible or wired, so a listener passed
        // with empty text is ignored.
        if (!TextUtils.isEmpty(negativeBtnText)) {
            dialogNegativeBtn.setVisibility(View.VISIBLE);
            dialogNegativeBtn.setText(negativeBtnText);
            dialogNegativeBtn.setOnClickListener(v -> {
                dismiss();
                if (negativeBtnOnClickListener != null) {
                    negativeBtnOnClickListener.onClick(v);
                }
            });
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Failures here are logged to Bugly rather than thrown, leaving default window styling.
        try {
            // 取消标题显示
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 取消原有界面背景
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            BuglyLog.e(TAG, "onViewCreated Error", e);
        }
    }

    /**
     * Shows under tag TAG; cancelable controls whether back press and outside taps close the
     * dialog.
     */
    public TwoButtonDialog show(boolean cancelable) {
        setCancelable(cancelable);
        this.show(fragmentActivity.getSupportFragmentManager(), TAG);
        return this;
    }

    /**
     * Defaults to non-cancelable, so only the buttons or the close button dismiss it.
     */
    public TwoButtonDialog show() {
        return show(false);
    }

    public TwoButtonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TwoButtonDialog setMessage(String message) {
        this.content = message;
        return this;
    }

    /**
     * One-way switch; there is no setter to turn centering back off.
     */
    public TwoButtonDialog showMessageCenter() {
        this.messageCenter = true;
        return this;
    }

    public TwoButtonDialog setIconResId(Integer iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public TwoButtonDialog showCloseBtn() {
        this.showCloseBtn = true;
        return this;
    }

    /**
     * Stores both values for onCreateView; null text gives a positive button with no label.
     */
    public TwoButtonDialog setPositiveButton(String text, View.OnClickListener onClickListener) {
        this.positiveBtnText = text;
        this.positiveBtnOnClickListener = onClickListener;
        return this;
    }

    public TwoButtonDialog setNegativeButton(String text, View.OnClickListener onClickListener) {
        this.negativeBtnText = text;
        this.negativeBtnOnClickListener = onClickListener;
        return this;
    }
}
