/*
 * Starts GridPickerActivity with the media type, selection limit and optional theme as intent
 * extras, then turns the returned intent into a list of picked content URIs. Every failure path
 * (non-OK result, no intent, missing or empty URI list) collapses to Cancelled, so callers never
 * see an empty Picked. The extra keys at the bottom are what tie createIntent and parseResult to
 * the activity's side of the exchange.
 */
package expo.modules.photospicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.photospicker.grid.GridPickerActivity
import java.io.Serializable

/**
 * 自绘网格选择器（GridPickerActivity）的 Activity Result contract：
 * 拉起选择器，选完后把返回的 content URI 列表（及可选文件名）映射为 RawPickedItem。
 */
internal class GridPickerContract :
  AppContextActivityResultContract<GridPickerInput, PickerRawResult> {
  override fun createIntent(context: Context, input: GridPickerInput): Intent =
    Intent(context, GridPickerActivity::class.java)
      .putExtra(EXTRA_MEDIA_TYPE, input.mediaType)
      .putExtra(EXTRA_SELECTION_LIMIT, input.selectionLimit)
      .putExtra(EXTRA_THEME, input.theme as Serializable?)

  override fun parseResult(input: GridPickerInput, resultCode: Int, intent: Intent?): PickerRawResult {
    // 仅 RESULT_OK 且带 intent 视为成功，其他 resultCode 一律按用户取消处理。
    if (resultCode != Activity.RESULT_OK || intent == null) {
      return PickerRawResult.Cancelled
    }
    val uriStrings = intent.getStringArrayListExtra(EXTRA_URIS)
      ?: return PickerRawResult.Cancelled
    val names = intent.getStringArrayListExtra(EXTRA_NAMES)
    // An empty URI list counts as a cancel rather than an empty pick.
    if (uriStrings.isEmpty()) return PickerRawResult.Cancelled

    val items = ArrayList<RawPickedItem>(uriStrings.size)
    uriStrings.forEachIndexed { index, uriStr ->
      val uri = Uri.parse(uriStr)
      // Names are matched by index and may be missing or shorter than the URIs, e.g. URIs [a, b]
      // with names ["x.jpg"] give (a, "x.jpg") and (b, null); empty names also become null.
      val name = names?.getOrNull(index)?.takeIf { it.isNotEmpty() }
      items.add(RawPickedItem(uri, name))
    }
    return PickerRawResult.Picked(items)
  }
}

/**
 * createIntent writes the media type, limit and theme keys; parseResult reads only EXTRA_URIS and
 * EXTRA_NAMES.
 */
internal const val EXTRA_MEDIA_TYPE: String = "pp_media_type"

// 选择器 intent extra 键名。
internal const val EXTRA_SELECTION_LIMIT: String = "pp_selection_limit"
internal const val EXTRA_URIS: String = "pp_uris"
internal const val EXTRA_NAMES: String = "pp_names"
internal const val EXTRA_THEME: String = "pp_theme"
