/*
 * Shows toasts and a loading dialog, keeping at most one of each alive through two static fields.
 * Every toast method cancels the previously shown toast before showing its own, so rapid messages
 * replace each other instead of queuing. The dialog methods likewise close the current dialog
 * before opening a new one, and the success and close methods act on whichever dialog was opened
 * last.
 */
package com.zenratix.dashen.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ConvertUtils;
import com.zenratix.dashen.R;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

public class ToastUtil {
    /**
     * Last toast shown by any method here, reassigned after each show so that the next call can
     * cancel it.
     */
    private static Toast GLOBAL_TOAST;
    /**
     * Last loading dialog opened; it stays null until a showLoadingDialog call, which is why the
     * success and close methods check for null.
     */
    private static LoadingDialog GLOBAL_LOADING_DIALOG;

    public static void longCenterToast(Context context, CharSequence msg) {
        if (GLOBAL_TOAST != null) {
            GLOBAL_TOAST.cancel();
        }
        // A custom TextView replaces the default layout to apply the bg_toast background and white
        // text, and centre gravity places the toast mid-screen.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(ConvertUtils.dp2px(6));
        textView.setText(msg);
        toast.setView(textView);
        toast.show();
        GLOBAL_TOAST = toast;
    }

    public static void shortCenterToast(Context context, CharSequence msg) {
        if (GLOBAL_TOAST != null) {
            GLOBAL_TOAST.cancel();
        }
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(ConvertUtils.dp2px(6));
        textView.setText(msg);
        toast.setView(textView);
        toast.show();
        GLOBAL_TOAST = toast;
    }

    public static void shortBottomToast(Context context, CharSequence msg) {
        if (GLOBAL_TOAST != null) {
            GLOBAL_TOAST.cancel();
        }
        // There is no setGravity call here, so the toast keeps the system's default position near
        // the bottom.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(ConvertUtils.dp2px(6));
        textView.setText(msg);
        toast.setView(textView);
        toast.show();
        GLOBAL_TOAST = toast;
    }

    public static void longBottomToast(Context context, CharSequence msg) {
        if (GLOBAL_TOAST != null) {
            GLOBAL_TOAST.cancel();
        }
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(ConvertUtils.dp2px(6));
        textView.setText(msg);
        toast.setView(textView);
        toast.show();
        GLOBAL_TOAST = toast;
    }

    public static void shortCommonToast(Context context, CharSequence msg) {
        if (GLOBAL_TOAST != null) {
            GLOBAL_TOAST.cancel();
        }
        // Keeps the system's default toast look and position, with none of the custom view
        // styling.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        GLOBAL_TOAST = toast;
    }

    public static void showLoadingDialog(Context context, String text) {
        if (GLOBAL_LOADING_DIALOG != null) {
            GLOBAL_LOADING_DIALOG.close();
        }
        GLOBAL_LOADING_DIALOG = new LoadingDialog(context).setLoadingText(text);
        GLOBAL_LOADING_DIALOG.show();
    }

    /**
     * Also sets the text for the success state that successLoadingDialog switches to.
     */
    public static void showLoadingDialog(Context context, String loadingText, String successText) {
        if (GLOBAL_LOADING_DIALOG != null) {
            GLOBAL_LOADING_DIALOG.close();
        }
        GLOBAL_LOADING_DIALOG = new LoadingDialog(context)
                .setLoadingText(loadingText)
                .setSuccessText(successText);
        GLOBAL_LOADING_DIALOG.show();
    }

    /**
     * Does nothing when no dialog has been shown yet; otherwise it switches the most recent dialog
     * to its success state.
     */
    public static void successLoadingDialog() {
        if (GLOBAL_LOADING_DIALOG == null) {
            return;
        }
        GLOBAL_LOADING_DIALOG.loadSuccess();
    }

    /**
     * Does nothing before any dialog is shown; otherwise it closes the most recent one.
     */
    public static void closeLoadingDialog() {
        if (GLOBAL_LOADING_DIALOG == null) {
            return;
        }
        GLOBAL_LOADING_DIALOG.close();
    }
}
