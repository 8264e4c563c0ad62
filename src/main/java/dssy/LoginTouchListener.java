package dssy;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.zenratix.dashen.ui.activity.LoginActivity;

/** Touch listener of LoginActivity's views; 3: the send-code button, which keeps where it was last touched. */
public final class LoginTouchListener implements View.OnTouchListener {
	private final LoginActivity activity;
	private final int selector;

	public LoginTouchListener(final LoginActivity activity, final int selector) {
		this.activity = activity;
		this.selector = selector;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (selector == 3) {
			activity.setLastTouchX(event.getRawX());
			activity.setLastTouchY(event.getRawY());
		}
		// The touch goes on to the click listener.
		return false;
	}
}
