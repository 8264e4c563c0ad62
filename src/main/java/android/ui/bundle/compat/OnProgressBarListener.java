/*
 * Callback that reports a progress change as a percent together with the new progress value.
 */
package android.ui.bundle.compat;

public interface OnProgressBarListener {
    void onProgressChange(int percent, int newProgress);

}
