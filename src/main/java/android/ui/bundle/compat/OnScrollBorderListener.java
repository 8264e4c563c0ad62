/*
 * Callback pair for horizontal scrolling, one for reaching a scroll border and one for changes in
 * scroll position and scale.
 */
package android.ui.bundle.compat;

public interface OnScrollBorderListener {

    void OnScrollBorder(float x, float absVelocityX);

    void onScrollStateChange(float scrollX, float scaleX);
}
