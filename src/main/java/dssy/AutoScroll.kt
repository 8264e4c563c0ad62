package dssy

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.delay

/** Scrolls a row of comments on by one item every two seconds, back to the first after the last, for as long as the caller's scope lives. */
suspend fun RecyclerView.autoScroll() {
    var position = 0
    while (true) {
        delay(2000)
        val count = adapter?.itemCount ?: 0
        if (count > 1) {
            position = (position + 1) % count
            smoothScrollToPosition(position)
        }
    }
}
