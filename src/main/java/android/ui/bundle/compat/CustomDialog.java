/*
 * A dialog built on the custom_dialog layout, with a title, an optional message, a text editor and
 * two buttons separated by a divider. Every optional part starts hidden, and each setter reveals
 * the part it fills. The divider appears only once both buttons are visible, whichever setter runs
 * last. showEditor can only reveal the editor; showEditor(false) leaves its visibility unchanged.
 */
package android.ui.bundle.compat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ui.bundle.R;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CustomDialog extends Dialog {

	public TextView title;
	public TextView message;
	public Button positiveButton;
	public Button negativeButton;
	public View divider;
	public EditText editor;

	public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		initViews(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);

		initViews(context);
	}

	public CustomDialog(Context context) {
		super(context);

		initViews(context);
	}

	/**
	 * 初始化界面.
	 */
	public final void initViews(Context context) {
		// The layout must be set before the findViewById lookups. Because every constructor calls
		// this method, the view fields are ready before any setter runs.
		setContentView(R.layout.custom_dialog);

		title = (TextView) this.findViewById(R.id.title);
		editor = (EditText) this.findViewById(R.id.edit_text);
		message = (TextView) this.findViewById(R.id.message);
		positiveButton = (Button) this.findViewById(R.id.positive);
		negativeButton = (Button) this.findViewById(R.id.negative);
		divider = this.findViewById(R.id.space);
		// 设置初始化界面
		message.setVisibility(View.GONE);
		positiveButton.setVisibility(View.GONE);
		negativeButton.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
		editor.setVisibility(View.GONE);
	}

	public EditText getEditor() {
		return editor;
	}

	public void setMessage(String message) {
		this.message.setVisibility(View.VISIBLE);
		this.message.setText(message);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);

		negativeButton.setVisibility(View.VISIBLE);

		// The check happens here and in setPositiveButton, so the divider appears after the second
		// button no matter which button is set first.
		if (positiveButton.getVisibility() == View.VISIBLE)
			divider.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(String text, View.OnClickListener onClickListener) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(onClickListener);

		positiveButton.setVisibility(View.VISIBLE);

		if (negativeButton.getVisibility() == View.VISIBLE)
			divider.setVisibility(View.VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#setTitle(java.lang.CharSequence)
	 */
	@Override
	public void setTitle(CharSequence text) {
		// The layout's own TextView receives the title, and Dialog's window-title handling is not
		// called.
		title.setText(text);
	}

	/**
	 * 是否显示编辑框.
	 */
	public void showEditor(boolean show) {
		if (show)
			editor.setVisibility(View.VISIBLE);
	}
}
