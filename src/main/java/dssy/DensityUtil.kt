@file:JvmName("DensityUtil")
@file:JvmMultifileClass

package dssy

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat

/** The screen draws under a transparent status bar (its toolbar takes [applyStatusBarPadding]). */
fun Window.setFullScreen() {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
}

fun Float.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** Moves a toolbar's content below the status bar. */
fun View.applyStatusBarPadding() {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusBar = if (id != 0) resources.getDimensionPixelSize(id) else 0
    setPadding(paddingLeft, paddingTop + statusBar, paddingRight, paddingBottom)
}

/** A toolbar's back icon: goes back as the back key does. */
fun View.setBackClick() {
    setOnClickListener {
        var context: Context? = it.context
        while (context is ContextWrapper && context !is ComponentActivity) context = context.baseContext
        (context as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
    }
}
