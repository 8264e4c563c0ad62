/*
 * On the first ON_RESUME event it sets resumed, reads "mSavedFragmentState" through ReflectUtils,
 * and rewraps any ReflectiveOperationException as a RuntimeException.
 */
package pers.pslilysm.sdk_library.base;

import dssy.ReflectUtils;
import dssy.bk4;
import dssy.h82;
import dssy.l82;
import dssy.y72;

public final class UIComponentPlugins$initUIComponent$2 implements h82 {
    /**
     * Set before the reflective read, so a later resume skips the block even when the read fails.
     */
    public volatile boolean resumed;

    public UIComponentPlugins$initUIComponent$2(bk4 host) {}

    @Override
    public final void onStateChanged(l82 source, y72 event) {
        if (event == y72.ON_RESUME) {
            if (!resumed) {
                resumed = true;
                try {
                    // Declares the checked exception for the catch below; the call may throw it reflectively
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    ReflectUtils.getFieldValue(null, "mSavedFragmentState");
                } catch (ReflectiveOperationException e) {
                    Throwable t = e;
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    // Wrapping lets onStateChanged throw without declaring checked exceptions.
                    throw new RuntimeException(t);
                }
                throw null;
            }
        } else if (event == y72.ON_DESTROY) {
            throw null;
        }
    }
}
