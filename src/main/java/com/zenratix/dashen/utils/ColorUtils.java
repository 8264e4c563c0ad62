/*
 * Builds an ARGB colour int from the RGB part of a base colour and a new alpha.
 */
package com.zenratix.dashen.utils;

public class ColorUtils {
    /**
     * 增加颜色透明度
     */
    public static int getColorWithAlpha(int alpha, int baseColor) {
        // Alpha is clamped to 0–255. For example, alpha 300 becomes 255, and base 0x80112233 then
        // gives 0xFF112233, which is stored as the negative int -15654349.
        alpha = Math.min(255, Math.max(0, alpha));
        return (alpha << 24) + (baseColor & 0xffffff);
    }
}
