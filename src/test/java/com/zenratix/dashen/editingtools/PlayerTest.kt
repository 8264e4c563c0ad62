/*
 * Tests PlayerFragment playing a generated clip, first from a file path and then from a loopback
 * HTTP URL. For each source, playAndSpeedUp opens the screen, waits until the player is ready or
 * ended, picks the fourth of five speed choices, leaves the host, and returns the player's speed.
 * The clip is registered with installMediaDevice when the test instance is built, before either
 * play.
 */
package com.zenratix.dashen.editingtools

import android.view.View
import android.widget.LinearLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.zenratix.dashen.Clip
import com.zenratix.dashen.FileServer
import com.zenratix.dashen.R
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.installMediaDevice
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PlayerFragment, opened by name from JS, plays a local video and a URL; speed changes. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private val clip = Clip(64, 48, 1000, RuntimeEnvironment.getApplication().cacheDir).also { installMediaDevice(it) }
  private val video = clip.file

  /** Plays [url] until it is ready, picks 1.5X, and gives the player's speed. */
  private fun playAndSpeedUp(url: String): Float {
    val host = openScreen("PlayerFragment", mapOf("url" to url))
    val screen = host.top as PlayerFragment
    val player = screen.requireView().findViewById<PlayerView>(R.id.player).player!!
    // A short clip can reach STATE_ENDED before the poll sees READY, so either state counts.
    idleUntil { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
    val speedButton = screen.requireView().findViewById<View>(R.id.exo_player_speed)
    assertEquals(View.VISIBLE, speedButton.visibility)
    speedButton.performClick()
    val choices = screen.requireView().findViewById<LinearLayout>(R.id.player_speed_select)
    assertEquals(5, choices.childCount)
    choices.getChildAt(3).performClick() // 0.75X, 1.0X, 1.25X, 1.5X, 2.0X
    assertEquals(View.GONE, choices.visibility)
    host.onBackPressed() // the root screen's back leaves its host
    assertTrue(host.isFinishing)
    // The player is read after its host finished, and its playback parameters still carry the
    // chosen speed.
    return player.playbackParameters.speed
  }

  @Test
  fun playsALocalVideoAndALoopbackUrlAtTheChosenSpeed() {
    assertEquals(1.5f, playAndSpeedUp(video.path))
    FileServer(mapOf("/clip.mp4" to ("video/mp4" to video.readBytes()))).use { server ->
      assertEquals(1.5f, playAndSpeedUp(server.url("/clip.mp4")))
      // The server records the Range requests it answered, so a non-empty list shows the second
      // play really streamed over HTTP.
      assertTrue(server.ranges.isNotEmpty())
    }
  }
}
