/*
 * A horizontal color slider. It draws a capsule-shaped gradient track, saves a snapshot of it from
 * the drawing cache, and then draws a vertical cursor line. Touches move the cursor, clamped to
 * the track, and on release the color is read from the snapshot's pixel under the cursor and
 * reported to the listener. onSizeChanged derives all geometry and the gradient shader from the
 * view size and border width. Changing the border or colors sets needsCache so the snapshot is
 * taken again before the cursor is drawn.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义色彩提取器控件.
 * 
 */
public class HorizontalSlideColorPicker extends View {

	public int width;
	public int height;
	public RectF trackRect;
	public int colors[];
	public Path path;
	public Paint fillPaint;
	public Paint borderPaint;
	public Paint cursorPaint;
	/**
	 * Radius of the round end caps. It equals half the height minus the border width.
	 */
	public float radius;
	public int centerY;
	public Bitmap cacheBitmap;
	public float cursorX;
	public OnColorChangeListener colorChangeListener;
	/**
	 * While this is true, onDraw skips the cursor, so the snapshot holds only the track.
	 */
	public boolean needsCache = true;
	public int selectedColor;

	/**
	 * 边框颜色.
	 */
	public int borderColor;

	/**
	 * 边框宽度.
	 */
	public float borderWidth;

	/**
	 * 游标颜色.
	 */
	public int cursorColor;
	/**
	 * 游标宽度.
	 */
	public float cursorWidth;

	public HorizontalSlideColorPicker(Context context) {
		super(context);
		colors = getResources().getIntArray(R.array.default_colors);

		initialize();
	}

	public HorizontalSlideColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before initialize, because the paints copy colors and widths at that
		// point. The other constructors take the default colors and leave the widths 0.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalSlideColorPicker, 0, 0);
		try {
			borderColor = array.getColor(R.styleable.HorizontalSlideColorPicker_borderColor, Color.WHITE);
			borderWidth = array.getDimension(R.styleable.HorizontalSlideColorPicker_borderWidth, 10f);
			cursorColor = array.getColor(R.styleable.HorizontalSlideColorPicker_cursorColor, Color.WHITE);
			cursorWidth = array.getDimension(R.styleable.HorizontalSlideColorPicker_cursorWidth, 10f);
			// The colors attribute names an integer-array resource, and default_colors is used
			// when the attribute is absent.
			int resourceId = array.getResourceId(R.styleable.HorizontalSlideColorPicker_colors, R.array.default_colors);
			colors = array.getResources().getIntArray(resourceId);
		} finally {
			array.recycle();
		}

		initialize();
	}

	public HorizontalSlideColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		colors = getResources().getIntArray(R.array.default_colors);

		initialize();
	}

	/**
	 * 初始化变量.
	 */
	public final void initialize() {
		// Without this call the view could skip onDraw.
		this.setWillNotDraw(false);
		// 填充色笔
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		// 路径
		path = new Path();

		// 边框画笔
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(borderColor);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(borderWidth);
		// 游标画笔
		cursorPaint = new Paint();
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setColor(cursorColor);
		cursorPaint.setAntiAlias(true);
		cursorPaint.setStrokeWidth(cursorWidth);
		// 开启缓存
		setDrawingCacheEnabled(true);
		// 透明背景
		setBackgroundColor(Color.TRANSPARENT);
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 清除上一次的路径
		path.reset();
		// 把滑动条区域加入路径中
		path.addCircle(borderWidth + radius, centerY, radius, Path.Direction.CW);
		// The two circles and the rectangle together form the capsule. Example: height 60 and
		// border 10 give radius 20 and a track from x 30 to width − 30 and from y 10 to y 50, with
		// circles centered at x 30 and x width − 30.
		path.addRect(trackRect, Path.Direction.CW);
		path.addCircle(width - borderWidth - radius, centerY, radius, Path.Direction.CW);
		// 描绘边框
		if (borderWidth > 0)
			canvas.drawPath(path, borderPaint);
		// 描绘背景
		canvas.drawPath(path, fillPaint);

		// The snapshot is taken without the cursor, the flag is cleared, and a second pass draws
		// the cursor on top.
		if (needsCache) {
			// 获取该图像的快照
			cacheBitmap = this.getDrawingCache();
			// 清除标记
			needsCache = false;
			// 重新绘制一次
			invalidate();
		} else {
			// 画游标
			canvas.drawLine(cursorX, trackRect.top, cursorX, trackRect.bottom, cursorPaint);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
		centerY = h / 2;
		// h >> 1 is h / 2, so the caps fit inside the border vertically.
		radius = (h >> 1) - borderWidth;

		trackRect = new RectF(radius + borderWidth, borderWidth, width - radius - borderWidth, height - borderWidth);
		// 彩色
		Shader shader = new LinearGradient(trackRect.left, 0, trackRect.right, 0, colors, null, Shader.TileMode.CLAMP);
		fillPaint.setShader(shader);
		// 设置为默认值
		resetToDefault();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 移动的时候不要越界
		float rightX = Math.min(event.getX(), trackRect.right);
		// 游标位置不能在左边
		cursorX = Math.max(trackRect.left, rightX);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The pixel is read from the cursor-free snapshot at mid-height, so it shows the track
			// color under the cursor. Actions other than up only move the cursor.
			int color = cacheBitmap.getPixel((int) cursorX, height / 2);
			selectedColor = color;

			if (colorChangeListener != null) {
				colorChangeListener.onColorChange(color);
			}
		}

		invalidate();

		return true;
	}

	/**
	 * 设置为默认值.
	 */
	public void resetToDefault() {
		// This places the cursor at trackRect.left. selectedColor becomes white only when a
		// listener is set; otherwise it keeps its previous value.
		cursorX = borderWidth + radius;
		// 游标在最左端, 默认为白色
		if (colorChangeListener != null) {
			selectedColor = Color.WHITE;
			colorChangeListener.onColorChange(Color.WHITE);
		}

		invalidate();
	}

	/**
	 * 边框颜色设置.
	 */
	public void setBorderColor(int color) {
		borderColor = color;
		borderPaint.setColor(color);
		invalidate();
	}

	/**
	 * 边框宽度设置.
	 */
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
		borderPaint.setStrokeWidth(borderWidth);
		if (trackRect != null) {
			// Re-running the size logic rebuilds the radius, track and shader for the new border,
			// and it also resets the cursor.
			onSizeChanged(width, height, width, height);
		}
		needsCache = true;
		invalidate();
	}

	/**
	 * 设置颜色样式.
	 */
	public void setColors(int[] colors) {
		this.colors = colors;
		// Before the first layout trackRect is null. In that case the stored colors are picked up
		// when onSizeChanged builds the shader.
		if (trackRect != null) {
			fillPaint.setShader(new LinearGradient(trackRect.left, 0, trackRect.right, 0, colors, null, Shader.TileMode.CLAMP));
		}
		needsCache = true;
		invalidate();
	}

	/**
	 * 设置颜色改变事件监听.
	 */
	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.colorChangeListener = listener;
	}
}
