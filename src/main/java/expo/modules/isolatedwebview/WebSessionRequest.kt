package expo.modules.isolatedwebview

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Public request model received from JavaScript for one isolated WebView session.
 */
internal class WebSessionRequest : Record {
  @Field
  val url: String = ""

  @Field
  val allowedHosts: List<String> = emptyList()

  @Field
  val script: String = ""

  /**
   * Stays 8000 when JavaScript leaves the field out.
   */
  @Field
  val timeoutMs: Int = 8000
}
