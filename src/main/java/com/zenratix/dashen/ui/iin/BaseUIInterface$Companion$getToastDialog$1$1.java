package com.zenratix.dashen.ui.iin;

import dssy.ToastDialog;
import dssy.ToastManager;
import dssy.jn0;
import dssy.l82;

/**
 * Lifecycle observer tied to one owner; when that owner is destroyed, it detaches itself and
 * disposes of that owner's toast dialog.
 */
public final class BaseUIInterface$Companion$getToastDialog$1$1 implements jn0 {
    public final l82 lifecycleOwner;

    public BaseUIInterface$Companion$getToastDialog$1$1(l82 lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public final void onDestroy(l82 lifecycleOwner) {
        l82 lifecycleOwner3 = this.lifecycleOwner;
        lifecycleOwner3.getLifecycle().c(this);
        // The key is the owner captured at construction, not the argument. If no dialog is
        // registered for it, nothing is disposed.
        ToastDialog remove = ToastManager.toastDialogs.remove(lifecycleOwner3);
        if (remove != null) {
            remove.dispose();
        }
    }
}
