package expo.modules.photospicker.grid

/** Position of [id] in this set's iteration order, or -1. */
internal fun LinkedHashSet<Long>.indexOf(id: Long): Int {
  // Walks the set in order, O(n) per call, because a LinkedHashSet has no positional index.
  var index = 0
  for (item in this) {
    if (item == id) return index
    index++
  }
  return -1
}
