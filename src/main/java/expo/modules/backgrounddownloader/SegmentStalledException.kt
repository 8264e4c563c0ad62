/*
 * Builds its message from its arguments: label "a", bytes 512, window 3000 gives "a stalled: 512B
 * in 3000ms".
 */
package expo.modules.backgrounddownloader

class SegmentStalledException(label: String, bytes: Long, windowMs: Long) :
    Exception("$label stalled: ${bytes}B in ${windowMs}ms")
