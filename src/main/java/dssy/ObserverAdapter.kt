package dssy

import androidx.lifecycle.Observer

/** Observes a LiveData with a function. */
class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(t: T) {
        function(t)
    }
}
