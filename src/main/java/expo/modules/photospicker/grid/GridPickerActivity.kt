/*
 * Hosts a four-column picker for images or videos and returns the chosen content URIs and display
 * names to the caller. onCreate reads the media kind, selection limit and optional theme from the
 * intent, wires the grid adapter and the album dropdown, then starts loadMedia. loadMedia fills
 * allItems once, and visibleItems is derived from it for each album. Selection is kept as ids in
 * insertion order across album switches, and that order gives both the badge numbers and the
 * result order. A limit of 1 finishes on the first tap; a larger limit toggles selection and
 * returns on confirm.
 */
package expo.modules.photospicker.grid

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.PickerThemeColors
import expo.modules.photospicker.R

import kotlinx.coroutines.launch

/** Position of [id] in this set's iteration order, or -1. */
internal fun LinkedHashSet<Long>.indexOf(id: Long): Int {
  // Linear walk, so each lookup costs O(n) and runs once per bound selected cell. Example: for the
  // set {7, 3, 9}, id 9 gives 2.
  var index = 0
  for (item in this) {
    if (item == id) return index
    index++
  }
  return -1
}

/**
 * Full-screen in-app media grid:
 *
 * ```
 * [取消]  [全部视频 ▾]          ← 标题栏：点击 = 相册下拉
 * ┌──┬──┬──┬──┐
 * │  │  │  │  │   ← 4 列方格
 * ...
 * [完成]                        ← 多选时显示；单选=点任一项即返回
 * ```
 */
class GridPickerActivity : AppCompatActivity() {

    /**
     * Intent keys the launcher must use; results come back as two parallel string lists in the
     * same order.
     */
    companion object {
        const val EXTRA_MEDIA_TYPE = "pp_media_type"
        const val EXTRA_SELECTION_LIMIT = "pp_selection_limit"
        const val EXTRA_THEME = "pp_theme"
        const val RESULT_URIS = "pp_uris"
        const val RESULT_NAMES = "pp_names"
    }

    private lateinit var kind: MediaKind
    private lateinit var repository: MediaStoreRepository
    private lateinit var loader: ThumbnailLoader
    private lateinit var adapter: MediaGridAdapter
    private lateinit var albumDropdown: AlbumDropdown

    /**
     * Clamped to at least 1 in onCreate; 1 means a single tap returns at once.
     */
    private var selectionLimit = 1
    /** 全量（当前媒体类型）与当前相册过滤后的视图。 */
    private var allItems: List<MediaItem> = emptyList()
    /**
     * The subset of allItems for the chosen album; this is what the adapter shows.
     */
    private var visibleItems: List<MediaItem> = emptyList()
    /** 选择状态（跨相册保留，按选择顺序）。 */
    private val selection = LinkedHashSet<Long>()
    /**
     * Maps a selected id back to its item when confirming; rebuilt on each load.
     */
    private val itemsById = HashMap<Long, MediaItem>()
    /**
     * Set by applyTheme and read lazily by the adapter on each bind, so selected badges pick it
     * up.
     */
    internal var primaryTint: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pp_activity_grid_picker)

        // A missing type falls back to images.
        kind = MediaKind.from(intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "image")
        // A zero or negative limit becomes 1, which means single selection.
        selectionLimit = intent.getIntExtra(EXTRA_SELECTION_LIMIT, 1).coerceAtLeast(1)
        val multi = selectionLimit > 1

        // 全屏 + 与应用背景统一的系统栏
        val bgColor = ContextCompat.getColor(this, R.color.pp_background)
        window.statusBarColor = bgColor
        window.navigationBarColor = bgColor
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Turning light-bar appearance off draws light status-bar icons.
            isAppearanceLightStatusBars = false
        }

        // 弹出：向上滑入
        overridePendingTransition(R.anim.pp_slide_in_up, R.anim.pp_stay)

        // 主题色：null 字段回退到 XML 默认配色。
        (intent.getSerializableExtra(EXTRA_THEME) as? PickerThemeColors)
            ?.let { applyTheme(it) }

        // applyTheme has already run at this point. It only touches layout views and primaryTint,
        // which the adapter reads lazily, so running it before the adapter exists is fine.
        repository = MediaStoreRepository(contentResolver)
        // Built on the activity's lifecycleScope; the same loader serves both grid cells and album
        // covers.
        loader = ThumbnailLoader(contentResolver, lifecycleScope)

        // ── Grid ──────────────────────────────────────────────────────────────
        val grid = findViewById<RecyclerView>(R.id.pp_grid)
        // Square cells are a quarter of the screen width, e.g. 1080 px gives 270 px; this is also
        // the thumbnail request size.
        val cellSize = resources.displayMetrics.widthPixels / 4
        // tap：单选直接返回；多选切换。
        adapter = MediaGridAdapter(
            loader = loader,
            kind = kind,
            multiSelect = multi,
            cellSizePx = cellSize,
            primaryTint = { primaryTint },
            onTap = { item -> onCellTap(item) },
            onLongPress = { item -> onCellLongPress(item) },
            selectionIndexOf = { item ->
                val i = selection.indexOf(item.id)
                if (i >= 0) i + 1 else null
            },
        )
        // Four columns match the divisor above. The selectionIndexOf lambda turns the 0-based set
        // position into a 1-based badge, so the third pick shows 3 and an unselected item gives
        // null.
        grid.layoutManager = GridLayoutManager(this, 4)
        grid.adapter = adapter
        // With no item animator, selection payload rebinds do not cross-fade the cells.
        grid.itemAnimator = null
        grid.setBackgroundColor(bgColor)
        // 1 px on each side gives a 2 px gap between neighbouring cells.
        grid.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
            ) {
                // 方格之间留细缝
                outRect.set(1, 1, 1, 1)
            }
        })

        // ── 相册下拉（标题点击触发）───────────────────────────────────────────
        albumDropdown = AlbumDropdown(
            overlay = findViewById(R.id.pp_album_overlay),
            list = findViewById(R.id.pp_album_list),
            loader = loader,
            kind = kind,
            onSelect = ::onAlbumSelected,
            onVisibilityChange = { expanded ->
                findViewById<ImageView>(R.id.pp_album_arrow).animate()
                    .rotation(if (expanded) 180f else 0f)
                    .setDuration(180)
                    .start()
            },
        )

        // ── 按钮 ───────────────────────────────────────────────────────────────
        findViewById<TextView>(R.id.pp_cancel).setOnClickListener { cancelAndFinish() }
        // The title row opens or closes the dropdown.
        findViewById<View>(R.id.pp_album_switch).setOnClickListener { albumDropdown.toggle() }

        // The confirm bar exists only in multi mode, because single mode returns on tap.
        findViewById<FrameLayout>(R.id.pp_bottom_bar).visibility =
            if (multi) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.pp_confirm).setOnClickListener { confirm() }

        // Title of the catch-all album, also passed to buildAlbums as that album's label.
        val allTitle = getString(
            if (kind == MediaKind.VIDEO) R.string.pp_album_all_videos
            else R.string.pp_album_all_images
        )
        findViewById<TextView>(R.id.pp_album_title).text = allTitle

        loadMedia(allTitle)
    }

    // ── 数据 ──────────────────────────────────────────────────────────────────

    private fun loadMedia(allLabel: String) {
        val root = findViewById<ProgressBar>(R.id.pp_loading)
        val empty = findViewById<TextView>(R.id.pp_empty)
        // lifecycleScope runs on the main thread, so views can be updated after loadAll resumes;
        // the coroutine is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            root.visibility = View.VISIBLE
            allItems = repository.loadAll(kind)
            // Cleared before refilling so ids from an earlier load cannot resolve; selection is
            // not cleared.
            itemsById.clear()
            allItems.forEach { itemsById[it.id] = it }
            visibleItems = allItems
            adapter.submit(visibleItems)
            // Albums are always built from the full list, whichever album is showing.
            albumDropdown.submit(repository.buildAlbums(allItems, allLabel))
            root.visibility = View.GONE
            // The empty hint depends on allItems, not on the current album.
            empty.visibility = if (allItems.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onAlbumSelected(album: Album) {
        findViewById<TextView>(R.id.pp_album_title).text = album.name
        // A null bucketId is the catch-all album and restores every item; otherwise items are
        // matched by bucket id. Selection is kept, so picks made in other albums still count.
        visibleItems = album.bucketId?.let { bid ->
            allItems.filter { it.bucketId == bid }
        } ?: allItems
        adapter.submit(visibleItems)
        // Jumps to the top because the old scroll offset no longer fits the new list.
        findViewById<RecyclerView>(R.id.pp_grid).scrollToPosition(0)
    }

    // ── 选择 ──────────────────────────────────────────────────────────────────

    private fun onCellTap(item: MediaItem) {
        // Single mode never touches selection or the confirm button.
        if (selectionLimit == 1) {
            // 单选模式：点任一项立即返回
            finishWith(listOf(item))
            return
        }
        // 被改动的角标需要刷新，否则角标上显示的序号会过时
        val changed = ArrayList<Long>()
        if (item.id in selection) {
            selection.remove(item.id)
            changed.add(item.id)
            // 取消后其余角标序号都可能前移，这里简化：全部刷新一遍
            changed.addAll(selection)
        } else {
            // At the limit, e.g. 3 of 3 selected, a toast is shown and selection and badges stay
            // unchanged.
            if (selection.size >= selectionLimit) {
                Toast.makeText(
                    this, getString(R.string.pp_limit_reached, selectionLimit), Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Adding appends to the end, so only the new cell's badge changes; with 2 already
            // selected it shows 3.
            selection.add(item.id)
            changed.add(item.id)
        }
        // Only cells in the current visibleItems are rebound; selected items in other albums get
        // fresh badges the next time they are bound.
        adapter.refreshSelection(changed)
        updateConfirmButton()
    }

    private fun onCellLongPress(item: MediaItem) {
        val activity: AppCompatActivity = this
        // 长按方格：打开预览覆盖层
        PreviewOverlay.show(activity, item, kind)
    }

    private fun updateConfirmButton() {
        val btn = findViewById<TextView>(R.id.pp_confirm)
        // Disabled at zero picks; with two picks the label reads the confirm text followed by (2).
        btn.isEnabled = selection.isNotEmpty()
        btn.text = if (selection.isEmpty()) {
            getString(R.string.pp_confirm)
        } else {
            "${getString(R.string.pp_confirm)}(${selection.size})"
        }
    }

    private fun confirm() {
        // Guards against an empty result even if the disabled button is triggered; ids missing
        // from itemsById are dropped by mapNotNull.
        if (selection.isEmpty()) return
        // 多选按照 LinkedHashSet 的插入顺序 — 也就是角标顺序
        val chosen = selection.mapNotNull { itemsById[it] }
        finishWith(chosen)
    }

    private fun finishWith(items: List<MediaItem>) {
        // Two parallel lists in the same order; a missing display name becomes an empty string so
        // the indexes stay aligned.
        val data = Intent()
            .putStringArrayListExtra(RESULT_URIS, ArrayList(items.map { it.contentUri.toString() }))
            .putStringArrayListExtra(RESULT_NAMES, ArrayList(items.map { it.displayName ?: "" }))
        setResult(RESULT_OK, data)
        finish()
    }

    private fun cancelAndFinish() {
        // No data intent is set; the caller sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Overridden so every exit path, whether a tap return, confirm, cancel or back, plays the
     * slide-down animation.
     */
    override fun finish() {
        super.finish()
        // 收起：向下滑出
        overridePendingTransition(R.anim.pp_stay, R.anim.pp_slide_out_down)
    }

    // ── 主题 ──────────────────────────────────────────────────────────────────

    private fun parseThemeColor(hex: String?): Int? {
        // Null or empty keeps the colour from the XML.
        if (hex.isNullOrEmpty()) return null
        // Color.parseColor throws on bad input; runCatching turns that into null, so an invalid
        // string is ignored like a missing one.
        return runCatching { Color.parseColor(hex) }.getOrNull()
    }

    /**
     * Each colour is optional and applied on its own.
     */
    private fun applyTheme(theme: PickerThemeColors) {
        // background — 根 View 背景 + 系统栏
        parseThemeColor(theme.background)?.let { bg ->
            window.decorView.setBackgroundColor(bg)
            // Overrides the bar colours set from pp_background in onCreate.
            window.statusBarColor = bg
            window.navigationBarColor = bg
        }
        // surface — 标题栏、底部栏、相册列表背景
        parseThemeColor(theme.surface)?.let { surface ->
            findViewById<View>(R.id.pp_toolbar).setBackgroundColor(surface)
            findViewById<View>(R.id.pp_bottom_bar).setBackgroundColor(surface)
            findViewById<View>(R.id.pp_album_list).setBackgroundColor(surface)
        }
        // foreground — 取消、相册名、确认按钮文字
        parseThemeColor(theme.foreground)?.let { fg ->
            findViewById<TextView>(R.id.pp_cancel).setTextColor(fg)
            findViewById<TextView>(R.id.pp_album_title).setTextColor(fg)
            findViewById<TextView>(R.id.pp_confirm).setTextColor(fg)
        }
        // secondary — 次要元素（箭头、空提示）
        parseThemeColor(theme.secondary)?.let { sec ->
            findViewById<ImageView>(R.id.pp_album_arrow).setColorFilter(sec)
            findViewById<TextView>(R.id.pp_empty).setTextColor(sec)
        }
        // primary — 确认按钮背景 / 角标 / 加载菊花
        parseThemeColor(theme.primary)?.let { primary ->
            findViewById<ProgressBar>(R.id.pp_loading).indeterminateTintList =
                ColorStateList.valueOf(primary)
            findViewById<TextView>(R.id.pp_confirm).backgroundTintList =
                ColorStateList.valueOf(primary)
            // Stored for the adapter, which tints selected badges on each bind.
            primaryTint = primary
        }
    }

    /**
     * The super method is not called, so the default back handling never runs and every dismissal
     * goes through cancelAndFinish.
     */
    @Suppress("MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 相册下拉打开时，先收起下拉
        if (findViewById<FrameLayout>(R.id.pp_album_overlay).visibility == View.VISIBLE) {
            albumDropdown.hide()
            return
        }
        // Back with the dropdown closed cancels the picker.
        cancelAndFinish()
    }
}
