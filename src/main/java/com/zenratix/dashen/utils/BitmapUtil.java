package com.zenratix.dashen.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtil {

    /**
     * Turns a drawing layer into an inpaint mask of the same size: every painted (not fully
     * transparent) pixel becomes white, every other pixel black. The input is left as it is.
     */
    public static Bitmap convertBitmp(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.alpha(pixels[i]) == 0 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
