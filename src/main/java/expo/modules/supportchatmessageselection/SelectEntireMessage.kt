/*
 * Builds the selection menu for a message. When the menu opens, it records where the framework's
 * own partial selection began, widens the selection to the full text, and adds reply and copy-link
 * items whose titles are read at that moment. Finishing the mode clears the recorded offset, so a
 * click reads it before finishing. Building an instance on API 26 or later replaces the TextView's
 * classifier with TextClassifier.NO_OP until restoreTextClassifier is called.
 */
package expo.modules.supportchatmessageselection

import android.os.Build
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.textclassifier.TextClassifier
import android.widget.TextView

/**
 * Action mode callback that selects the whole message text and adds reply and copy-link items.
 * The item callbacks run after the action mode is finished.
 */
internal class SelectEntireMessage(
    private val textView: TextView,
    private val replyTitle: () -> String?,
    private val copyLinkTitle: () -> String?,
    private val onReply: () -> Unit,
    private val onCopyLink: (Int?) -> Unit,
) : ActionMode.Callback {
    private var pressedOffset: Int? = null

    // Fixed ids for the custom menu items.
    private val replyItemId = 53249
    private val copyLinkItemId = 53250

    /**
     * This runs at construction, so the swap happens as soon as the callback is built; below API
     * 26 there is nothing to restore.
     */
    private val restoreClassifier: (() -> Unit)? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val previous = textView.textClassifier
            textView.textClassifier = TextClassifier.NO_OP
            ({ textView.textClassifier = previous })
        } else {
            null
        }

    fun restoreTextClassifier() {
        restoreClassifier?.invoke()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        replyTitle()?.let {
            menu
                .add(Menu.NONE, replyItemId, Menu.NONE, it)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        copyLinkTitle()?.let {
            menu
                .add(Menu.NONE, copyLinkItemId, Menu.NONE, it)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // When the text is not Spannable, the items are still shown, but the selection and
        // pressedOffset are left unchanged.
        val text = textView.text as? Spannable ?: return true
        val start = Selection.getSelectionStart(text)
        val end = Selection.getSelectionEnd(text)

        // Only a non-empty selection that is not already the whole text counts: in a text of
        // length 11, a selection of 6..11 gives 6, while 0..11 or an empty selection gives null.
        pressedOffset =
            if (
                start >= 0 &&
                end > start &&
                (start != 0 || end != text.length)
            ) {
                start
            } else {
                null
            }

        // Select the whole message.
        Selection.setSelection(text, 0, text.length)
        return true
    }

    /**
     * Returning false reports that the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // Unknown ids return false, so the framework handles its own items.
        val action: () -> Unit =
            when (item.itemId) {
                replyItemId -> onReply
                copyLinkItemId -> {
                    // Captured before finishing the mode, which clears pressedOffset.
                    val offset = pressedOffset
                    ({ onCopyLink(offset) })
                }
                else -> return false
            }

        mode.finish()
        action()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        pressedOffset = null
    }
}
