/*
 * Holds the media core library version as a compile-time constant.
 */
package expo.modules.mediacore

internal object MediaCoreVersion {
  const val value = "0.2.10"
}
