/*
 * Wires up the resource extract screen. The listeners send the source text to the view model's
 * extract, and the result handler splits the returned media by type across the first three pages
 * of a ViewPager2, with the text on the fourth. The tab and page callbacks keep the highlighted
 * tab on the current page. Each result page is a fragment that keeps its entries and redraws its
 * rows whenever show is called or its view is created, so results can arrive before the page
 * exists. Media rows start a download, and the text row copies to the clipboard.
 */
package dssy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.zenratix.dashen.R
import com.zenratix.dashen.entity.ResourceExtractResult
import com.zenratix.dashen.ui.activity.ResourceExtractActivity
import com.zenratix.dashen.ui.activity.VipActivity

/** Waits for a link to extract. */
interface ExtractCallback

/** Shows a result: each page gets its kind of media, the text page the text; an illegal link is refused. */
class ResourceExtractResultHandler(private val activity: ResourceExtractActivity) : (ResourceExtractResult) -> Unit {
    override fun invoke(result: ResourceExtractResult) {
        val binding = activity.binding
        if (result.illegal) {
            activity.showToast(activity.getString(R.string.re_illegal_link))
            return
        }
        // A null media list counts as empty, which leaves the three media pages empty and lands on
        // the text page.
        val medias = result.medias.orEmpty()
        activity.videoResultFragment.show(medias.filter { it.media_type == "video" })
        activity.imageResultFragment.show(medias.filter { it.media_type == "image" })
        activity.audioResultFragment.show(medias.filter { it.media_type == "audio" })
        activity.textResultFragment.show(result.text.orEmpty())
        binding.layoutError.visibility = View.GONE
        binding.layoutTabs.visibility = View.VISIBLE
        binding.viewPager.visibility = View.VISIBLE
        activity.tabViews.forEach { it.visibility = View.VISIBLE }
        // Picks the first page in video, image, audio order that has media. For example, only
        // images gives 1, and nothing gives -1, which goes to the text page at 3. This order must
        // match the pager's page order.
        val first = listOf("video", "image", "audio").indexOfFirst { type -> medias.any { it.media_type == type } }
        binding.viewPager.setCurrentItem(if (first < 0) 3 else first, false)
        // Highlights the tab of the page now shown straight away, not left only to
        // ResultPageChangeCallback.
        activity.tabViews.forEachIndexed { i, tab -> tab.isSelected = i == binding.viewPager.currentItem }
    }
}

/** 0 paste the clipboard, 1 close the keyboard, 2 clear the text, 3 extract. */
class ResourceExtractClickListener(private val activity: ResourceExtractActivity, private val selector: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val source = activity.binding.edtSource
        when (selector) {
            // Only the first clip item is pasted. A clipboard with no text leaves the field as it
            // is.
            0 -> activity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.let { source.setText(it) }
            // Hides the keyboard using the text field's window token.
            1 -> activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(source.windowToken, 0)
            2 -> source.setText("")
            // Sends the text exactly as typed. SourceTextWatcher keeps this button disabled while
            // the text is blank.
            3 -> activity.resourceExtractViewModel.extract(activity, source.text.toString())
        }
    }
}

/** Extracts the link offered from the clipboard. */
class ClipboardExtractListener(private val activity: ResourceExtractActivity, private val shareText: String) : DialogCallback {
    override fun onConfirm() {
        // Fills the field first, so the text being extracted stays on screen.
        activity.binding.edtSource.setText(shareText)
        activity.resourceExtractViewModel.extract(activity, shareText)
    }
}

/** The server refused (403): VIP opens it. */
class AccessDeniedListener(private val activity: ResourceExtractActivity) : DialogCallback {
    override fun onConfirm() {
        activity.startActivity(Intent(activity, VipActivity::class.java))
    }
}

/**
 * A tab tap only moves the pager; the highlight follows through ResultPageChangeCallback.
 */
class ResultTabClickListener(private val activity: ResourceExtractActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.binding.viewPager.currentItem = index
    }
}

/**
 * Highlights only the tab whose index equals the selected page, so tab order must match page
 * order.
 */
class ResultPageChangeCallback(private val activity: ResourceExtractActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.tabViews.forEachIndexed { i, tab -> tab.isSelected = i == position }
    }
}

/** Extract and clear are offered once there is text. */
class SourceTextWatcher(private val activity: ResourceExtractActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Extract needs some non-whitespace text, while clear needs any text at all. For example,
        // a single space enables clear but not extract.
        activity.binding.btnExtract.isEnabled = s.isNotBlank()
        activity.binding.btnClear.isEnabled = s.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}

/**
 * Gives the pager a fixed list of fragment instances, so each position always gets the same
 * instance back.
 */
class FragmentListAdapter(activity: FragmentActivity, private val fragments: List<Fragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}

/** A result page: one row per entry, each with its action. */
abstract class ReResultFragment<T> : Fragment() {
    /**
     * Kept apart from the view so that show can be called before onCreateView; binding stays null
     * until the view is created.
     */
    private var entries: List<T> = emptyList()
    private var binding: FragmentReResultBinding? = null

    fun show(entries: List<T>) {
        this.entries = entries
        // Rows are drawn at once only if the view exists. Otherwise onCreateView draws the stored
        // entries.
        binding?.let { render(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentReResultBinding.inflate(inflater).also { binding = it; render(it) }.root

    private fun render(binding: FragmentReResultBinding) {
        // Every render rebuilds all rows, so repeated show calls replace the rows rather than add
        // to them.
        binding.layoutResults.removeAllViews()
        for (entry in entries) {
            val row = ItemReResultBinding.inflate(layoutInflater)
            bindRow(row, entry)
            binding.layoutResults.addView(row.root)
        }
    }

    abstract fun bindRow(row: ItemReResultBinding, entry: T)
}

/** Videos, images or audio found at the link: each saved through the download service. */
open class ReMediaResultFragment(private val ext: String) : ReResultFragment<ResourceExtractResult.Media>() {
    override fun bindRow(row: ItemReResultBinding, entry: ResourceExtractResult.Media) {
        row.tvContent.text = entry.resource_url
        row.btnAction.setText(R.string.re_save)
        row.btnAction.setOnClickListener {
            // Uses the format marked default, else the first one. With no formats, the resource
            // URL itself is downloaded.
            val format = entry.formats.orEmpty().let { f -> f.firstOrNull { it.default == 1 } ?: f.firstOrNull() }
            val urls = when {
                format == null -> listOf(entry.resource_url)
                // A separate format is downloaded as two URLs, its video and its audio.
                format.separate == 1 -> listOf(format.video_url, format.audio_url)
                else -> listOf(format.video_url)
            }
            // The name is the last path segment with the query and extension cut off. For example,
            // /y/clip.v1.mp4?t=1 gives clip.v1, and an empty result falls back to the media type.
            val name = urls[0].substringAfterLast('/').substringBefore('?').substringBeforeLast('.').ifEmpty { entry.media_type }
            // The extension is the format's video_ext if it is set. Otherwise it is the URL's last
            // dot suffix if that is 1 to 4 characters long, else the page default. So /a.webp
            // gives webp, and /a.download or a URL with no dot gives the default.
            val mediaExt = format?.video_ext ?: urls[0].substringBefore('?').substringAfterLast('.', ext).takeIf { it.length in 1..4 } ?: ext
            AppInjector.component.mediaDownloadServiceProvider.get()
                .startDownload(urls, name, entry.media_type, mediaExt, entry.headers, entry.preview_url)
            Toast.makeText(requireContext(), R.string.re_download_started, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The three media pages differ only in the fallback extension they pass.
 */
class ReVideoResultFragment : ReMediaResultFragment("mp4")

class ReImageResultFragment : ReMediaResultFragment("jpg")

class ReAudioResultFragment : ReMediaResultFragment("mp3")

/** The text found at the link, to copy. */
class ReTextResultFragment : ReResultFragment<String>() {
    /**
     * Empty text shows no row at all rather than an empty row.
     */
    fun show(text: String) = show(if (text.isEmpty()) emptyList() else listOf(text))

    override fun bindRow(row: ItemReResultBinding, entry: String) {
        row.tvContent.text = entry
        row.btnAction.setText(R.string.re_copy)
        row.btnAction.setOnClickListener {
            requireContext().getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("text", entry))
            Toast.makeText(requireContext(), R.string.re_copied, Toast.LENGTH_SHORT).show()
        }
    }
}
