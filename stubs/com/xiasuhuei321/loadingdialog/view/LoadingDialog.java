// Stand-in for com.xiasuhuei321's LoadingDialog (not served): a dialog with a spinner and a text;
// loadSuccess shows the success text without the spinner and closes the dialog a moment later.
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog {
  private static final long SUCCESS_SHOWN_MS = 1000;
  private final Dialog dialog;
  private final ProgressBar spinner;
  private final TextView text;
  private String successText = "";

  public LoadingDialog(Context context) {
    dialog = new Dialog(context);
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    spinner = new ProgressBar(context);
    text = new TextView(context);
    content.addView(spinner);
    content.addView(text);
    dialog.setContentView(content);
    dialog.setCancelable(false);
  }

  public LoadingDialog setLoadingText(String loadingText) {
    text.setText(loadingText);
    return this;
  }

  public LoadingDialog setSuccessText(String successText) {
    this.successText = successText;
    return this;
  }

  public void show() {
    dialog.show();
  }

  public void loadSuccess() {
    spinner.setVisibility(View.GONE);
    text.setText(successText);
    text.postDelayed(this::close, SUCCESS_SHOWN_MS);
  }

  public void close() {
    if (dialog.isShowing()) dialog.dismiss();
  }

}
