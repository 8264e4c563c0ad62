/*
 * Single removal callback, with no arguments, for a touch view.
 */
package android.ui.bundle.compat;

/**
 * 外部接口
 */
public interface SingleTouchView$Listener {
    void onRemove();
}
