/*
 * Shows a message with a progress bar in a dialog, plus an optional action button and a
 * speed/detail row. The constructor stores the activity and message, setProgressButton must run
 * before show since onCreateView reads its fields once, and updateProgress and
 * updateDetailProgress only work after onCreateView has bound the views they write to.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.zenratix.dashen.R;
import com.tencent.bugly.crashreport.BuglyLog;

public class ProgressDialog extends DialogFragment {

    private static final String TAG = "ProgressDialog";

    /**
     * Supplies the fragment manager for show; the no-argument constructor leaves it unset.
     */
    private FragmentActivity fragmentActivity;

    private String message;

    private RoundCornerProgressBar progressBar;

    private String progressBtnText = null;

    private View.OnClickListener progressBtnOnClickListener = null;

    private TextView tvSpeed;

    private TextView tvDetailProcess;

    private LinearLayout detailProcess;

    public ProgressDialog() {
    }

    public ProgressDialog(FragmentActivity fragmentActivity, String message) {
        this.fragmentActivity = fragmentActivity;
        this.message = message;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds every view reference here, so the update methods depend on this having run.
        View root = inflater.inflate(R.layout.progress_dialog, container, false);

        TextView tvMessage = root.findViewById(R.id.message);
        tvMessage.setText(message);

        progressBar = root.findViewById(R.id.progress);
        progressBar.setProgress(0f);

        TextView progressBtn = root.findViewById(R.id.progress_btn);
        detailProcess = root.findViewById(R.id.detail_process);
        tvSpeed = root.findViewById(R.id.tv_speed);
        tvDetailProcess = root.findViewById(R.id.tv_detail_process);

        // The button is made visible only when text was set beforehand; the click handler reads
        // the listener when clicked, so a null listener just does nothing.
        if (!TextUtils.isEmpty(progressBtnText)) {
            progressBtn.setVisibility(View.VISIBLE);
            progressBtn.setText(progressBtnText);
            progressBtn.setOnClickListener( v -> {
                if (progressBtnOnClickListener != null) {
                    progressBtnOnClickListener.onClick(v);
                }
            });
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Window setup failures are logged to Bugly instead of being thrown, so the dialog still
        // shows with default window styling.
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
     * Returns this for chaining, and only takes effect if called before the view is created.
     */
    public ProgressDialog setProgressButton(String text, View.OnClickListener onClickListener) {
        this.progressBtnText = text;
        this.progressBtnOnClickListener = onClickListener;
        return this;
    }

    /**
     * Relies on progressBar from onCreateView, so call it only after the dialog is shown and its
     * view exists.
     */
    public void updateProgress(float progress) {
        progressBar.setProgress(progress);
    }

    public void updateDetailProgress(String speed, String process) {
        // Shows the row if either string is non-empty, e.g. speed "1MB/s" with empty process still
        // shows it, with a blank process label; the row is never hidden again afterwards.
        if (!TextUtils.isEmpty(speed) || !TextUtils.isEmpty(process)) {
            tvSpeed.setText(speed);
            tvDetailProcess.setText(process);
            detailProcess.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the dialog under the tag TAG via the activity from the two-argument constructor.
     */
    public ProgressDialog show(boolean cancelable) {
        setCancelable(cancelable);
        this.show(fragmentActivity.getSupportFragmentManager(), TAG);
        return this;
    }

    /**
     * Defaults to non-cancelable, so back press and outside taps do not close it.
     */
    public ProgressDialog show() {
        return show(false);
    }
}
