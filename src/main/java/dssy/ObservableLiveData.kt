package dssy

import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArrayList

/** A value's observers, which an ObserverRemover drops when their lifecycle ends. */
class ObservableLiveData<T> {
    val observers = CopyOnWriteArrayList<Observer<in T>>()
}
