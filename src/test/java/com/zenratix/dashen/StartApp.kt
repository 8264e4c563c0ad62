package com.zenratix.dashen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): starts the app and MainActivity
 * under Robolectric and prints what started and what its screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("application: ${app.javaClass.name}")
    println("activity:    ${activity.javaClass.name}, component ${app.reactHost.startedComponents}")
    println("packages:    ${app.reactHost.packages.map { it.javaClass.simpleName }}")
    println("native modules: ${app.reactHost.nativeModules.keys}")
    println("screen:")
    printViews(activity.window.decorView.findViewById<View>(android.R.id.content)!!, "  ")
  }
}

/** Prints a view tree, one view a line (a TextView with its text). */
internal fun printViews(view: View, indent: String) {
  val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
  println("$indent${view.javaClass.simpleName}$text")
  if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
}
