package com.zenratix.dashen.editingtools

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.reactnative.hybridnavigation.ReactFragment
import com.zenratix.dashen.Clip
import com.zenratix.dashen.MainApplication
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.R
import com.zenratix.dashen.customview.PromptPaymentDialog
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.jsCall
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.saveAndLeave
import com.zenratix.dashen.settle
import com.zenratix.dashen.signInVip
import com.zenratix.dashen.startBackend
import com.zenratix.dashen.top
import com.zenratix.dashen.utils.TwoButtonDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The device's external storage documents: document "primary:<path>" is that file under external storage. */
class ExternalStorageDocuments : ContentProvider() {
  /**
   * A getter, so it is read on each access and follows the current test's external storage
   * directory.
   */
  private val root get() = Environment.getExternalStorageDirectory()

  /**
   * Only the primary: prefix is stripped, so an id without it is used as a relative path as it
   * stands.
   */
  private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))

  override fun onCreate() = true

  /**
   * Lists the children of the URI's file, and a plain or missing file makes listFiles return null
   * and so an empty cursor.
   */
  override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
    MatrixCursor(projection).apply {
      file(uri).listFiles().orEmpty().forEach { f ->
        addRow(projection!!.map {
          // Any column not named below, such as last-modified, gets the file's modification time.
          when (it) {
            Document.COLUMN_DOCUMENT_ID -> "primary:" + f.relativeTo(root).path
            // Every non-directory is reported as video/mp4, whatever its name.
            Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "video/mp4"
            Document.COLUMN_DISPLAY_NAME -> f.name
            Document.COLUMN_SIZE -> f.length()
            else -> f.lastModified()
          }
        })
      }
    }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

  /**
   * DocumentsContract.deleteDocument reaches a provider through call with this method name and the
   * document URI under EXTRA_URI. Other methods do nothing, and every call returns null.
   */
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    if (method == "android:deleteDocument") file(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!).delete()
    return null
  }

  /**
   * The remaining operations do nothing: no type, no insert, zero rows changed.
   */
  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** WxDownloadFragment lists, refreshes, clears and saves WeChat Channels' cached videos. */
@RunWith(RobolectricTestRunner::class)
class WxDownloadTest {
  private lateinit var media: MediaStoreProvider
  /**
   * Clips are made under WeChat's finder/video cache path in external storage, which is where the
   * screen finds them.
   */
  private val videos = File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/MicroMsg/0123456789abcdef0123456789abcdef/finder/video")

  @Before
  fun setUp() {
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // Serves the tree URI granted below, so the screen's listing and deleting reach real files.
    Robolectric.setupContentProvider(ExternalStorageDocuments::class.java, "com.android.externalstorage.documents")
  }

  @Test
  fun listsRefreshesSavesAndClearsTheCachedVideos() = startBackend().use { backend ->
    val clip = Clip(64, 48, 1000, videos.apply { mkdirs() }).file
    clip.copyTo(File(videos, "b.mp4"))
    val host = openScreen("WxDownloadFragment", emptyMap())
    val screen = host.top as WxDownloadFragment
    val view = screen.requireView()
    val list = view.findViewById<RecyclerView>(R.id.videos_recycler_view)

    // Android 11+: the screen asks for access to Android/data and lists once it is granted
    (host.supportFragmentManager.fragments.single { it is TwoButtonDialog } as TwoButtonDialog)
      .requireView().findViewById<View>(R.id.dialog_positive_btn).performClick()
    // Robolectric does not run the folder picker, so the test answers its request itself.
    val picker = shadowOf(host).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    // The encoded tree id decodes to primary:Android/data, and the cache folder lies below that
    // tree.
    val granted = Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"))
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, granted)
    // The list is checked at once after the result, with no polling.
    assertEquals(2, list.adapter!!.itemCount)
    assertEquals("2个视频", view.findViewById<android.widget.TextView>(R.id.tv_summary).text.toString())

    clip.copyTo(File(videos, "c.mp4"))
    view.findViewById<View>(R.id.btn_refresh_list).performClick()
    // A copy added after the first listing shows up only once refresh is tapped.
    idleUntil { list.adapter!!.itemCount == 3 }

    // the course link opens its page
    view.findViewById<View>(R.id.btn_how_to_use).performClick()
    val course = host.top as ReactFragment
    assertEquals("CommonWebView", course.moduleName)
    // The page URL must be the app's config value wx_download_course.
    assertEquals(MainApplication.SharedInstance().getConfigValue("wx_download_course"), course.props.getString("url"))
    host.navigationFragment!!.popFragment()

    // saving them all is for VIP users: others get the payment prompt, whose order button opens Member
    view.findViewById<View>(R.id.btn_download_all).performClick()
    // Runs posted main-looper work so the prompt is attached before it is looked up.
    shadowOf(Looper.getMainLooper()).idle()
    val prompt = screen.parentFragmentManager.fragments.single { it is PromptPaymentDialog } as PromptPaymentDialog
    prompt.requireView().findViewById<View>(R.id.btn_order).performClick()
    assertEquals("Member", (host.top as ReactFragment).moduleName)
    host.navigationFragment!!.popFragment()
    // Neither the refusal nor the Member page saved anything.
    assertEquals(0, media.rows.size)
    backend.signInVip()
    view.findViewById<View>(R.id.btn_download_all).performClick()
    // As a VIP user, all three listed videos are saved, one gallery row each.
    idleUntil { media.rows.size == 3 }

    // an item opens its save screen (WxSaveFragment), which saves that video
    list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    val save = host.top as WxSaveFragment
    // Clears recorded toasts so the wait below sees only this save's toast.
    ShadowToast.reset()
    save.requireView().findViewById<View>(R.id.btn_save).performClick()
    idleUntil { ShadowToast.getTextOfLatestToast() == "已保存至相册" }
    // The single save adds a fourth row.
    assertEquals(4, media.rows.size)
    host.navigationFragment!!.popFragment()

    // clearing deletes the files and empties the list
    view.findViewById<View>(R.id.btn_clear_list).performClick()
    idleUntil { view.findViewById<View>(R.id.empty_recycler_view).visibility == View.VISIBLE }
    assertEquals(0, list.adapter!!.itemCount)
    // The clip's file is gone from disk, so clearing removed files and not just list items.
    assertFalse(clip.exists())

    // a save that ends once its screen's activity is gone is still kept
    jsCall("NavigationModule", "push", "WxSaveFragment", mapOf("action" to WxSaveFragment.ACTION_VIDEO_PREVIEW, "file" to Clip(64, 48, 1000, videos).file.path)).settle()
    host.saveAndLeave()
    // The save still adds a fifth row even though its activity is gone.
    assertEquals(5, media.rows.size)
  }
}
