/*
 * Shows the download tasks from MediaDownloadService in a RecyclerView, in two sections: tasks
 * whose status is not 10, and tasks with status 10, each headed by a count string. refreshList
 * asks the service to refresh, then rebuilds the items list the adapter was built on, so the
 * activity and the adapter read the same list instance. Row buttons reach onItemChildClick, which
 * opens a finished file in MediaPlayActivity, retries the task or deletes it. Retry and delete run
 * the service calls inside lifecycleScope coroutines. The service field must be set in onCreate
 * before refreshList or any click uses it.
 */
package com.zenratix.dashen.ui.activity

import dssy.setFullScreen
import dssy.applyStatusBarPadding
import dssy.setBackClick
import dssy.AppInjector

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.zenratix.dashen.R
import dssy.ActivityClickListener
import dssy.ActivityDownloadListBinding
import dssy.ConfirmDialog
import dssy.DownloadComparator
import dssy.DownloadHolder
import dssy.DownloadListAdapter
import dssy.DownloadListCallback
import dssy.IoUtils
import com.zenratix.dashen.entity.MediaDownloadTask
import dssy.MediaDownloadService
import dssy.MissingFileListener
import dssy.OnItemChildClickListener
import dssy.RetryListener
import dssy.openInputStreamOrNull
import kotlinx.coroutines.launch

class DownloadListActivity : AppCompatActivity(),
    OnItemChildClickListener<MediaDownloadTask, DownloadHolder> {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DownloadListActivity::class.java))
        }
    }

    /**
     * Set in onCreate from the injector; like any lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mMediaDownloadService: MediaDownloadService

    private lateinit var mBinding: ActivityDownloadListBinding
    /**
     * Holds rows of mixed types: String section headers, MediaDownloadTask entries and
     * DownloadListAdapter.footer. The adapter receives this exact instance, so refreshList clears
     * and refills it in place rather than replacing it.
     */
    private val items = arrayListOf<Any>()
    val adapter = DownloadListAdapter(items, this)

    /**
     * Copies the incoming configuration and pins fontScale to 1, so the system font-size setting
     * does not scale this screen's text. The override is applied before super.attachBaseContext
     * attaches the base context.
     */
    override fun attachBaseContext(newBase: Context?) {
        val configuration = Configuration(newBase?.resources?.configuration)
        configuration.fontScale = 1f
        applyOverrideConfiguration(configuration)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The service is obtained ahead of super.onCreate, so it is ready when refreshList and the
        // callback registration below use it.
        mMediaDownloadService = AppInjector.component.mediaDownloadServiceProvider.get()

        super.onCreate(savedInstanceState)

        val window = window
        window.setFullScreen()

        mBinding = ActivityDownloadListBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        val container = mBinding.toolbar.root
        container.applyStatusBarPadding()
        val ivBack = mBinding.toolbar.ivBack
        ivBack.setBackClick()
        val tvTitle = mBinding.toolbar.tvTitle
        tvTitle.text = getString(R.string.text_download_list)

        // The cast assumes the RecyclerView still has its default SimpleItemAnimator; any other or
        // a null animator throws here. Turning off change animations stops a row from cross-fading
        // when a single item is rebound after a change.
        val itemAnimator = mBinding.recyclerView.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false

        mBinding.recyclerView.adapter = adapter

        // Fills items before the service callback is registered.
        refreshList()

        // The callback is bound to this activity's lifecycle
        val callback = DownloadListCallback(this)
        mMediaDownloadService.addGlobalCallback(this, callback)

        val listener = ActivityClickListener(this, 3)
        mBinding.btnClear.setOnClickListener(listener)
    }

    /**
     * Re-applies full screen each time focus returns to the window, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            val window = window
            window.setFullScreen()
        }
    }

    override fun onItemChildClick(data: MediaDownloadTask, vh: DownloadHolder, view: View, position: Int) {
        val binding = vh.binding
        // Play only acts on status 10; for any other status the tap is consumed with no effect.
        if (view == binding.play) {
            // Status 10: downloaded successfully
            if (data.status == 10) {
                val filePath = data.local_media_file_path
                val uri = Uri.parse(filePath)
                // The file is probed by opening a stream on the stored path and closing it right
                // away. Only when that works is the player started, with the URI and media type as
                // extras. A null stream shows a confirm dialog whose outcome MissingFileListener
                // handles.
                val openInputStream = openInputStreamOrNull(uri)
                if (openInputStream != null) {
                    IoUtils.closeQuietly(openInputStream)
                    val mediaType = data.media_type
                    val intent = Intent(this, MediaPlayActivity::class.java)
                        .putExtra("URI_EXTRA", uri)
                        .putExtra("MEDIA_TYPE_EXTRA", mediaType)
                    startActivity(intent)
                } else {
                    val dialog = ConfirmDialog(this)
                    dialog.setTitleText(getString(R.string.text_reminder))
                    dialog.setMessageText(getString(R.string.error_msg_read_file_is_null))
                    dialog.setNegativeText(getString(R.string.text_cancel))
                    dialog.setPositiveText(getString(R.string.text_ok))
                    dialog.listener = MissingFileListener(this, data)
                    dialog.show()
                }
            }
            return
        }

        if (view == binding.retry) {
            // Statuses other than 0, 1, 4, 5 and 8 restart at once; those five go through a
            // confirm dialog handled by RetryListener. For example, status 3 restarts immediately,
            // while status 4 shows the dialog.
            if (data.status != 0 && data.status != 1 && data.status != 4 && data.status != 5
                && data.status != 8
            ) {
                retryDownload(data)
                return
            }

            // These states ask for confirmation before retrying
            val dialog = ConfirmDialog(this)
            dialog.setTitleText(getString(R.string.text_reminder))
            dialog.setMessageText(getString(R.string.text_download_retry_message))
            dialog.setNegativeText(getString(R.string.text_cancel))
            dialog.setPositiveText(getString(R.string.text_continue))
            dialog.listener = RetryListener(this, data)
            dialog.show()
            return
        }

        if (view == binding.delete) {
            // The deletion coroutine is cancelled if the activity is destroyed first. The list is
            // not rebuilt here.
            lifecycleScope.launch {
                mMediaDownloadService.deleteDownload(data)
            }
        }
    }

    /**
     * Both lists start as the same empty list; refreshList replaces them and never mutates them.
     */
    private var pendingList = listOf<MediaDownloadTask>()
    private var successList = pendingList

    fun refreshList() {
        items.clear()

        // The service is refreshed before downloads is read. Status 10 is the only test, so every
        // other status lands in the pending section. With 3 unfinished and 2 finished tasks, items
        // becomes header, 3 tasks, header, 2 tasks, footer, which is 9 rows. The footer appears
        // only when the finished section is non-empty, and an empty download list leaves items
        // empty.
        mMediaDownloadService.refreshDownloads()
        val downloads = mMediaDownloadService.downloads

        pendingList = downloads.filterNot { it.status == 10 }
            .sortedWith(DownloadComparator(9))
        successList = downloads.filter { it.status == 10 }
            .sortedWith(DownloadComparator(10))

        if (pendingList.isNotEmpty()) {
            val pending = getString(R.string.dl_title_downloading, pendingList.size)
            items.add(pending)
            items.addAll(pendingList)
        }
        if (successList.isNotEmpty()) {
            val downloaded = getString(R.string.dl_title_downloaded, successList.size)
            items.add(downloaded)
            items.addAll(successList)
            items.add(DownloadListAdapter.footer)
        }
    }

    /**
     * Shared by direct retries and RetryListener; like delete, it runs in lifecycleScope.
     */
    fun retryDownload(item: MediaDownloadTask) {
        lifecycleScope.launch {
            mMediaDownloadService.restartDownload(item)
        }
    }
}
