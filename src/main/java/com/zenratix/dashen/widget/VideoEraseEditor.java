/*
 * Lets the user draw, select, move, resize and delete rectangles over the view's area, kept in
 * rectList in view coordinates. A touch-down first checks the selected rect's delete icon, then
 * hit-tests the rects in list order to start dragging, start an edge or corner resize (stored in
 * resizeMode), or leave nothing selected. Later moves translate the rect, resize it through
 * resizeSelection, or draw a new rect from the down point. Up or cancel reorders inverted edges
 * and ends the gesture, and every event redraws. onDraw places deleteIconRect, which the next
 * touch-down reads, and the listener hears only of rects added or deleted.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dssy.DensityUtil;
import dssy.OnRectsChangedListener;
import androidx.core.graphics.drawable.DrawableKt;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VideoEraseEditor extends View {
    /**
     * RectF entries, drawn in list order and hit-tested in the same order, so the first rect whose
     * band or interior contains the touch wins; getRectList hands out this same list.
     */
    public final ArrayList rectList;
    /**
     * Scratch rect for resizeSelection, so a candidate size can be checked per axis before it is
     * copied into the selected rect.
     */
    public final RectF tempRect;
    public final Paint paint;
    public final int handleColor;
    /**
     * Set only in onDraw for the selected rect, so a touch-down tests against where the icon was
     * last drawn.
     */
    public final RectF deleteIconRect;
    public final float handleRadius;
    /**
     * Width of the grab band on each side of an edge, three times the drawn handle radius.
     */
    public final float handleTouchRadius;
    /**
     * Refers to an element of rectList, which move and resize edit in place.
     */
    public RectF selectedRect;
    /**
     * Set in onLayout and used by resizeSelection's right and bottom clamps; dragging clamps with
     * getWidth()/getHeight() instead.
     */
    public float viewWidth;
    public float viewHeight;
    public boolean dragging;
    public boolean resizing;
    /**
     * Updated on a move only when it passes the threshold, so small moves add up until one axis
     * reaches 3 px.
     */
    public float lastTouchX;
    public float lastTouchY;
    // Grabbed handle: 1 top-left, 2 top, 3 top-right, 4 left, 5 right, 6 bottom-left, 7 bottom, 8 bottom-right, 0 none
    public int resizeMode;
    public final Bitmap deleteIcon;
    /**
     * Gap kept between a resized edge and the view border.
     */
    public final float minSize;
    /**
     * An axis is applied by resizeSelection only while its size is more than twice this.
     */
    public final float minSelectionSize;
    public OnRectsChangedListener listener;

    public VideoEraseEditor(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.rectList = new ArrayList();
        this.tempRect = new RectF();
        this.paint = new Paint();
        this.deleteIconRect = new RectF();
        this.handleRadius = DensityUtil.dpToPx(4.0f);
        this.handleTouchRadius = this.handleRadius * 3;
        this.resizeMode = 2;
        DensityUtil.dpToPx(3.0f);
        this.minSize = DensityUtil.dpToPx(1.5f);
        this.minSelectionSize = DensityUtil.dpToPx(1.0f);
        this.paint.setAntiAlias(true);
        this.handleColor = context.getColor(2131034181);
        this.paint.setStrokeWidth(DensityUtil.dpToPx(1.0f));
        // The icon is rasterised at its intrinsic size; when the drawable is null no icon is drawn
        // and deleteIconRect stays all zero, and the strict comparisons in onTouchEvent then never
        // match.
        final Drawable drawable = ContextCompat.getDrawable(context, 2131165394);
        Object bitmap;
        if (drawable != null) {
            bitmap = DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
        }
        else {
            bitmap = null;
        }
        this.deleteIcon = (Bitmap)bitmap;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // Each rect is filled with handleColor and then outlined in white (-1 is opaque white), so
        // style and colour are set again for every rect.
        for (final RectF rectF : (ArrayList<RectF>) this.rectList) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.handleColor);
            canvas.drawRect(rectF, this.paint);
            this.paint.setColor(-1);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rectF, this.paint);
            // White handles go on three corners; the top-right corner carries the delete icon
            // instead.
            if (Intrinsics.areEqual(rectF, this.selectedRect)) {
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(rectF.left, rectF.top, this.handleRadius, this.paint);
                canvas.drawCircle(rectF.left, rectF.bottom, this.handleRadius, this.paint);
                canvas.drawCircle(rectF.right, rectF.bottom, this.handleRadius, this.paint);
                final Bitmap deleteIcon = this.deleteIcon;
                if (deleteIcon != null) {
                    // The icon square is centred on the top-right corner and uses half the bitmap
                    // width on both axes, e.g. a 48 px icon spans right-24 to right+24 and top-24
                    // to top+24.
                    final int n = deleteIcon.getWidth() / 2;
                    this.deleteIconRect.left = rectF.right - n;
                    this.deleteIconRect.right = rectF.right + n;
                    this.deleteIconRect.top = rectF.top - n;
                    this.deleteIconRect.bottom = rectF.top + n;
                    canvas.drawBitmap(deleteIcon, null, this.deleteIconRect, (Paint)null);
                }
            }
        }
    }

    @Override
    public final void onLayout(final boolean b, final int n, final int n2, final int n3, final int n4) {
        super.onLayout(b, n, n2, n3, n4);
        // Size comes from the layout bounds, right minus left and bottom minus top.
        this.viewWidth = (float)(n3 - n);
        this.viewHeight = (float)(n4 - n2);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        final int actionMasked = motionEvent.getActionMasked();
        // ACTION_DOWN: remember the start point, then pick the action for this gesture.
        if (actionMasked == 0) {
            this.lastTouchX = x;
            this.lastTouchY = y;
            final RectF selectedRect = this.selectedRect;
            if (selectedRect != null) {
                // Tap on the delete icon of the selected rect removes it
                if (x > this.deleteIconRect.left && x < this.deleteIconRect.right && y > this.deleteIconRect.top && y < this.deleteIconRect.bottom) {
                    final ArrayList rectList = this.rectList;
                    rectList.remove(selectedRect);
                    this.selectedRect = null;
                    this.invalidate();
                    final OnRectsChangedListener listener = this.listener;
                    if (listener != null) {
                        listener.onRectsChanged();
                    }
                    return true;
                }
            }
            // Selection is cleared so a touch that hits no rect leaves it null, and the next move
            // then draws a new rect.
            this.selectedRect = null;
            final Iterator<RectF> iterator = this.rectList.iterator();
            while (iterator.hasNext()) {
                final RectF rect = iterator.next();
                // Offsets of the touch from the rect's top-left corner.
                final float n = x - rect.left;
                final float n2 = y - rect.top;
                final float touchRadius = this.handleTouchRadius;
                // Interior means at least touchRadius inside every edge; with a 100 px wide rect
                // and a 30 px radius, x offsets from 30 to 70 drag. A rect narrower than twice the
                // radius has no interior.
                if (n > touchRadius && n < rect.width() - touchRadius && n2 > touchRadius && n2 < rect.height() - touchRadius) {
                    this.selectedRect = rect;
                    this.dragging = true;
                    break;
                }
                final float negTouchRadius = -touchRadius;
                // Columns are the left band (-r, r), middle (r, w-r) and right band (w-r, w+r),
                // with rows split the same way; the middle row of the middle column is the
                // interior handled above. Where bands overlap on a small rect the left column is
                // tested first, and an offset exactly on a band border gets mode 0.
                if (n > negTouchRadius && n < touchRadius) {
                    this.resizeMode = (n2 > negTouchRadius && n2 < touchRadius) ? 1
                            : (n2 > touchRadius && n2 < rect.height() - touchRadius) ? 4
                            : (n2 > rect.height() - touchRadius && n2 < rect.height() + touchRadius) ? 6 : 0;
                }
                else if (n > touchRadius && n < rect.width() - touchRadius) {
                    this.resizeMode = (n2 > negTouchRadius && n2 < touchRadius) ? 2
                            : (n2 > rect.height() - touchRadius && n2 < rect.height() + touchRadius) ? 7 : 0;
                }
                else if (n > rect.width() - touchRadius && n < rect.width() + touchRadius) {
                    this.resizeMode = (n2 > negTouchRadius && n2 < touchRadius) ? 3
                            : (n2 > touchRadius && n2 < rect.height() - touchRadius) ? 5
                            : (n2 > rect.height() - touchRadius && n2 < rect.height() + touchRadius) ? 8 : 0;
                }
                else {
                    this.resizeMode = 0;
                }
                // The first rect with a handle under the touch is selected for resizing and the
                // search stops.
                if (this.resizeMode != 0) {
                    this.resizing = true;
                    this.selectedRect = rect;
                    break;
                }
            }
        }
        else if (actionMasked == 2) {
            final float n3 = x - this.lastTouchX;
            final float n4 = y - this.lastTouchY;
            if (!(Math.abs(n3) < 3.0f && Math.abs(n4) < 3.0f)) {
                if (this.dragging) {
                    final RectF selectedRect2 = this.selectedRect;
                    if (selectedRect2 != null) {
                        // The rect is shifted by the move delta, then pushed back inside the view
                        // keeping its size; e.g. view width 500, rect 100 wide at left 450, dx +20
                        // gives right 570, clamped to right 500 and left 400.
                        final float width = selectedRect2.width();
                        final float height = selectedRect2.height();
                        final float left = selectedRect2.left + n3;
                        final float right = selectedRect2.right + n3;
                        final float top = selectedRect2.top + n4;
                        final float bottom = selectedRect2.bottom + n4;
                        selectedRect2.left = left;
                        selectedRect2.right = right;
                        selectedRect2.top = top;
                        selectedRect2.bottom = bottom;
                        if (left < 0.0f) {
                            selectedRect2.left = 0.0f;
                            selectedRect2.right = 0.0f + width;
                        }
                        if (right > (float)this.getWidth()) {
                            selectedRect2.right = (float)this.getWidth();
                            selectedRect2.left = selectedRect2.right - width;
                        }
                        if (top < 0.0f) {
                            selectedRect2.top = 0.0f;
                            selectedRect2.bottom = 0.0f + height;
                        }
                        if (bottom > (float)this.getHeight()) {
                            selectedRect2.bottom = (float)this.getHeight();
                            selectedRect2.top = selectedRect2.bottom - height;
                        }
                    }
                }
                else if (this.resizing) {
                    final RectF selectedRect3 = this.selectedRect;
                    Intrinsics.checkNotNull(selectedRect3);
                    // Corner handles pass the distance from the opposite, fixed corner to the
                    // finger on both axes; edge handles derive one dimension from the finger and
                    // scale the other by the rect's aspect ratio.
                    switch (this.resizeMode) {
                        case 1: {
                            this.resizeSelection(selectedRect3.right - x, selectedRect3.bottom - y);
                            break;
                        }
                        case 2: {
                            // For edge modes resizeSelection reads only the dimension along the
                            // dragged edge, here the height from the finger to the bottom.
                            final float n5 = selectedRect3.bottom - y;
                            this.resizeSelection(selectedRect3.width() * n5 / selectedRect3.height(), n5);
                            break;
                        }
                        case 3: {
                            this.resizeSelection(x - selectedRect3.left, selectedRect3.bottom - y);
                            break;
                        }
                        case 4: {
                            final float n6 = selectedRect3.right - x;
                            this.resizeSelection(n6, selectedRect3.height() * n6 / selectedRect3.width());
                            break;
                        }
                        case 5: {
                            final float n7 = x - selectedRect3.left;
                            this.resizeSelection(n7, selectedRect3.height() * n7 / selectedRect3.width());
                            break;
                        }
                        case 6: {
                            this.resizeSelection(selectedRect3.right - x, y - selectedRect3.top);
                            break;
                        }
                        case 7: {
                            final float n8 = y - selectedRect3.top;
                            this.resizeSelection(selectedRect3.width() * n8 / selectedRect3.height(), n8);
                            break;
                        }
                        case 8: {
                            this.resizeSelection(x - selectedRect3.left, y - selectedRect3.top);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    final RectF selectedRect = this.selectedRect;
                    if (selectedRect == null) {
                        // With nothing selected, the first move past the threshold creates a rect
                        // from the down point to the finger, adds it, reports it and selects it.
                        final RectF selectedRect4 = new RectF();
                        selectedRect4.left = this.lastTouchX;
                        selectedRect4.right = x;
                        selectedRect4.top = this.lastTouchY;
                        selectedRect4.bottom = y;
                        this.rectList.add(selectedRect4);
                        final OnRectsChangedListener listener3 = this.listener;
                        if (listener3 != null) {
                            listener3.onRectsChanged();
                        }
                        this.selectedRect = selectedRect4;
                    }
                    else {
                        // Later moves drag the corner opposite the down point, which may pass left
                        // or above it; up or cancel reorders the edges.
                        selectedRect.right = x;
                        selectedRect.bottom = y;
                    }
                }
                this.lastTouchX = x;
                this.lastTouchY = y;
            }
        }
        else if (actionMasked == 1 || actionMasked == 3) {
            final RectF selectedRect5 = this.selectedRect;
            if (selectedRect5 != null) {
                if (selectedRect5.left > selectedRect5.right) {
                    final float left2 = selectedRect5.left;
                    selectedRect5.left = selectedRect5.right;
                    selectedRect5.right = left2;
                }
                if (selectedRect5.top > selectedRect5.bottom) {
                    final float top2 = selectedRect5.top;
                    selectedRect5.top = selectedRect5.bottom;
                    selectedRect5.bottom = top2;
                }
            }
            this.dragging = false;
            this.resizing = false;
        }
        // Every event redraws, and returning true keeps the view receiving the rest of the
        // gesture.
        this.invalidate();
        return true;
    }

    /**
     * Moves the edges named by resizeMode on a copy, clamps them to minSize from the view border,
     * then commits each axis only if it is still ordered and more than twice minSelectionSize;
     * e.g. with minSelectionSize of 3 px, a width of 6 px or less leaves left and right unchanged.
     */
    public final void resizeSelection(final float newWidth, final float newHeight) {
        final RectF selectedRect = this.selectedRect;
        Intrinsics.checkNotNull(selectedRect);
        this.tempRect.set(selectedRect);
        switch (this.resizeMode) {
            case 1: {
                // Top-left: both edges move toward the finger with bottom and right fixed, and
                // neither may come closer than minSize to the top or left border.
                this.tempRect.top = this.tempRect.bottom - newHeight;
                this.tempRect.left = this.tempRect.right - newWidth;
                if (this.tempRect.top < this.minSize) {
                    this.tempRect.top = this.minSize;
                }
                if (this.tempRect.left < this.minSize) {
                    this.tempRect.left = this.minSize;
                    break;
                }
                break;
            }
            case 2: {
                this.tempRect.top = this.tempRect.bottom - newHeight;
                if (this.tempRect.top < this.minSize) {
                    this.tempRect.top = this.minSize;
                    break;
                }
                break;
            }
            case 3: {
                this.tempRect.top = this.tempRect.bottom - newHeight;
                this.tempRect.right = this.tempRect.left + newWidth;
                if (this.tempRect.top < this.minSize) {
                    this.tempRect.top = this.minSize;
                }
                if (this.tempRect.right > this.viewWidth - this.minSize) {
                    this.tempRect.right = this.viewWidth - this.minSize;
                    break;
                }
                break;
            }
            case 4: {
                this.tempRect.left = this.tempRect.right - newWidth;
                if (this.tempRect.left < this.minSize) {
                    this.tempRect.left = this.minSize;
                    break;
                }
                break;
            }
            case 5: {
                this.tempRect.right = this.tempRect.left + newWidth;
                if (this.tempRect.right > this.viewWidth - this.minSize) {
                    this.tempRect.right = this.viewWidth - this.minSize;
                    break;
                }
                break;
            }
            case 6: {
                this.tempRect.left = this.tempRect.right - newWidth;
                this.tempRect.bottom = this.tempRect.top + newHeight;
                if (this.tempRect.left < this.minSize) {
                    this.tempRect.left = this.minSize;
                }
                if (this.tempRect.bottom > this.viewHeight - this.minSize) {
                    this.tempRect.bottom = this.viewHeight - this.minSize;
                    break;
                }
                break;
            }
            case 7: {
                this.tempRect.bottom = this.tempRect.top + newHeight;
                if (this.tempRect.bottom > this.viewHeight - this.minSize) {
                    this.tempRect.bottom = this.viewHeight - this.minSize;
                    break;
                }
                break;
            }
            case 8: {
                this.tempRect.right = this.tempRect.left + newWidth;
                this.tempRect.bottom = this.tempRect.top + newHeight;
                if (this.tempRect.right > this.viewWidth - this.minSize) {
                    this.tempRect.right = this.viewWidth - this.minSize;
                }
                if (this.tempRect.bottom > this.viewHeight - this.minSize) {
                    this.tempRect.bottom = this.viewHeight - this.minSize;
                    break;
                }
                break;
            }
        }
        // Apply each axis only if it stays ordered and above the minimum size
        final boolean b = this.tempRect.left < this.tempRect.right && this.tempRect.width() > this.minSelectionSize * 2;
        // A rejected axis keeps its previous edges, so pulling a handle past the opposite edge
        // stops the rect at its last valid size.
        final boolean b2 = this.tempRect.top < this.tempRect.bottom && this.tempRect.height() > this.minSelectionSize * 2;
        if (b) {
            selectedRect.left = this.tempRect.left;
            selectedRect.right = this.tempRect.right;
        }
        if (b2) {
            selectedRect.top = this.tempRect.top;
            selectedRect.bottom = this.tempRect.bottom;
        }
    }

    public final RectF getEditorRect() {
        // The whole view in its own coordinates, starting at 0,0.
        return new RectF(0.0f, 0.0f, (float)this.getWidth(), (float)this.getHeight());
    }

    public final List<RectF> getRectList() {
        // The live list is returned, so changes made by callers show at the next redraw.
        return this.rectList;
    }

    /**
     * One listener at a time; a new one replaces the old, and it is called only when a rect is
     * created or deleted.
     */
    public final void setListener(final OnRectsChangedListener listener) {
        this.listener = listener;
    }
}
