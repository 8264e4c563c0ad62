/*
 * Removes an observer from the `observers` collection of an ObservableLiveData when the watched
 * lifecycle is destroyed, then unregisters itself from that lifecycle.
 */
package com.zenratix.dashen.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import dssy.ObservableLiveData

class ObserverRemover(
    private val owner: ObservableLiveData<*>,
    private val observer: Observer<*>
) : DefaultLifecycleObserver {
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        owner.observers.remove(observer)

        lifecycleOwner.lifecycle.removeObserver(this)
    }
}
