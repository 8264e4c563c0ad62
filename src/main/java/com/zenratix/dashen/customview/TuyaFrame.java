package com.zenratix.dashen.customview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One layer of the image eraser: an image with a drawing layer over it. The drawing layer takes
 * strokes from the start.
 */
public class TuyaFrame extends FrameLayout {
    private final ImageView imageView;
    private final TuyaView tuyaView;

    public TuyaFrame(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tuyaView = new TuyaView(context);
        tuyaView.setDrawMode(true);
        addView(tuyaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TuyaView getTuyaView() {
        return tuyaView;
    }
}
