package expo.modules.backgrounddownloader

import java.net.URL

/** Fetch + parse a playlist via [M3U8Parser]. */
internal suspend fun fetchPlaylist(
  c: DownloadCoordinator,
  playlistUrl: URL,
  headers: Map<String, String>,
): M3U8Parser.FetchResult = M3U8Parser.fetchAndParse(playlistUrl, headers, c.httpClient)
