package expo.modules.mediacore

// Getter for the `hasAlpha` property of a CompressionImage.
class MediaCoreModuleHasAlphaProperty : (Array<Any?>) -> Any? {
  /**
   * args[0] must be a CompressionImage; any other value throws ClassCastException.
   */
  override fun invoke(args: Array<Any?>): Any? = (args[0] as CompressionImage).hasAlpha
}
