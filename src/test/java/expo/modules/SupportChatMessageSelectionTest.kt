/*
 * Exercises the SupportChatMessageSelection module under Robolectric. pickLink shows a list
 * dialog, and the promise settles from the chosen item, the cancel button or an empty list.
 * MessageSelectionHost gives a selectable TextView inside it a selection menu, whose Reply and
 * Copy link items come back as view events.
 */
package expo.modules

import android.content.DialogInterface
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.widget.TextView
import com.zenratix.dashen.MainActivity
import com.zenratix.dashen.expoModule
import com.zenratix.dashen.settle
import expo.modules.supportchatmessageselection.MessageSelectionHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** SupportChatMessageSelection, as JS calls and renders it. */
@RunWith(RobolectricTestRunner::class)
class SupportChatMessageSelectionTest {
  @Test
  fun picksALinkOrNone() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = expoModule("SupportChatMessageSelection")
    val urls = listOf("https://a.example.com", "https://b.example.com")

    val picked = module.call("pickLink", urls, "Open link", "Cancel")
    // Runs the main looper so the dialog is shown before it is looked up.
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    shadowOf(dialog).clickOnItem(1)
    assertEquals("https://b.example.com", picked.settle())

    val cancelled = module.call("pickLink", urls, "Open link", "Cancel")
    shadowOf(Looper.getMainLooper()).idle()
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    assertEquals(null, cancelled.settle())
    // An empty list settles to null as well, with no item to pick.
    assertEquals(null, module.call("pickLink", emptyList<String>(), "Open link", "Cancel").settle())
  }

  @Test
  fun hostViewSendsReplyAndCopyLink() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val module = expoModule("SupportChatMessageSelection")
    val host = module.createView(MessageSelectionHost::class.java, mapOf("replyTitle" to "Reply", "copyLinkTitle" to "Copy link"))
    val message = TextView(activity).apply {
      setTextIsSelectable(true)
      text = "see https://example.com now"
    }
    host.addView(message)
    activity.setContentView(host)
    val callback = message.customSelectionActionModeCallback

    fun choose(title: String) {
      // the user long-presses "https" and the selection menu opens over the whole message
      Selection.setSelection(message.text as Spannable, 4, 9)
      val mode = message.startActionMode(callback, ActionMode.TYPE_FLOATING)!!
      // Starting the menu widens the 4..9 selection to the whole 27-character message.
      assertEquals(0 to message.text.length, message.selectionStart to message.selectionEnd)
      val item = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == title }
      callback.onActionItemClicked(mode, item)
    }
    choose("Copy link")
    choose("Reply")
    // Copy link reports pressedOffset 4, the start of the selection before it was widened, and
    // Reply reports an empty body. The events come in the order the items were chosen.
    assertEquals(
      listOf("onCopyLink" to mapOf("pressedOffset" to 4), "onReply" to emptyMap<String, Any>()),
      module.viewEvents.map { it.name to it.body })
  }
}
