/*
 * Drives DownloadManagerService through the binder its onBind returns, against a FileServer on
 * loopback, and checks what the caller hears through a DownloadListener. Each test starts a
 * request and takes the listener's begin, paused, failed and completed events in order from
 * Events.next. It then checks the file on disk, the Range headers the server saw, or the
 * foreground notification. The server's chunk delay keeps transfers slow enough that a pause or a
 * stop lands mid-download.
 */
package com.zenratix.dashen

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.zenratix.dashen.bean.DownloadingSubState
import com.zenratix.dashen.downloader.DownloadListener
import com.zenratix.dashen.downloader.DownloadManagerService
import com.zenratix.dashen.downloader.DownloadRequest
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DownloadManagerService through its binder, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.buildService(DownloadManagerService::class.java).create().get()
  private val binder = service.onBind(Intent()) as DownloadManagerService.DownloadManagerBinder
  private val tmp = File(app.cacheDir, "dl")

  /** What the service tells its caller, but progress. */
  private class Events : DownloadListener {
    // Events are kept as text in arrival order, in a blocking queue because callbacks can arrive
    // on other threads while the test thread waits in next.
    private val queue = LinkedBlockingQueue<String>()
    val subStates = CopyOnWriteArraySet<DownloadingSubState>()

    override fun onBegin(request: DownloadRequest, totalBytes: Long, mimeType: String) {
      queue += "begin $totalBytes $mimeType"
    }

    override fun onProgress(r: DownloadRequest, d: Long, t: Long, p: Long, s: Long, subState: DownloadingSubState) {
      subStates += subState
    }

    override fun onFailed(request: DownloadRequest, failedMsg: String) {
      queue += "failed $failedMsg"
    }

    override fun onCompleted(request: DownloadRequest) {
      queue += "completed"
    }

    override fun onPause(request: DownloadRequest) {
      queue += "paused"
    }

    fun next(): String {
      // Waits at most 600 × 50 ms = 30 s, idling the main looper between polls so that callbacks
      // the service posted there get to run.
      repeat(600) {
        queue.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        shadowOf(Looper.getMainLooper()).idle()
      }
      error("no event in 30 s")
    }
  }

  private fun notificationText() =
    shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

  @Test
  fun rangedDownloadInBlocksPausesResumesAndCompletes() {
    // That is 10,489,856 bytes, a multiple of 4, so each of the four blocks is exactly 2,622,464
    // bytes, and seed 1 fixes the body. At 16 KB per 10 ms a block takes about 1.6 s, so the pause
    // after 500 ms lands mid-download.
    val body = Random(1).nextBytes(10 * 1024 * 1024 + 4096)
    FileServer(mapOf("/big.bin" to ("application/octet-stream" to body)), chunkDelayMs = 10).use { server ->
      val dest = File(app.cacheDir, "big.bin")
      val events = Events()
      binder.startDownload(DownloadRequest("big", server.url("/big.bin"), dest.path, tmp), events)
      binder.sendNotification(1)
      assertEquals("1个任务正在下载", notificationText())
      assertEquals("begin ${body.size} application/octet-stream", events.next())
      Thread.sleep(500)
      binder.pauseTask("big")
      assertEquals("paused", events.next())
      val block = body.size / 4
      val blocks = (0 until 4).map { "bytes=${it * block}-${it * block + block - 1}" }
      // One request comes before the blocks, and its header is not checked; then there is one
      // request per block.
      assertEquals(5, server.ranges.size)
      assertEquals(blocks.toSet(), server.ranges.drop(1).toSet())

      // a resume starts a new task over the blocks' saved offsets: each goes on from the byte it had
      // reached. Each block's pause message may tell of the pause again.
      binder.resumeTask("big")
      val after = generateSequence { events.next() }.filter { it != "paused" }.iterator()
      assertEquals("begin ${body.size} application/octet-stream", after.next())
      assertEquals("completed", after.next())
      assertArrayEquals(body, dest.readBytes())
      // The resumed task's first request has no Range, and each later one resumes a block where it
      // stopped. For example, block 1 paused 300,000 bytes in asks for bytes=2922464-5244927: its
      // start is off a block boundary and its end falls just before one.
      assertEquals(null, server.ranges[5])
      for (range in server.ranges.drop(6)) {
        val (from, to) = range!!.removePrefix("bytes=").split("-").map { it.toInt() }
        assertTrue(range, from % block != 0 && (to + 1) % block == 0)
      }
      binder.sendNotification(0)
      assertTrue(shadowOf(service).isForegroundStopped)
      // the paused task and the completed one have both ended their message threads
      idleUntil { Thread.getAllStackTraces().keys.none { it.javaClass.name.endsWith("DownloadTask\$HandleMsg") } }
    }
  }

  @Test
  fun stopCancelsADownload() {
    FileServer(mapOf("/f.bin" to ("application/octet-stream" to ByteArray(11 * 1024 * 1024))), chunkDelayMs = 10).use {
      val dest = File(app.cacheDir, "f.bin")
      val events = Events()
      binder.startDownload(DownloadRequest("f", it.url("/f.bin"), dest.path, tmp), events)
      events.next()
      Thread.sleep(200)
      // After 200 ms at 16 KB per 10 ms, only about 320 KB of the 11 MiB has been sent, so the
      // stop interrupts the transfer.
      binder.stopTask("f")
      assertEquals("failed 用户取消下载", events.next())
      // A stop leaves neither the destination nor the partial file kept under tmp in the request
      // id's folder.
      assertFalse(dest.exists() || File(tmp, "f/download.tmp").exists())
    }
  }

  @Test
  fun audioAndVideoAreDownloadedAndMergedByFfmpeg() {
    fun make(name: String, vararg args: String) =
      File(app.cacheDir, name).also {
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-f", "lavfi", *args, it.path)).redirectErrorStream(true).start()
        // Drains ffmpeg's output so that it cannot block on a full pipe before waitFor.
        p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
      }
    val video = make("v.mp4", "-i", "testsrc=duration=1:size=64x64:rate=10", "-c:v", "mpeg4")
    val audio = make("a.m4a", "-i", "sine=duration=1", "-c:a", "aac")
    val files = mapOf("/v.mp4" to ("video/mp4" to video.readBytes()), "/a.m4a" to ("audio/mp4" to audio.readBytes()))
    FileServer(files).use { server ->
      val dest = File(app.cacheDir, "merged.mp4")
      val events = Events()
      binder.startDownload(DownloadRequest("pair", server.url("/v.mp4"), dest.path, server.url("/a.m4a"), "mp4", tmp), events)
      // The audio part begins first, then the video, and both begin events report video/mp4.
      assertEquals("begin ${audio.length()} video/mp4", events.next())
      assertEquals("begin ${video.length()} video/mp4", events.next())
      assertEquals("completed", events.next())
      assertTrue(DownloadingSubState.WAITING_FOR_TRANSCODING in events.subStates)

      // ffprobe prints one codec_type line per stream, so the set holds both types only when the
      // merge kept a stream of each.
      val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", dest.path).start()
      assertEquals(setOf("video", "audio"), probe.inputStream.bufferedReader().readLines().toSet())
    }
  }
}
