package expo.modules.mediacore

/**
 * What the module's image-conversion functions reach: CompressionImage's conversion decode,
 * preview and encode.
 */
internal object ImageConversionBridge {
  fun inspect(source: String, previewPath: String): Map<String, Any> =
    CompressionImage.inspectConversion(source, previewPath)

  fun convert(source: String, target: String, format: String) =
    CompressionImage.convert(source, target, format)
}
