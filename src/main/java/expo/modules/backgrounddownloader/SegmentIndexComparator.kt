/*
 * Compares segments by index only, ascending.
 */
package expo.modules.backgrounddownloader

import kotlin.comparisons.compareValues

/** Orders segments by their index. */
private class SegmentIndexComparator : Comparator<SegmentState> {
  /**
   * Segments sharing an index compare as equal.
   */
  override fun compare(o1: SegmentState, o2: SegmentState): Int = compareValues(o1.index, o2.index)
}
