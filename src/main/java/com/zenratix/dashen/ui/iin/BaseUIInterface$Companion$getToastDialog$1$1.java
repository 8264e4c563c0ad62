/*
 * Ties a toast dialog's lifetime to one lifecycle owner: when that owner is destroyed, the
 * observer unregisters itself and disposes the dialog mapped to that owner.
 */
package com.zenratix.dashen.ui.iin;

import dssy.ToastDialog;
import dssy.ToastManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BaseUIInterface$Companion$getToastDialog$1$1 implements DefaultLifecycleObserver {
    public final LifecycleOwner lifecycleOwner;

    public BaseUIInterface$Companion$getToastDialog$1$1(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        LifecycleOwner lifecycleOwner3 = this.lifecycleOwner;
        lifecycleOwner3.getLifecycle().removeObserver(this);
        // The owner stored by the constructor, not the callback argument, is the map key; when no
        // dialog is mapped, nothing is disposed.
        ToastDialog remove = ToastManager.toastDialogs.remove(lifecycleOwner3);
        if (remove != null) {
            remove.dispose();
        }
    }
}
