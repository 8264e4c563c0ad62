package expo.modules.supportchatmessageselection

import android.app.AlertDialog
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SupportChatMessageSelectionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SupportChatMessageSelection")

    // Presents a picker with a list of url and resolves with a selected url string.
    // Resolves with null if the dialog is dismissed without a selection (e.g. cancel).
    // Resolves with null if the provided url list is empty, or if there is no active activity to show the dialog.
    AsyncFunction("pickLink") { urls : List<String>, title : String, cancelButton : String, promise: Promise ->
      var selectedUrl: String? = null
      val context = appContext.currentActivity
      // Dialog is only shown if there's at least one url.
      // Dialog can only be shown if the context is available and its still active.
      // (i.e. activity may be finishing or destroyed, so we shouldn't show the dialog)
      if (urls.isNotEmpty() && context != null && !context.isFinishing && !context.isDestroyed) {
        // The function runs on the main queue because the dialog must be built and shown on the UI
        // thread.
        AlertDialog.Builder(context)
          .setTitle(title)
          .setItems(urls.toTypedArray()) { _, index ->
            selectedUrl = urls[index]
          }
          .setNegativeButton(cancelButton, null)
          .setOnDismissListener {
            // Item taps only record the choice; the dialog then dismisses itself, so resolving
            // here settles the promise once for both a pick and a cancel, with null when nothing
            // was picked.
            promise.resolve(selectedUrl)
          }.show()
      } else {
        promise.resolve(null)
      }
    }.runOnQueue(Queues.MAIN)

    View(MessageSelectionHost::class) {
      // Declared as a group view so the host can hold child views.
      GroupView<MessageSelectionHost> {
      }

      Events("onReply", "onCopyLink")

      Prop("replyTitle") { view: MessageSelectionHost, title: String? -> view.replyTitle = title }

      Prop("copyLinkTitle") { view: MessageSelectionHost, title: String? -> view.copyLinkTitle = title }
    }
  }
}
