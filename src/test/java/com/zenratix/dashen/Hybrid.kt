package com.zenratix.dashen

import android.os.Looper
import androidx.fragment.app.Fragment
import com.reactnative.hybridnavigation.ReactAppCompatActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opens screen [name] with [props] as JS does, through hybrid navigation's NavigationModule: with
 * no host showing, it starts the host activity with that screen as its root.
 */
fun openScreen(name: String, props: Map<String, Any?>): ReactAppCompatActivity {
  jsCall("NavigationModule", "push", name, props).settle()
  shadowOf(Looper.getMainLooper()).idle()
  val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
  return Robolectric.buildActivity(ReactAppCompatActivity::class.java, intent).setup().get()
}

/** The screen on top of the host's stack, once the stack's transactions ran. */
val ReactAppCompatActivity.top: Fragment
  get() {
    shadowOf(Looper.getMainLooper()).idle()
    return navigationFragment!!.topFragment!!
  }

/** A one-second 64x48 test video made by Debian's ffmpeg. */
fun testVideo(file: File): File {
  file.parentFile!!.mkdirs()
  val p = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
      "-pix_fmt", "yuv420p", file.path).redirectErrorStream(true).start()
  check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
  return file
}
