/*
 * Shows a crop rectangle over an editor area that the user can drag, or resize by one of eight
 * handles, optionally locked to an aspect ratio. onLayout records the editor size and calls
 * setMode, which centres a default rectangle. On ACTION_DOWN, onTouchEvent chooses between moving
 * and a handle. On ACTION_MOVE it either shifts dimenRect inside the padded bounds, or turns the
 * finger position into a proposed size for applyAspectRatio. That method builds the result in
 * tempRect and copies it only when it is large enough. onDraw paints the rectangle, its frame, its
 * corner marks and, during a touch, thirds guides.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dssy.DensityUtil;

public final class DimensionCropEditor extends View {
    /**
     * Serves both as the frame stroke width and as part of the corner marks' inset from the frame.
     */
    public final float cornerLength;
    /**
     * The crop rectangle in view coordinates; the move and resize code keeps it at least padding
     * away from every editor edge.
     */
    public final RectF dimenRect;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw shows the thirds guides only
     * then.
     */
    public boolean drawGuides;
    /**
     * Set in onLayout together with editorWidth; both are 0 until the first layout, so a setMode
     * call before then yields an empty rectangle at the origin.
     */
    public float editorHeight;
    public float editorWidth;
    public final Path cropPath;
    public final float guideStrokeWidth;
    // Dragged handle: 1 top-left, 2 top, 3 top-right, 4 left, 5 right, 6 bottom-left, 7 bottom, 8 bottom-right.
    public int handleMode;
    /**
     * Finger position of the previous event; moving uses the difference to the current event, so
     * the rectangle follows the finger by deltas.
     */
    public float lastX;
    public float lastY;
    /**
     * One paint serves the fill, frame, corner marks and guides; onDraw resets its style, colour
     * and width before each use.
     */
    public final Paint maskPaint;
    public final int maskColor;
    // Aspect ratio: 0 free, 1 square, 2 3:4, 3 4:3, 4 9:16, 5 16:9.
    public int mode;
    /**
     * moving and resizing never both become true: ACTION_DOWN sets at most one of them, and up or
     * cancel clears both.
     */
    public boolean moving;
    /**
     * Margin kept between the rectangle and the editor edges; also used as the stroke width of the
     * white corner marks.
     */
    public final float padding;
    public final int frameColor;
    public boolean resizing;
    /**
     * Scratch rectangle for a candidate resize, so a rejected result never touches dimenRect.
     */
    public final RectF tempRect;

    /**
     * The dp sizes are converted to pixels once here, while the corner-mark arm of 30 and the
     * offset of 5 used in onDraw are raw pixels.
     */
    public DimensionCropEditor(Context context, AttributeSet set) {
        super(context, set);
        this.maskPaint = new Paint();
        this.dimenRect = new RectF();
        this.tempRect = new RectF();
        this.cropPath = new Path();
        this.cornerLength = DensityUtil.dpToPx(3.0f);
        this.padding = DensityUtil.dpToPx(1.5f);
        this.guideStrokeWidth = DensityUtil.dpToPx(1.0f);
        // handleMode is rewritten on every resize ACTION_DOWN, so this starting value matters only
        // before the first handle drag.
        this.handleMode = 2;
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setColor(context.getColor(2131034948));
        // maskColor fills the rectangle, and frameColor strokes its frame and the guides.
        this.maskColor = context.getColor(2131034180);
        this.frameColor = context.getColor(2131034191);
    }

    // Resizes the crop rectangle from the dragged handle, keeping the aspect ratio and the editor bounds.
    public final void applyAspectRatio(float proposedWidth, float height) {
        // For 3:4, a proposed 300x500 first keeps the width 300 (the cap is 375), then the height
        // is cut to 400, giving 300x400.
        float width = proposedWidth;
        // The ratio modes only ever shrink a side, except square, which grows to the larger side:
        // a proposed 120 by 80 becomes 120 by 120.
        float limit;
        this.tempRect.set(this.dimenRect);
        switch (this.mode) {
            case 1:
                width = Math.max(width, height);
                height = width;
                break;
            case 2:
                limit = (height * 3.0f) / 4.0f;
                if (width > limit) {
                    width = limit;
                }
                limit = (4.0f * width) / 3.0f;
                if (height > limit) {
                    height = limit;
                }
                break;
            case 3:
                // For 4:3, a proposed 500 by 300 has its width cut to 400 (300 * 4 / 3); the
                // height limit is then 300, so the result is 400 by 300.
                limit = (height * 4.0f) / 3.0f;
                if (width > limit) {
                    width = limit;
                }
                limit = (3.0f * width) / 4.0f;
                if (height > limit) {
                    height = limit;
                }
                break;
            case 4:
                // For 9:16, a proposed 200 by 320 has its width cut to 180; the height limit is
                // 320, so the result is 180 by 320.
                limit = (height * 9.0f) / 16.0f;
                if (width > limit) {
                    width = limit;
                }
                limit = (16.0f * width) / 9.0f;
                if (height > limit) {
                    height = limit;
                }
                break;
            case 5:
                limit = (height * 16.0f) / 9.0f;
                if (width > limit) {
                    width = limit;
                }
                limit = (9.0f * width) / 16.0f;
                if (height > limit) {
                    height = limit;
                }
                break;
            // Free mode (0) and unknown values keep the proposed size unchanged.
            default:
                break;
        }
        switch (this.handleMode) {
            // Top-left handle: the bottom-right corner is the anchor. With padding 3, bottom 250
            // and a proposed height of 300, top would be -50 and is clamped to 3; in a ratio mode,
            // left is then rebuilt from the remaining height of 247.
            case 1:
                this.tempRect.top = this.tempRect.bottom - height;
                this.tempRect.left = this.tempRect.right - width;
                if (this.tempRect.top < this.padding) {
                    this.tempRect.top = this.padding;
                    // After clamping one side, the other is recomputed from width/height to keep the
                    // ratio. In free mode it stays as dragged.
                    if (this.mode != 0) {
                        this.tempRect.left = this.tempRect.right - ((this.tempRect.height() * width) / height);
                    }
                }
                // The left clamp runs after the top clamp, so when both trigger, the top
                // recomputed here from the clamped width is the one kept.
                if (this.tempRect.left < this.padding) {
                    this.tempRect.left = this.padding;
                    if (this.mode != 0) {
                        this.tempRect.top = this.tempRect.bottom - ((this.tempRect.width() * height) / width);
                        break;
                    }
                }
                break;
            case 2:
                // Top-edge handle: the bottom stays fixed and, in a ratio mode, the width is
                // rebuilt around the current horizontal centre.
                this.tempRect.top = this.tempRect.bottom - height;
                if (this.tempRect.top < this.padding) {
                    this.tempRect.top = this.padding;
                }
                if (this.mode != 0) {
                    // centerX is the horizontal centre. The width is laid out symmetrically around it.
                    float centerX = ((this.tempRect.right - this.tempRect.left) / 2) + this.tempRect.left;
                    this.tempRect.left = centerX - (((this.tempRect.height() * width) / height) / 2);
                    this.tempRect.right = ((this.tempRect.height() * width) / height) / 2 + centerX;
                    // If centring pushes left past the padding, right mirrors it about centerX,
                    // which keeps the centre, and top shrinks to match the narrower width.
                    if (this.tempRect.left < this.padding) {
                        this.tempRect.left = this.padding;
                        this.tempRect.right = (2 * centerX) - this.padding;
                        this.tempRect.top = this.tempRect.bottom - ((this.tempRect.width() * height) / width);
                    }
                    // The right-side clamp repeats this from the other side, mirroring left about
                    // the same centre.
                    if (this.tempRect.right > this.editorWidth - this.padding) {
                        this.tempRect.right = this.editorWidth - this.padding;
                        this.tempRect.left = (2 * centerX) - this.tempRect.right;
                        this.tempRect.top = this.tempRect.bottom - ((this.tempRect.width() * height) / width);
                        break;
                    }
                }
                break;
            case 3:
                // Top-right handle: the bottom-left corner is the anchor, and the right edge is
                // clamped against editorWidth minus padding.
                this.tempRect.top = this.tempRect.bottom - height;
                this.tempRect.right = this.tempRect.left + width;
                if (this.tempRect.top < this.padding) {
                    this.tempRect.top = this.padding;
                    if (this.mode != 0) {
                        this.tempRect.right = this.tempRect.left + ((this.tempRect.height() * width) / height);
                    }
                }
                if (this.tempRect.right > this.editorWidth - this.padding) {
                    this.tempRect.right = this.editorWidth - this.padding;
                    if (this.mode != 0) {
                        this.tempRect.top = this.tempRect.bottom - ((this.tempRect.width() * height) / width);
                        break;
                    }
                }
                break;
            case 4:
                // Left-edge handle: the right side stays fixed and, in a ratio mode, the height is
                // rebuilt around the current vertical centre, clamped at top and bottom as the
                // top-edge case clamps left and right.
                this.tempRect.left = this.tempRect.right - width;
                if (this.tempRect.left < this.padding) {
                    this.tempRect.left = this.padding;
                }
                if (this.mode != 0) {
                    float centerY = ((this.tempRect.bottom - this.tempRect.top) / 2) + this.tempRect.top;
                    this.tempRect.top = centerY - (((this.tempRect.width() * height) / width) / 2);
                    this.tempRect.bottom = ((this.tempRect.width() * height) / width) / 2 + centerY;
                    if (this.tempRect.top < this.padding) {
                        this.tempRect.top = this.padding;
                        this.tempRect.bottom = (2 * centerY) - this.padding;
                        this.tempRect.left = this.tempRect.right - ((this.tempRect.height() * width) / height);
                    }
                    if (this.tempRect.bottom > this.editorHeight - this.padding) {
                        this.tempRect.bottom = this.editorHeight - this.padding;
                        this.tempRect.top = (2 * centerY) - this.tempRect.bottom;
                        this.tempRect.left = this.tempRect.right - ((this.tempRect.height() * width) / height);
                        break;
                    }
                }
                break;
            case 5:
                // Right-edge handle: the same as the left edge, with the left side fixed and right
                // clamped against editorWidth minus padding.
                this.tempRect.right = this.tempRect.left + width;
                if (this.tempRect.right > this.editorWidth - this.padding) {
                    this.tempRect.right = this.editorWidth - this.padding;
                }
                if (this.mode != 0) {
                    float centerY = ((this.tempRect.bottom - this.tempRect.top) / 2) + this.tempRect.top;
                    this.tempRect.top = centerY - (((this.tempRect.width() * height) / width) / 2);
                    this.tempRect.bottom = ((this.tempRect.width() * height) / width) / 2 + centerY;
                    if (this.tempRect.top < this.padding) {
                        this.tempRect.top = this.padding;
                        this.tempRect.bottom = (2 * centerY) - this.padding;
                        this.tempRect.right = this.tempRect.left + ((this.tempRect.height() * width) / height);
                    }
                    if (this.tempRect.bottom > this.editorHeight - this.padding) {
                        this.tempRect.bottom = this.editorHeight - this.padding;
                        this.tempRect.top = (2 * centerY) - this.tempRect.bottom;
                        this.tempRect.right = this.tempRect.left + ((this.tempRect.height() * width) / height);
                        break;
                    }
                }
                break;
            case 6:
                // Bottom-left handle: the top-right corner is the anchor.
                this.tempRect.left = this.tempRect.right - width;
                this.tempRect.bottom = this.tempRect.top + height;
                if (this.tempRect.left < this.padding) {
                    this.tempRect.left = this.padding;
                    if (this.mode != 0) {
                        this.tempRect.bottom = this.tempRect.top + ((this.tempRect.width() * height) / width);
                    }
                }
                if (this.tempRect.bottom > this.editorHeight - this.padding) {
                    this.tempRect.bottom = this.editorHeight - this.padding;
                    if (this.mode != 0) {
                        this.tempRect.left = this.tempRect.right - ((this.tempRect.height() * width) / height);
                        break;
                    }
                }
                break;
            case 7:
                // Bottom-edge handle: the top stays fixed, and the width is recentred as for the
                // top edge.
                this.tempRect.bottom = this.tempRect.top + height;
                if (this.tempRect.bottom > this.editorHeight - this.padding) {
                    this.tempRect.bottom = this.editorHeight - this.padding;
                }
                if (this.mode != 0) {
                    float centerX = ((this.tempRect.right - this.tempRect.left) / 2) + this.tempRect.left;
                    this.tempRect.left = centerX - (((this.tempRect.height() * width) / height) / 2);
                    this.tempRect.right = ((this.tempRect.height() * width) / height) / 2 + centerX;
                    if (this.tempRect.left < this.padding) {
                        this.tempRect.left = this.padding;
                        this.tempRect.right = (2 * centerX) - this.padding;
                        this.tempRect.bottom = this.tempRect.top + ((this.tempRect.width() * height) / width);
                    }
                    if (this.tempRect.right > this.editorWidth - this.padding) {
                        this.tempRect.right = this.editorWidth - this.padding;
                        this.tempRect.left = (2 * centerX) - this.tempRect.right;
                        this.tempRect.bottom = this.tempRect.top + ((this.tempRect.width() * height) / width);
                        break;
                    }
                }
                break;
            case 8:
                // Bottom-right handle: the top-left corner is the anchor, and both far edges are
                // clamped against the editor size.
                this.tempRect.right = this.tempRect.left + width;
                this.tempRect.bottom = this.tempRect.top + height;
                if (this.tempRect.right > this.editorWidth - this.padding) {
                    this.tempRect.right = this.editorWidth - this.padding;
                    if (this.mode != 0) {
                        this.tempRect.bottom = this.tempRect.top + ((this.tempRect.width() * height) / width);
                    }
                }
                if (this.tempRect.bottom > this.editorHeight - this.padding) {
                    this.tempRect.bottom = this.editorHeight - this.padding;
                    if (this.mode != 0) {
                        this.tempRect.right = this.tempRect.left + ((this.tempRect.height() * width) / height);
                        break;
                    }
                }
                break;
        }
        // The rectangle must stay large enough to hold the corner marks on both sides.
        boolean widthFits = this.tempRect.left < this.tempRect.right && this.tempRect.width() > ((this.cornerLength + ((float) 5)) + ((float) 30)) * 2.0f;
        // Same bound for height. With cornerLength 3 px, each side must exceed (3 + 5 + 30) * 2 = 76
        // px.
        boolean heightFits = this.tempRect.top < this.tempRect.bottom && this.tempRect.height() > ((this.cornerLength + ((float) 5)) + ((float) 30)) * 2.0f;
        // With a fixed ratio, the candidate is taken whole or not at all, so one too-small axis
        // cannot distort the ratio. In free mode each axis commits alone: a 60 by 200 candidate
        // keeps the old left and right but takes the new top and bottom. A finger dragged past the
        // anchor gives left >= right or top >= bottom, which also fails the checks.
        if (this.mode != 0) {
            if (widthFits && heightFits) {
                this.dimenRect.set(this.tempRect);
            }
        } else {
            if (widthFits) {
                this.dimenRect.left = this.tempRect.left;
                this.dimenRect.right = this.tempRect.right;
            }
            if (heightFits) {
                this.dimenRect.top = this.tempRect.top;
                this.dimenRect.bottom = this.tempRect.bottom;
            }
        }
    }

    /**
     * Returns a copy grown by padding on every side, so callers cannot change the internal
     * rectangle; with padding 3, (10, 10, 110, 90) becomes (7, 7, 113, 93).
     */
    public final RectF getDimenRect() {
        RectF rectF = new RectF(this.dimenRect);
        rectF.left -= this.padding;
        rectF.top -= this.padding;
        rectF.right += this.padding;
        rectF.bottom += this.padding;
        return rectF;
    }

    /**
     * A new rectangle from the origin to the editor size recorded by onLayout; it is empty before
     * the first layout.
     */
    public final RectF getEditorRect() {
        RectF rectF = new RectF();
        rectF.right = this.editorWidth;
        rectF.bottom = this.editorHeight;
        return rectF;
    }

    /**
     * Drawing order is the fill in maskColor, then the frame stroked cornerLength wide, then the
     * white corner marks, and last the optional guides.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        this.maskPaint.setStyle(Paint.Style.FILL);
        this.maskPaint.setColor(this.maskColor);
        canvas.drawRect(this.dimenRect, this.maskPaint);
        this.maskPaint.setStyle(Paint.Style.STROKE);
        this.maskPaint.setColor(this.frameColor);
        this.maskPaint.setStrokeWidth(this.cornerLength);
        canvas.drawRect(this.dimenRect, this.maskPaint);
        this.maskPaint.setStyle(Paint.Style.STROKE);
        // -1 is the colour int for opaque white.
        this.maskPaint.setColor(-1);
        this.maskPaint.setStrokeWidth(this.padding);
        this.cropPath.reset();
        // Each corner mark is an L with two 30-pixel arms, its vertex inset cornerLength + 5 from
        // the frame corner; this path holds the top-left, bottom-left, top-right and bottom-right
        // marks in turn.
        this.cropPath.moveTo((this.dimenRect.left + this.cornerLength) + ((float) 5), (this.dimenRect.top + this.cornerLength + ((float) 5)) + ((float) 30));
        this.cropPath.lineTo(this.dimenRect.left + this.cornerLength + ((float) 5), this.dimenRect.top + this.cornerLength + ((float) 5));
        this.cropPath.lineTo((this.dimenRect.left + this.cornerLength + ((float) 5)) + ((float) 30), this.dimenRect.top + this.cornerLength + ((float) 5));
        this.cropPath.moveTo(this.dimenRect.left + this.cornerLength + ((float) 5), ((this.dimenRect.bottom - this.cornerLength) - ((float) 5)) - ((float) 30));
        this.cropPath.lineTo(this.dimenRect.left + this.cornerLength + ((float) 5), (this.dimenRect.bottom - this.cornerLength) - ((float) 5));
        this.cropPath.lineTo((this.dimenRect.left + this.cornerLength + ((float) 5)) + ((float) 30), (this.dimenRect.bottom - this.cornerLength) - ((float) 5));
        this.cropPath.moveTo(((this.dimenRect.right - this.cornerLength) - ((float) 5)) - ((float) 30), this.dimenRect.top + this.cornerLength + ((float) 5));
        this.cropPath.lineTo((this.dimenRect.right - this.cornerLength) - ((float) 5), this.dimenRect.top + this.cornerLength + ((float) 5));
        this.cropPath.lineTo((this.dimenRect.right - this.cornerLength) - ((float) 5), this.dimenRect.top + this.cornerLength + ((float) 5) + ((float) 30));
        this.cropPath.moveTo((this.dimenRect.right - this.cornerLength) - ((float) 5), ((this.dimenRect.bottom - this.cornerLength) - ((float) 5)) - ((float) 30));
        this.cropPath.lineTo((this.dimenRect.right - this.cornerLength) - ((float) 5), (this.dimenRect.bottom - this.cornerLength) - ((float) 5));
        this.cropPath.lineTo(((this.dimenRect.right - this.cornerLength) - ((float) 5)) - ((float) 30), (this.dimenRect.bottom - this.cornerLength) - ((float) 5));
        canvas.drawPath(this.cropPath, this.maskPaint);
        if (this.drawGuides) {
            this.maskPaint.setStyle(Paint.Style.STROKE);
            this.maskPaint.setColor(this.frameColor);
            this.maskPaint.setStrokeWidth(this.guideStrokeWidth);
            // The guides split the rectangle into thirds: with top 100 and height 300, the
            // horizontal lines sit at 200 and 300.
            canvas.drawLine(this.dimenRect.left, this.dimenRect.top + (this.dimenRect.height() / 3), this.dimenRect.right, this.dimenRect.top + (this.dimenRect.height() / 3), this.maskPaint);
            canvas.drawLine(this.dimenRect.left, this.dimenRect.top + ((this.dimenRect.height() * 2) / 3), this.dimenRect.right, this.dimenRect.top + ((this.dimenRect.height() * 2) / 3), this.maskPaint);
            canvas.drawLine(this.dimenRect.left + (this.dimenRect.width() / 3), this.dimenRect.top, this.dimenRect.left + (this.dimenRect.width() / 3), this.dimenRect.bottom, this.maskPaint);
            canvas.drawLine(this.dimenRect.left + ((this.dimenRect.width() * 2) / 3), this.dimenRect.top, this.dimenRect.left + ((this.dimenRect.width() * 2) / 3), this.dimenRect.bottom, this.maskPaint);
        }
    }

    /**
     * Every layout pass, even one without a size change, runs setMode again, which recentres
     * dimenRect at the default size for the current mode.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.editorWidth = right - left;
        this.editorHeight = bottom - top;
        setMode(this.mode);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        float f;
        float f2;
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            // Cancel is handled like up: the guides hide and the gesture ends.
            case MotionEvent.ACTION_CANCEL:
                this.drawGuides = false;
                this.moving = false;
                this.resizing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.moving) {
                    // The new left is the old left plus the finger's x change, clamped to the
                    // range from padding to editorWidth minus width minus padding; with an editor
                    // width of 500, a rectangle width of 200 and padding 3, that range is 3 to
                    // 297.
                    f = (x - this.lastX) + this.dimenRect.left;
                    f2 = (y - this.lastY) + this.dimenRect.top;
                    if (f < this.padding) {
                        f = this.padding;
                    } else if (f > (this.editorWidth - this.dimenRect.width()) - this.padding) {
                        f = (this.editorWidth - this.dimenRect.width()) - this.padding;
                    }
                    if (f2 < this.padding) {
                        f2 = this.padding;
                    } else if (f2 > (this.editorHeight - this.dimenRect.height()) - this.padding) {
                        f2 = (this.editorHeight - this.dimenRect.height()) - this.padding;
                    }
                    // The arguments are evaluated before set runs, so width() and height() still
                    // give the old size and the rectangle only translates.
                    this.dimenRect.set(f, f2, f + this.dimenRect.width(), f2 + this.dimenRect.height());
                }
                if (this.resizing) {
                    switch (this.handleMode) {
                        // Corner handles pass the finger's distance from the anchor corner as both
                        // proposed sides.
                        case 1:
                            applyAspectRatio(this.dimenRect.right - x, this.dimenRect.bottom - y);
                            break;
                        case 2:
                            // Edge handles pass the dragged side and scale the other by the
                            // current ratio: a 200 by 100 rectangle with the finger 150 above its
                            // bottom proposes 300 by 150. In free mode, applyAspectRatio uses only
                            // the dragged side.
                            f2 = this.dimenRect.bottom - y;
                            applyAspectRatio((this.dimenRect.width() * f2) / this.dimenRect.height(), f2);
                            break;
                        case 3:
                            applyAspectRatio(x - this.dimenRect.left, this.dimenRect.bottom - y);
                            break;
                        case 4:
                            f = this.dimenRect.right - x;
                            applyAspectRatio(f, (this.dimenRect.height() * f) / this.dimenRect.width());
                            break;
                        case 5:
                            f = x - this.dimenRect.left;
                            applyAspectRatio(f, (this.dimenRect.height() * f) / this.dimenRect.width());
                            break;
                        case 6:
                            applyAspectRatio(this.dimenRect.right - x, y - this.dimenRect.top);
                            break;
                        case 7:
                            f2 = y - this.dimenRect.top;
                            applyAspectRatio((this.dimenRect.width() * f2) / this.dimenRect.height(), f2);
                            break;
                        case 8:
                            applyAspectRatio(x - this.dimenRect.left, y - this.dimenRect.top);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                this.drawGuides = false;
                this.moving = false;
                this.resizing = false;
                break;
            case MotionEvent.ACTION_DOWN:
                this.drawGuides = true;
                // Offsets are measured from the rectangle's top-left corner. Only a touch strictly
                // inside the rectangle starts a gesture; a touch outside still shows the guides
                // but moves nothing.
                float offsetX = x - this.dimenRect.left;
                float offsetY = y - this.dimenRect.top;
                if (offsetX > 0.0f && offsetX < this.dimenRect.width() && offsetY > 0.0f && offsetY < this.dimenRect.height()) {
                    // The outer 10% band on each side grabs a handle, the inside moves the rectangle.
                    if (offsetX <= this.dimenRect.width() * 0.1f || offsetX >= this.dimenRect.width() * 0.9f || offsetY <= this.dimenRect.height() * 0.1f || offsetY >= this.dimenRect.height() * 0.9f) {
                        // Example: in a 200 by 100 rectangle, a touch at offset (190, 50) lies in
                        // the right band (190 >= 180), and since 50 lies between 10 and 90, it
                        // picks handle 5.
                        this.resizing = true;
                        if (offsetX < this.dimenRect.width() * 0.1f) {
                            this.handleMode = offsetY < this.dimenRect.height() * 0.1f ? 1 : offsetY < this.dimenRect.height() * 0.9f ? 4 : 6;
                        } else if (offsetX < this.dimenRect.width() * 0.9f) {
                            // The middle column splits by vertical half. An offsetX of exactly 10%
                            // of the width passes the band test with <= but fails the < test
                            // above, so with a width of 200, an offsetX of 20 lands here and picks
                            // handle 2 or 7.
                            this.handleMode = offsetY < ((float) (this.dimenRect.height() / 2)) ? 2 : 7;
                        } else {
                            this.handleMode = offsetY < this.dimenRect.height() * 0.1f ? 3 : offsetY < this.dimenRect.height() * 0.9f ? 5 : 8;
                        }
                    } else {
                        this.moving = true;
                    }
                }
                break;
        }
        // Stored after every event, so the next ACTION_MOVE measures from this position.
        this.lastX = x;
        this.lastY = y;
        invalidate();
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Starts from 80% of each editor side, trims to the ratio, and centres the result. For a 1000
     * by 800 editor in 16:9, 800 by 640 has its height cut to 450, giving (100, 175, 900, 625).
     * Square uses the smaller side instead and gives 640 by 640 at (180, 80).
     */
    public final void setMode(int mode) {
        float widthLimit;
        float heightLimit;
        this.mode = mode;
        float width = this.editorWidth * 0.8f;
        float height = this.editorHeight * 0.8f;
        switch (mode) {
            case 1:
                width = Math.min(width, height);
                height = width;
                break;
            case 2:
                widthLimit = (height * 3.0f) / 4.0f;
                if (width > widthLimit) {
                    width = widthLimit;
                }
                heightLimit = (4.0f * width) / 3.0f;
                if (height > heightLimit) {
                    height = heightLimit;
                }
                break;
            case 3:
                widthLimit = (height * 4.0f) / 3.0f;
                if (width > widthLimit) {
                    width = widthLimit;
                }
                heightLimit = (3.0f * width) / 4.0f;
                if (height > heightLimit) {
                    height = heightLimit;
                }
                break;
            case 4:
                widthLimit = (height * 9.0f) / 16.0f;
                if (width > widthLimit) {
                    width = widthLimit;
                }
                heightLimit = (16.0f * width) / 9.0f;
                if (height > heightLimit) {
                    height = heightLimit;
                }
                break;
            case 5:
                widthLimit = (height * 16.0f) / 9.0f;
                if (width > widthLimit) {
                    width = widthLimit;
                }
                heightLimit = (9.0f * width) / 16.0f;
                if (height > heightLimit) {
                    height = heightLimit;
                }
                break;
            // Free and unknown modes keep 80% of each editor side.
            default:
                break;
        }
        this.dimenRect.left = (this.editorWidth - width) / 2;
        this.dimenRect.top = (this.editorHeight - height) / 2;
        this.dimenRect.right = this.dimenRect.left + width;
        this.dimenRect.bottom = this.dimenRect.top + height;
        invalidate();
    }
}
