/*
 * A horizontal scroller that takes every touch for itself, except touches in a top band of
 * interceptHeight pixels while the clipping view is visible; those reach the children. Down, move
 * and up events are forwarded to an optional scroll-state listener after normal scrolling has
 * handled them. The clipping view and band height are resolved in onFinishInflate, so before
 * inflation finishes every touch is intercepted.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

	public int interceptHeight;// 拦截点击高度
	public View clippingView;
	public OnScrollStateChangeListener scrollStateListener;

	public CustomHorizontalScrollView(Context context) {
		// Both shorter constructors chain to the three-argument one.
		this(context, null);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// 找到裁剪控件
		clippingView = this.findViewById(R.id.clipping_view);
		// 拦截事件的高度
		interceptHeight = (int) (getResources().getDimension(R.dimen.dp3) * 8);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 裁剪控件可见时, 其上方区域的事件不拦截, 交给子控件处理
		if (clippingView == null || clippingView.getVisibility() != View.VISIBLE || ev.getY() >= interceptHeight) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Scrolling is handled by the superclass first. The return value is true for down, move
		// and up, and false for other actions such as cancel.
		super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (scrollStateListener != null)
				scrollStateListener.OnScrollStateChange(this, ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (scrollStateListener != null)
				scrollStateListener.OnScrollStateChange(this, ev);
			return true;
		}

		return false;
	}

	/**
	 * 滚动状态监听事件设置.
	 */
	public void setOnScrollStateChangeListener(OnScrollStateChangeListener l) {
		this.scrollStateListener = l;
	}
}
