/*
 * Full-width dialog fragment showing a message, a rounded progress bar starting at 0, an optional
 * action button and a hidden speed and detail row. It is built with an activity and message,
 * configured through setProgressButton, then shown on that activity's fragment manager under the
 * tag "ProgressDialog". updateProgress and updateDetailProgress write into views found in
 * onCreateView, so they act only after the dialog's view exists.
 */
package com.zenratix.dashen.customview;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.zenratix.dashen.R;

public class ProgressDialog extends DialogFragment {
    private static final String TAG = "ProgressDialog";
    private String message;
    private FragmentActivity fragmentActivity;
    private RoundCornerProgressBar progressBar;
    private String progressBtnText = null;
    private View.OnClickListener progressBtnOnClickListener = null;
    private TextView tvSpeed;
    private TextView tvDetailProcess;

    private LinearLayout detailProcess;

    /**
     * Fragments recreated by the system use this constructor, which leaves the activity and
     * message null.
     */
    public ProgressDialog() {
    }

    public ProgressDialog(FragmentActivity activity, String message) {
        this.fragmentActivity = activity;
        this.message = message;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No title bar, transparent window background and full-width layout, set before the
        // content is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        View view = inflater.inflate(R.layout.progress_dialog, container, false);

        TextView messageTv = view.findViewById(R.id.message);
        messageTv.setText(message);

        progressBar = view.findViewById(R.id.progress);
        progressBar.setProgress(0.0f);

        TextView progressBtn = view.findViewById(R.id.progress_btn);
        detailProcess = view.findViewById(R.id.detail_process);
        tvSpeed = view.findViewById(R.id.tv_speed);
        tvDetailProcess = view.findViewById(R.id.tv_detail_process);
        // Button text is read only here, so it must be set before the view is created; the
        // listener is read on each click, so a later setProgressButton still changes it.
        if (!TextUtils.isEmpty(progressBtnText)) {
            progressBtn.setVisibility(View.VISIBLE);
            progressBtn.setText(progressBtnText);
            progressBtn.setOnClickListener(v -> {
                if (progressBtnOnClickListener != null) {
                    progressBtnOnClickListener.onClick(v);
                }
            });
        }
        return view;
    }

    public ProgressDialog setProgressButton(String btnText, View.OnClickListener onClickListener) {
        this.progressBtnText = btnText;
        this.progressBtnOnClickListener = onClickListener;
        return this;
    }

    public void updateProgress(float p) {
        progressBar.setProgress(p);
    }

    public void updateDetailProgress(String speed, String detailProcessStr) {
        // Both empty leaves the row as it is; if only one is empty, that text is cleared and the
        // row still becomes visible.
        if (TextUtils.isEmpty(speed) && TextUtils.isEmpty(detailProcessStr)) {
            return;
        }
        tvSpeed.setText(speed);
        tvDetailProcess.setText(detailProcessStr);
        detailProcess.setVisibility(View.VISIBLE);
    }

    public ProgressDialog show(boolean cancelable) {
        setCancelable(cancelable);
        // Requires the activity-taking constructor, since fragmentActivity supplies the fragment
        // manager.
        show(fragmentActivity.getSupportFragmentManager(), "ProgressDialog");
        return this;
    }

    public ProgressDialog show() {
        // Without an argument the dialog cannot be dismissed by back press or outside touch.
        return show(false);
    }
}
