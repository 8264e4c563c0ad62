/*
 * Holds the arguments of a download start call, mapped field by field from JavaScript; only id and
 * url are non-null, and both default to empty strings.
 */
package expo.modules.backgrounddownloader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * download 函数入参 record。
 */
class DownloadStartArgs : Record {
  @Field var id: String = ""
  @Field var url: String = ""
  @Field var headers: Map<String, String>? = null
  @Field var proxyUrl: String? = null
  @Field var timeoutMs: Int? = null
  @Field var apiExt: String? = null
  /** 音频 URL(可选)。 */
  @Field var audioUrl: String? = null
  @Field var audioProxyUrl: String? = null
  @Field var audioApiExt: String? = null
}
