/*
 * Finished strokes live in paths and are drawn in order, with the stroke in progress on top;
 * backPath and recoveryPath move the last stroke between paths and deletedPaths like two stacks.
 * Touches are taken only while drawMode is on. Colour and size are read when a stroke starts and
 * the mode when it ends, so a change reaches only later strokes.
 */
package com.zenratix.dashen.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing layer (涂鸦). Each finger stroke becomes a path with its own paint. In paint mode (0) a
 * stroke is drawn as a line of the paint size; in circle mode (1) the stroke is closed on release
 * and its inside filled. Undone paths wait in a redo list until a new stroke clears it.
 */
public class TuyaView extends View {

    public interface OnLineChangeListener {
        void onDrawLine(int pathSum);

        void onDeleteLine(int pathSum);
    }

    /**
     * Strokes in draw order; the last one is the next to be undone.
     */
    private final List<DrawPath> paths = new ArrayList<>();
    /**
     * Undone strokes; the last one undone is the first redone.
     */
    private final List<DrawPath> deletedPaths = new ArrayList<>();
    /**
     * The stroke under the finger, null between strokes; it joins paths only on release.
     */
    private DrawPath current;
    /**
     * Off by default, and then every touch is refused and passes to the views below.
     */
    private boolean drawMode;
    private int paintMode;
    /**
     * Stroke width in pixels for the next stroke.
     */
    private int paintSize = 12;
    private int paintColor = Color.RED;
    private OnLineChangeListener onLineChangeListener;

    public TuyaView(Context context) {
        super(context);
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawMode(boolean drawMode) {
        this.drawMode = drawMode;
    }

    public void setNewPaintColor(int color) {
        paintColor = color;
    }

    public void setPaintSize(int size) {
        paintSize = size;
    }

    public void setPaintMode(int mode, int size) {
        paintMode = mode;
        paintSize = size;
    }

    public void setOnLineChangeListener(OnLineChangeListener listener) {
        onLineChangeListener = listener;
    }

    public int getPathSum() {
        return paths.size();
    }

    public int getDeletedPathSum() {
        return deletedPaths.size();
    }

    /** Undoes the last stroke. */
    public void backPath() {
        if (paths.isEmpty()) {
            return;
        }
        deletedPaths.add(paths.remove(paths.size() - 1));
        invalidate();
        if (onLineChangeListener != null) {
            // Gets the count left: with three strokes, one undo reports 2.
            onLineChangeListener.onDeleteLine(paths.size());
        }
    }

    /** Redoes the last undone stroke. */
    public void recoveryPath() {
        if (deletedPaths.isEmpty()) {
            return;
        }
        // Unlike backPath, this calls no listener.
        paths.add(deletedPaths.remove(deletedPaths.size() - 1));
        invalidate();
    }

    public void clearPath() {
        paths.clear();
        deletedPaths.clear();
        invalidate();
    }

    /**
     * Finishing a stroke leaves deletedPaths as it is, so emptying the redo list is left to this
     * call.
     */
    public void clearDeletedPath() {
        deletedPaths.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawPath p : paths) {
            canvas.drawPath(p.path, p.paint);
        }
        if (current != null) {
            canvas.drawPath(current.path, current.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke gets its own Paint, so later colour or size changes don't restyle
                // strokes already drawn.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(paintSize);
                paint.setColor(paintColor);
                current = new DrawPath(new Path(), paint);
                current.path.moveTo(x, y);
                // a dot for a tap
                current.path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // The release point is added before closing, so circle mode joins it straight
                    // back to the first point.
                    current.path.lineTo(x, y);
                    if (paintMode == 1) {
                        current.path.close();
                        current.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                    paths.add(current);
                    current = null;
                    if (onLineChangeListener != null) {
                        onLineChangeListener.onDrawLine(paths.size());
                    }
                }
                break;
            // Cancel, and action values not matched above, drop the stroke in progress without
            // saving it.
            default:
                current = null;
                break;
        }
        invalidate();
        // True on the down keeps the rest of the gesture coming to this view.
        return true;
    }

    private static final class DrawPath {
        final Path path;
        final Paint paint;

        DrawPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }
}
