package expo.modules.backgrounddownloader

import android.util.Log
import java.io.IOException
import java.net.URI
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Minimal m3u8 parser.
 *
 * Modes:
 *  - **Media playlist** → list of segments + optional init segment URL.
 *  - **Master playlist** → pick the highest-resolution variant (then highest bandwidth),
 *    recurse into its media playlist and pick an audio rendition.
 *
 * Encrypted or invalid playlists return [ParseResult.Unsupported] so the caller can
 * surface a useful error instead of silently producing a broken file.
 */
object M3U8Parser {
  private const val TAG = "M3U8Parser"

  /** Heuristic check on the (lower-cased) URL path; unparsable URLs are not playlists. */
  fun isHlsPlaylist(urlString: String): Boolean {
    val path = try {
      URI(urlString).path.orEmpty()
    } catch (e: Throwable) {
      return false
    }
    val p = path.lowercase()
    return p.endsWith(".m3u8") || p.endsWith(".m3u")
  }

  /**
   * Fetch [url] (and any audio playlist referenced by the master) and return the chosen
   * video segments + audio segments. Audio is returned as a separate list.
   */
  fun fetchAndParse(
    url: URL,
    headers: Map<String, String>?,
    httpClient: OkHttpClient,
    inheritedBandwidth: Int = 0,
  ): FetchResult {
    val req = Request.Builder().url(url).apply {
      headers?.forEach { (k, v) -> header(k, v) }
    }.build()
    val text = httpClient.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IOException("Playlist HTTP ${resp.code}")
      resp.body?.string() ?: throw IOException("Empty playlist body")
    }
    return when (val parsed = parse(text, url)) {
      is ParseResult.Master -> {
        val chosen = parsed.variants.maxWithOrNull(
          compareBy({ (it.width ?: 0) * (it.height ?: 0) }, { it.bandwidth })
        ) ?: throw IOException("Master playlist has no variants")
        val audioGroup = chosen.audioGroupId
        val audioRenditions = if (audioGroup == null) emptyList() else parsed.audioRenditions[audioGroup] ?: emptyList()
        val audioUrl = pickBestAudio(audioRenditions)
        val videoResult = fetchAndParse(chosen.playlistUrl, headers, httpClient, chosen.bandwidth)
        if (audioUrl == null) {
          videoResult
        } else {
          // Don't let an audio fetch hiccup sink a video-only download.
          val audioResult = try {
            fetchAndParse(audioUrl, headers, httpClient, 0)
          } catch (e: IOException) {
            Log.w(TAG, "audio playlist fetch failed, falling back to video-only: ${e.message}")
            return videoResult
          }
          FetchResult(
            segments = videoResult.segments,
            bandwidth = videoResult.bandwidth,
            initSegmentUrl = videoResult.initSegmentUrl,
            audioSegments = audioResult.segments,
            audioInitSegmentUrl = audioResult.initSegmentUrl,
          )
        }
      }
      is ParseResult.Media -> FetchResult(parsed.segments, inheritedBandwidth, parsed.initSegmentUrl, null, null)
      is ParseResult.Unsupported -> throw IOException(parsed.reason)
    }
  }

  data class FetchResult(
    val segments: List<MediaSegment>,
    val bandwidth: Int,
    val initSegmentUrl: URL?,
    val audioSegments: List<MediaSegment>?,
    val audioInitSegmentUrl: URL?,
  )

  /** Parsed result for a single playlist (either media or master). */
  sealed class ParseResult {
    data class Media(val segments: List<MediaSegment>, val initSegmentUrl: URL?) : ParseResult()
    data class Master(
      val variants: List<VariantStream>,
      val audioRenditions: Map<String, List<AudioRendition>>,
    ) : ParseResult()
    data class Unsupported(val reason: String) : ParseResult()
  }

  data class MediaSegment(val url: URL, val durationSec: Double)

  data class VariantStream(
    val playlistUrl: URL,
    val bandwidth: Int,
    val width: Int?,
    val height: Int?,
    val audioGroupId: String?,
  )

  /**
   * An audio rendition from a master playlist. `isDefault` and `channels` drive the
   * audio selection in [pickBestAudio].
   */
  data class AudioRendition(
    val playlistUrl: URL,
    val isDefault: Boolean,
    val channels: Int?,
  )

  fun parse(text: String, baseUrl: URL): ParseResult {
    val lines = text.split("\n", "\r\n", "\r")
    if (lines.firstOrNull()?.trim()?.startsWith("#EXTM3U") != true) {
      return ParseResult.Unsupported("Not a valid m3u8 (missing #EXTM3U)")
    }
    return when {
      text.contains("#EXT-X-KEY") -> ParseResult.Unsupported("Encrypted HLS segments not supported")
      text.contains("#EXT-X-STREAM-INF") -> parseMaster(lines, baseUrl)
      else -> parseMedia(lines, baseUrl)
    }
  }

  private fun parseMaster(lines: List<String>, baseUrl: URL): ParseResult {
    val variants = ArrayList<VariantStream>()
    val audioByGroup = LinkedHashMap<String, MutableList<AudioRendition>>()
    var pending: Quadruple<Int, Int?, Int?, String?>? = null
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty()) continue
      when {
        line.startsWith("#EXT-X-STREAM-INF:") -> {
          pending = parseStreamInf(line)
        }
        line.startsWith("#EXT-X-MEDIA:") -> parseAudioMedia(line, baseUrl)?.let { (group, rendition) ->
          // Group under the `GROUP-ID` so the variant's `AUDIO=<group-id>` lookup can find it.
          audioByGroup.getOrPut(group) { mutableListOf() }.add(rendition)
        }
        !line.startsWith("#") && pending != null -> {
          val (bw, w, h, audioGroup) = pending!!
          val url = resolveUrl(baseUrl, line) ?: continue
          variants.add(VariantStream(url, bw, w, h, audioGroup))
          pending = null
        }
      }
    }
    return ParseResult.Master(variants, audioByGroup)
  }

  private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

  private fun parseStreamInf(line: String): Quadruple<Int, Int?, Int?, String?> {
    var bw = 0
    var w: Int? = null
    var h: Int? = null
    var audio: String? = null
    for (kv in splitAttrs(line.substringAfter(":", ""))) {
      val eq = kv.indexOf('=')
      if (eq < 0) continue
      val key = kv.substring(0, eq).uppercase()
      val value = kv.substring(eq + 1)
      when (key) {
        "BANDWIDTH" -> bw = value.toIntOrNull() ?: 0
        "RESOLUTION" -> {
          val parts = value.split("x")
          if (parts.size == 2) {
            w = parts[0].toIntOrNull()
            h = parts[1].toIntOrNull()
          }
        }
        "AUDIO" -> audio = value
      }
    }
    return Quadruple(bw, w, h, audio)
  }

  // Reads the TYPE, GROUP-ID, URI, CHANNELS and DEFAULT attributes of an audio rendition line.
  private fun parseAudioMedia(line: String, baseUrl: URL): Pair<String, AudioRendition>? {
    var type: String? = null
    var groupId: String? = null
    var uri: String? = null
    var channels: Int? = null
    var isDefault = false
    for (kv in splitAttrs(line.substringAfter(":", ""))) {
      val eq = kv.indexOf('=')
      if (eq < 0) continue
      val key = kv.substring(0, eq).uppercase()
      val value = kv.substring(eq + 1)
      when (key) {
        "TYPE" -> type = value.uppercase()
        "GROUP-ID" -> groupId = value
        "URI" -> uri = value.removeSurrounding("\"")
        // CHANNELS is often "2/JOC" or "6"; only the leading int matters here.
        "CHANNELS" -> channels = value.removeSurrounding("\"").substringBefore("/").trim().toIntOrNull()
        "DEFAULT" -> isDefault = value.uppercase() == "YES"
      }
    }
    if (type != "AUDIO" || groupId == null || uri == null) return null
    val url = resolveUrl(baseUrl, uri) ?: return null
    return groupId to AudioRendition(url, isDefault, channels)
  }

  /**
   * If any DEFAULT=YES rendition has exactly 2 channels, use it; else if any rendition
   * has ≤2 channels (unknown counts as more), use the first such; otherwise use the
   * first default; otherwise the first rendition.
   */
  private fun pickBestAudio(renditions: List<AudioRendition>): URL? {
    val defaultStereo = renditions.firstOrNull { it.isDefault && it.channels == 2 }
    if (defaultStereo != null) return defaultStereo.playlistUrl
    val anyLe2 = renditions.firstOrNull { (it.channels ?: Int.MAX_VALUE) <= 2 }
    if (anyLe2 != null) return anyLe2.playlistUrl
    val firstDefault = renditions.firstOrNull { it.isDefault }
    if (firstDefault != null) return firstDefault.playlistUrl
    return renditions.firstOrNull()?.playlistUrl
  }

  private fun splitAttrs(s: String): List<String> {
    // Commas inside quoted strings shouldn't split.
    val out = ArrayList<String>()
    val sb = StringBuilder()
    var inQuote = false
    for (c in s) {
      if (c == '"') inQuote = !inQuote
      if (c == ',' && !inQuote) {
        out.add(sb.toString().trim())
        sb.clear()
      } else {
        sb.append(c)
      }
    }
    if (sb.isNotEmpty()) out.add(sb.toString().trim())
    return out
  }

  private fun parseMedia(lines: List<String>, baseUrl: URL): ParseResult {
    val segments = ArrayList<MediaSegment>()
    var pendingDuration = 0.0
    var pendingMapUrl: URL? = null
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty()) continue
      when {
        line.startsWith("#EXTINF:") -> {
          // "#EXTINF:<duration>,<title>"  → take the numeric portion.
          val durStr = line.substring("#EXTINF:".length).substringBefore(",").trim()
          pendingDuration = durStr.toDoubleOrNull() ?: 0.0
        }
        line.startsWith("#EXT-X-MAP:") -> {
          // Init segment; keep the previous one if this URI can't be resolved.
          val uriVal = parseMapUri(line)
          if (uriVal != null) resolveUrl(baseUrl, uriVal)?.let { pendingMapUrl = it }
        }
        line.startsWith("#") -> {
          // Ignore other tags.
        }
        else -> {
          val url = resolveUrl(baseUrl, line) ?: continue
          segments.add(MediaSegment(url, pendingDuration))
          pendingDuration = 0.0
        }
      }
    }
    return ParseResult.Media(segments, pendingMapUrl)
  }

  private fun parseMapUri(line: String): String? {
    val idx = line.indexOf("URI=\"")
    if (idx < 0) return null
    val start = idx + 5
    val end = line.indexOf('"', start)
    if (end < 0) return null
    return line.substring(start, end)
  }

  private fun resolveUrl(baseUrl: URL, raw: String): URL? {
    return try {
      val base = URI(baseUrl.toString())
      val resolved = base.resolve(raw)
      // If the resolved URI has no query, carry over the base URL's query as it is sent, so that
      // its percent escapes are not quoted a second time.
      if (resolved.query == null && baseUrl.query != null) {
        URL(resolved.toString().substringBefore('#') + "?" + baseUrl.query + (resolved.rawFragment?.let { "#$it" } ?: ""))
      } else {
        resolved.toURL()
      }
    } catch (e: Throwable) {
      null
    }
  }
}
