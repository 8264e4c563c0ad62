/*
 * Builds MainActivity's pager along with its home and mine pages. The pager adapter serves
 * fragments the activity made, and the page callback marks the matching tab as selected. On the
 * home page each native tool has a media type and a start function. Tapping a tool opens the media
 * picker and passes the first picked item to that tool's screen. The mine page shows the user from
 * the user view model, opens login from the name while signed out, and lists the account screens.
 */
package dssy

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.DownloadListActivity
import com.zenratix.dashen.ui.activity.ImageEraseActivity
import com.zenratix.dashen.ui.activity.ImageWatermarkActivity
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.MainActivity
import com.zenratix.dashen.ui.activity.ModifyMD5Activity
import com.zenratix.dashen.ui.activity.MyTicketsActivity
import com.zenratix.dashen.ui.activity.RedeemVipActivity
import com.zenratix.dashen.ui.activity.ResourceExtractActivity
import com.zenratix.dashen.ui.activity.SettingsActivity
import com.zenratix.dashen.ui.activity.ShareForVipActivity
import com.zenratix.dashen.ui.activity.VideoCompressActivity
import com.zenratix.dashen.ui.activity.VideoDimensionCropActivity
import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity
import com.zenratix.dashen.ui.activity.VideoEraseActivity
import com.zenratix.dashen.ui.activity.VideoMirrorActivity
import com.zenratix.dashen.ui.activity.VideoReverseActivity
import com.zenratix.dashen.ui.activity.VideoSpeedActivity
import com.zenratix.dashen.ui.activity.VideoWatermarkActivity
import com.zenratix.dashen.ui.activity.VipActivity

/** The selected page's tab is shown selected. */
class MainPageChangeCallback(private val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // Each tab must be a View. In one pass the tab at the selected index is selected and every
        // other tab is cleared.
        activity.tabViews.forEachIndexed { index, tab -> (tab as View).isSelected = index == position }
    }
}

/** MainActivity's pages: the fragments it made. */
class MainPagerAdapter(activity: MainActivity, private val fragments: List<*>) : FragmentStateAdapter(activity) {
    override fun getItemCount() = fragments.size

    /**
     * Returns the activity's own instances, not new ones. An element that is not a Fragment makes
     * the cast throw.
     */
    override fun createFragment(position: Int) = fragments[position] as Fragment
}

/** A row that opens a screen. */
private fun LinearLayout.addEntry(@StringRes title: Int, open: () -> Unit) {
    // Inflating against this list without attaching gives the row the list's layout params, and
    // addView then attaches it. The layout's root must be a TextView.
    val row = LayoutInflater.from(context).inflate(R.layout.item_entry, this, false) as TextView
    row.setText(title)
    row.setOnClickListener { open() }
    addView(row)
}

/** A native tool on the home page: its title, the media it reads (a SelectMimeType) and its start. */
class HomeTool(@StringRes val title: Int, val mimeType: Int, val start: (Context, LocalMedia) -> Unit)

/** The home page: an entry for each native tool; an entry picks the media the tool reads, then opens it. */
class HomeFragment : Fragment() {
    /** The tools, in the order shown. */
    val tools = listOf(
        HomeTool(R.string.video_compress, SelectMimeType.ofVideo()) { c, m -> VideoCompressActivity.Companion.start(c, m) },
        HomeTool(R.string.vc_title, SelectMimeType.ofVideo()) { c, m -> VideoDurationSelectionActivity.Companion.start(c, m, 1) },
        HomeTool(R.string.v2g_title, SelectMimeType.ofVideo()) { c, m -> VideoDurationSelectionActivity.Companion.start(c, m, 2) },
        HomeTool(R.string.ae_title, SelectMimeType.ofVideo()) { c, m -> VideoDurationSelectionActivity.Companion.start(c, m, 3) },
        HomeTool(R.string.vdc_title, SelectMimeType.ofVideo()) { c, m -> VideoDimensionCropActivity.Companion.start(c, m) },
        HomeTool(R.string.video_speed, SelectMimeType.ofVideo()) { c, m -> VideoSpeedActivity.companion.start(c, m) },
        HomeTool(R.string.video_reverse, SelectMimeType.ofVideo()) { c, m -> VideoReverseActivity.companion.start(c, m) },
        HomeTool(R.string.video_mirror, SelectMimeType.ofVideo()) { c, m -> VideoMirrorActivity.companion.start(c, m) },
        HomeTool(R.string.ve_title, SelectMimeType.ofVideo()) { c, m -> VideoEraseActivity.Companion.start(c, m) },
        HomeTool(R.string.video_watermark_title, SelectMimeType.ofVideo()) { c, m -> VideoWatermarkActivity.start(c, m) },
        HomeTool(R.string.modify_md5_title, SelectMimeType.ofVideo()) { c, m -> ModifyMD5Activity.companion.start(c, m) },
        HomeTool(R.string.ie_title, SelectMimeType.ofImage()) { c, m -> ImageEraseActivity.Companion.start(c, m.realPath ?: m.path) },
        HomeTool(R.string.iwm_title, SelectMimeType.ofImage()) { c, m -> ImageWatermarkActivity.start(c, m) },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val list = root.findViewById<LinearLayout>(R.id.ll_home_tools)
        // Rows follow the order of tools, and the extract row comes after all of them.
        for (tool in tools) list.addEntry(tool.title) { pick(tool) }
        // a shared link, not a picked media
        list.addEntry(R.string.re_title) { ResourceExtractActivity.Companion.start(requireContext()) }
        return root
    }

    private fun pick(tool: HomeTool) {
        // Picks by the tool's MIME type, and only the first picked item starts the tool. An empty
        // result or a cancel does nothing. requireContext throws if the fragment is detached when
        // the result arrives.
        requireActivity().pickMedia(tool.mimeType, object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                result.firstOrNull()?.let { tool.start(requireContext(), it) }
            }

            override fun onCancel() {
            }
        })
    }
}

/** A row of the mine page: its title and the screen it opens. */
class MineEntry(@StringRes val title: Int, val open: (Context) -> Unit)

/** The mine page: the signed-in user (or a login entry) and the account screens. */
class MineFragment : Fragment() {
    /**
     * Fetched from the app's injector once, when the fragment is constructed.
     */
    private val userViewModel = AppInjector.component.userViewModelProvider.get()

    /** The account screens, in the order shown. */
    val entries = listOf(
        MineEntry(R.string.mine_privilege_top_up) { VipActivity.start(it) },
        MineEntry(R.string.my_tickets) { MyTicketsActivity.companion.start(it) },
        MineEntry(R.string.redeem_vip) { RedeemVipActivity.Companion.start(it) },
        MineEntry(R.string.share_for_vip) { ShareForVipActivity.Companion.start(it) },
        MineEntry(R.string.settings) { SettingsActivity.start(it) },
        MineEntry(R.string.text_download_list) { DownloadListActivity.start(it) },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_mine, container, false)
        val name = root.findViewById<TextView>(R.id.tv_mine_name)
        val uid = root.findViewById<TextView>(R.id.tv_mine_uid)
        // Observed for the view's lifetime, so the observer ends with the view and a recreated
        // view observes anew.
        userViewModel.userInfoLiveData.observe(viewLifecycleOwner) { user ->
            name.text = user?.nickname ?: getString(R.string.mine_login)
            // A null user clears the uid line; a signed-in user's uid is shown through the
            // mine_uid format.
            uid.text = user?.let { getString(R.string.mine_uid, it.uid) }
        }
        // Tapping the name while signed in does nothing.
        name.setOnClickListener { if (!userViewModel.isLoggedIn()) LoginActivity.start(requireContext()) }
        val list = root.findViewById<LinearLayout>(R.id.ll_mine_entries)
        // Each row opens its screen with the fragment's context at the time of the tap.
        for (entry in entries) list.addEntry(entry.title) { entry.open(requireContext()) }
        return root
    }
}
