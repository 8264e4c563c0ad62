/*
 * Draws a three-quarter ring and spins the whole view through its rotation property, one turn per
 * second, at constant speed and without end. The animator is set up here but not started; whoever
 * holds the view starts and cancels it.
 */
package dssy;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A turning arc shown while a list loads; [animator] turns it. */
public final class LoadingAnimView extends View {
	public final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LoadingAnimView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		animator.setDuration(1000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		paint.setStyle(Paint.Style.STROKE);
		// A stroke of 4 dp, which is 12 px at density 3.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(0xFFFFB300);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float inset = paint.getStrokeWidth();
		// Inset by the full stroke width so the stroke is never clipped at the view's edges. The
		// arc spans 0 to 270 degrees, and the 90-degree gap is what makes the turning visible.
		canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, paint);
	}
}
