/*
 * Runs BackgroundDownloader through its JS-facing calls against a loopback HttpServer that serves
 * registered files. The server supports Range, HEAD, 404 and 416, and logs every request line.
 * Tests wait for onComplete, onError and onProgress events by polling, then compare the downloaded
 * files byte for byte. They also check the task directory under cacheDir/runtime/downloads/<id>,
 * where part files can be seeded before a start to test resuming. The /held path lets a test stop
 * a download halfway, through a latch that tearDown always releases.
 */
package com.zenratix.dashen

import com.sun.net.httpserver.HttpServer
import expo.modules.backgrounddownloader.DownloadCoordinator
import expo.modules.backgrounddownloader.DownloadForegroundService
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/** BackgroundDownloader, downloading from a server on loopback as JS starts it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundDownloaderTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Path to body and content type. A path that isn't here is served as 404.
   */
  private val files = mutableMapOf<String, Pair<ByteArray, String>>()
  /**
   * Thread-safe, because the server's pool threads append while the test thread reads.
   */
  private val requests = CopyOnWriteArrayList<String>()
  /**
   * Blocks the second half of /held until the test or tearDown counts it down.
   */
  private val held = CountDownLatch(1)
  private val server =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      executor = Executors.newCachedThreadPool()
      // Serves [files] with Range and HEAD; /held sends half its body, the rest once the test lets it.
      createContext("/") { ex ->
        val range = ex.requestHeaders.getFirst("Range")
        // Logged as "METHOD path?query Range", trimmed, so a plain request reads as "GET
        // /clip.bin".
        requests += "${ex.requestMethod} ${ex.requestURI.path}${ex.requestURI.rawQuery?.let { "?$it" }.orEmpty()} ${range.orEmpty()}".trim()
        val (body, type) = files[ex.requestURI.path] ?: (ByteArray(0) to "")
        // Parses "bytes=from-to". An open end such as "bytes=100000-" on a 300,000-byte body gives
        // 100000 to 299999, so 200,000 bytes are sent.
        val from = range?.substringAfter("=")?.substringBefore("-")?.toInt() ?: 0
        val to = range?.substringAfter("-")?.toIntOrNull() ?: (body.size - 1)
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        when {
          type.isEmpty() -> ex.sendResponseHeaders(404, -1)
          // A start at or past the body's end gets 416.
          from >= body.size -> ex.sendResponseHeaders(416, -1)
          ex.requestMethod == "HEAD" -> {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            ex.sendResponseHeaders(200, -1)
          }
          else -> {
            // The ranged reply above is sent as 206 with "bytes 100000-299999/300000".
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            val size = to - from + 1
            // /held sends only half its range at first: 100,000 of 200,000 bytes.
            val first = if (ex.requestURI.path == "/held") size / 2 else size
            ex.sendResponseHeaders(if (range != null) 206 else 200, size.toLong())
            ex.responseBody.write(body, from, first)
            // The flush makes the first half reach the client before the thread blocks on the
            // latch.
            if (first < size) ex.responseBody.apply { flush() }.also { held.await() }.write(body, from + first, size - first)
          }
        }
        ex.close()
      }
      start()
    }
  private val downloader = expoModule("BackgroundDownloader")

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * Random bytes, so a wrong offset or a reordered join fails the byte comparison.
   */
  private fun serve(path: String, type: String, size: Int) = Random.nextBytes(size).also { files[path] = it to type }

  /**
   * Returns once the call settles; the outcome then arrives as events.
   */
  private fun start(id: String, url: String, vararg more: Pair<String, Any?>) =
    downloader.call("start", mapOf("id" to id, "url" to url, *more)).settle()

  /** The [n]th event [name] for download [id], waiting for it. */
  private fun event(name: String, id: String, n: Int = 1): Map<String, Any?> {
    // Polls every 10 ms, about 10 s in all, and returns the nth matching event's body. Otherwise
    // it fails with every event seen.
    repeat(1000) {
      downloader.events.filter { it.name == name && it.body?.get("id") == id }.getOrNull(n - 1)?.let {
        return it.body!!
      }
      Thread.sleep(10)
    }
    throw AssertionError("no $name #$n for $id in ${downloader.events}")
  }

  private fun taskDir(id: String) = File(app.cacheDir, "runtime/downloads/$id")

  @Before
  fun setUp() {
    // One coordinator per app: each test starts its own app.
    ReflectionHelpers.setStaticField(DownloadCoordinator::class.java, "instance", null)
    // Registers the figures that StatFs reports for the cache directory during the test.
    ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 1_000_000, 1_000_000)
  }

  @After
  fun tearDown() {
    // Released first, so that no handler thread stays blocked when the server stops.
    held.countDown()
    server.stop(0)
  }

  @Test
  fun singleFileResumesFromItsPartThenHitsTheCacheUntilCleanup() {
    val body = serve("/clip.bin", "application/octet-stream", 300_000)
    // A part holding the first 100,000 bytes makes the download resume with a Range request and
    // end as 206.
    File(taskDir("f1"), "download.part").apply { parentFile!!.mkdirs() }.writeBytes(body.copyOf(100_000))

    start("f1", url("/clip.bin"))
    val done = event("onComplete", "f1")
    assertArrayEquals(body, File(done["localPath"] as String).readBytes())
    assertEquals("download.bin", File(done["localPath"] as String).name)
    assertEquals(206, done["httpStatus"])
    assertEquals("application/octet-stream", done["contentType"])
    assertEquals("bin", done["inferredExt"])
    assertTrue("GET /clip.bin bytes=100000-" in requests)
    val progress = downloader.events.last { it.name == "onProgress" && it.body!!["id"] == "f1" }.body!!
    // The last progress event reports both written and total as the full 300,000, as Longs.
    assertEquals(listOf(300_000L, 300_000L), listOf(progress["written"], progress["total"]))

    // The same id again: the cached result, with no request.
    val asked = requests.size
    // The same id again completes from the cache with status 200 and sends no request.
    start("f1", url("/clip.bin"))
    assertEquals(done["localPath"], event("onComplete", "f1", 2)["localPath"])
    assertEquals(200, event("onComplete", "f1", 2)["httpStatus"])
    assertEquals(asked, requests.size)

    // cleanup drops the cache: the next start downloads again, whole.
    downloader.call("cleanup", "f1").settle()
    assertFalse(taskDir("f1").exists())
    start("f1", url("/clip.bin"))
    assertEquals(200, event("onComplete", "f1", 3)["httpStatus"])
    assertEquals("GET /clip.bin", requests.last())
  }

  @Test
  fun videoAndAudioPairCompletesWithBothFiles() {
    val video = serve("/v/clip", "video/mp4", 50_000)
    val audio = serve("/a/clip", "audio/mp4", 20_000)
    start("pair", url("/v/clip"), "audioUrl" to url("/a/clip"))
    val done = event("onComplete", "pair")
    assertArrayEquals(video, File(done["localPath"] as String).readBytes())
    assertArrayEquals(audio, File(done["audioLocalPath"] as String).readBytes())
    assertEquals(listOf("mp4", "m4a", "video/mp4"), listOf(done["inferredExt"], done["audioInferredExt"], done["contentType"]))
    // Files are named video and audio, with extensions inferred from the content types.
    assertEquals(listOf("video.mp4", "audio.m4a"), listOf(done["localPath"], done["audioLocalPath"]).map { File(it as String).name })
  }

  @Test
  fun hlsPlaylistJoinsTheBestVariantsSegmentsAndItsStereoAudio() {
    fun text(path: String, vararg lines: String) { files[path] = lines.joinToString("\n").toByteArray() to "application/vnd.apple.mpegurl" }
    text(
      "/hls/master.m3u8", "#EXTM3U",
      "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"5.1\",DEFAULT=YES,CHANNELS=\"6\",URI=\"surround.m3u8\"",
      "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"stereo\",CHANNELS=\"2\",URI=\"stereo.m3u8\"",
      "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,AUDIO=\"aud\"", "low.m3u8",
      "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=1280x720,AUDIO=\"aud\"", "high.m3u8",
    )
    text("/hls/high.m3u8", "#EXTM3U", "#EXT-X-MAP:URI=\"init.mp4\"", "#EXTINF:2.0,", "v0.m4s", "#EXTINF:2.0,", "v1.m4s", "#EXT-X-ENDLIST")
    text("/hls/stereo.m3u8", "#EXTM3U", "#EXTINF:2.0,", "a0.m4s", "#EXTINF:2.0,", "a1.m4s", "#EXT-X-ENDLIST")
    val video = listOf("init.mp4", "v0.m4s", "v1.m4s").map { serve("/hls/$it", "video/mp4", 3_000) }
    val audio = listOf("a0.m4s", "a1.m4s").map { serve("/hls/$it", "audio/mp4", 2_000) }

    // The audioUrl is ignored for a playlist: its path isn't served, yet the download completes.
    // The master's query is kept raw, so %2B stays encoded on every segment request.
    start("hls", url("/hls/master.m3u8?token=a%2Bb"), "audioUrl" to url("/ignored"))
    val done = event("onComplete", "hls")
    // the playlist's query goes with each relative URL as it was sent
    assertTrue("GET /hls/v1.m4s?token=a%2Bb" in requests)
    // The high variant wins despite its lower bandwidth, with its EXT-X-MAP init segment placed
    // before v0 and v1. The stereo rendition wins over the default 5.1 one.
    assertArrayEquals(video.reduce(ByteArray::plus), File(done["localPath"] as String).readBytes())
    assertArrayEquals(audio.reduce(ByteArray::plus), File(done["audioLocalPath"] as String).readBytes())
    assertEquals(listOf("m4s", "m4s"), listOf(done["inferredExt"], done["audioInferredExt"]))
  }

  @Test
  fun hlsResumeAsksTheServerWhetherASegmentWithAnEstimatedSizeIsWhole() {
    files["/est/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=4000\nmedia.m3u8".toByteArray() to "application/vnd.apple.mpegurl"
    files["/est/media.m3u8"] = "#EXTM3U\n#EXTINF:2.0,\ns0.m4s\n#EXTINF:2.0,\ns1.m4s\n#EXT-X-ENDLIST".toByteArray() to "application/vnd.apple.mpegurl"
    // 4000 bit/s for 2 s: each segment is estimated at 1000 bytes. The first was cut off past that,
    // the second is whole at fewer.
    val first = serve("/est/s0.m4s", "video/mp4", 3_000)
    val second = serve("/est/s1.m4s", "video/mp4", 500)
    // Segment 0's part is 1,500 bytes, past its estimate, and is resumed at 1500. Segment 1's part
    // is 500 bytes, under the estimate, and is whole.
    File(taskDir("est"), "playlist-seg-0.part").apply { parentFile!!.mkdirs() }.writeBytes(first.copyOf(1_500))
    File(taskDir("est"), "playlist-seg-1.part").writeBytes(second)

    start("est", url("/est/master.m3u8"))
    assertArrayEquals(first + second, File(event("onComplete", "est")["localPath"] as String).readBytes())
    assertTrue("GET /est/s0.m4s bytes=1500-" in requests)
  }

  @Test
  fun missingFileGivesOnErrorWithItsCode() {
    start("gone", url("/nothing.mp4"))
    // A 404 ends in onError with ERR_GONE and the status in the message.
    assertEquals(mapOf("id" to "gone", "message" to "HTTP 404", "code" to "ERR_GONE"), event("onError", "gone"))
  }

  @Test
  fun cancelStopsTheDownloadAndItsServiceAndKeepsItsFiles() {
    serve("/held", "video/mp4", 200_000)
    start("held", url("/held"))
    // Waits up to about 10 s for the part file, so the download is surely under way, stalled at
    // half.
    repeat(1000) { if (!File(taskDir("held"), "download.part").exists()) Thread.sleep(10) }
    // Starting a download starts the foreground service.
    assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    downloader.call("cancel", "held").settle()
    assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    held.countDown()
    // Once the server is released, 300 ms passes with neither onComplete nor onError, and the part
    // file is kept.
    Thread.sleep(300)
    assertTrue(downloader.events.none { it.name == "onComplete" || it.name == "onError" })
    assertTrue(File(taskDir("held"), "download.part").exists())
  }

  @Test
  fun keepAliveHoldsTheForegroundNotificationWithItsDeepLink() {
    downloader.call("setNotificationDeepLink", "dashen://downloads")
    downloader.call("keepAlive", "k").settle()
    // The service is built and started by hand, because Robolectric only records the start.
    val service = Robolectric.buildService(DownloadForegroundService::class.java).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    // The notification text is checked, and its content intent must carry the deep link set above.
    // A wake lock is held.
    assertEquals("1 个视频下载中", shadowOf(notification).contentText)
    assertEquals("dashen://downloads", shadowOf(notification.contentIntent).savedIntent.dataString)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

    // Releasing the last keep-alive stops the service. Calling onDestroy by hand then releases the
    // wake lock.
    downloader.call("releaseKeepAlive", "k").settle()
    assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.onDestroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }
}
