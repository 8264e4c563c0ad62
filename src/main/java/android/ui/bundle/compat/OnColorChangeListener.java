/*
 * Callback that receives a color value as an int.
 */
package android.ui.bundle.compat;

public interface OnColorChangeListener {
    void onColorChange(int color);
}
