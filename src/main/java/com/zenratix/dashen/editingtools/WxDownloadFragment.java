/*
 * Lists video files found under configured folders inside Android/data, shows them in a
 * three-column grid, and lets the user save, delete or refresh them. onCreateView wires the
 * buttons and does a first load, and every load goes through loadFileList. On Android 11 and
 * later, loadFileList reads through a persisted Storage Access Framework grant; on older versions
 * it scans the file system and caches the found folders in activity preferences. Each load builds
 * a new sorted list and swaps it into urlInfoList, and reloadRecyclerViewData must then run on the
 * UI thread to give that list to the adapter and update the summary. Refresh, clear and save-all
 * do their file work on plain threads and post results back with runOnUiThread.
 */
package com.zenratix.dashen.editingtools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.bean.UrlInfo;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.customview.PromptPaymentDialog;
import com.zenratix.dashen.utils.TwoButtonDialog;
import com.zenratix.dashen.savemedia.SaveMediaUtil;
import com.zenratix.dashen.utils.AndroidFileUtil;
import com.zenratix.dashen.utils.ToastUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class WxDownloadFragment extends BaseToolsFragment{
    private static final String TAG = "WxRDownloadActivity";
    private LinearLayout emptyRecyclerView;
    private TextView tvSummary;
    private TextView btnDownloadAll;
    /**
     * Worker of the current save-all run. The cancel button interrupts it, and the loop checks the
     * interrupt flag before each item.
     */
    private Thread downloadAllThread;
    private ProgressDialog progressDialog;
    private RecyclerView videosRecyclerView;
    private AndroidFileUtil androidFileUtil;
    /**
     * Synchronized because the refresh, clear and save-all worker threads read this list while
     * the UI thread binds from it. A rebuild fills a new list and swaps it in, so a published list
     * is never cleared. The adapter is handed this same instance by setData, not a copy.
     */
    private volatile List<UrlInfo> urlInfoList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Path fragments from the config key wx_video_path, split on ';'. Below Android 11 each is
     * appended after "<external storage>/Android/data"; on Android 11+ each is converted to a
     * document URI.
     */
    private List<String> wxVideoPaths = new ArrayList<>();
    private WxMultiVideoAdapter multiVideoAdapter;
    /**
     * Preferences key under which the found folder paths are stored as one ';'-joined string.
     */
    private final static String WX_VIDEO_DIRS = "wx_video_dirs_170";
    private CompositeDisposable disposables;
    private SharedPreferences preferences;

    /**
     * Request code matched in onActivityResult to recognize the folder-picker result.
     */
    private int READ_REQUEST_CODE = 1;
    /**
     * Tree URI of the primary volume's Android/data folder. checkPermission looks for a persisted
     * grant whose URI equals this exactly, so a grant on any other folder does not count.
     */
    private Uri ANDROID_DATA_URI = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");
    private TwoButtonDialog requestPermissionDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wx_download,container,false);

        View toolbar = root.findViewById(R.id.toolbar);
        appendStatusBarPadding(toolbar);

        disposables  = new CompositeDisposable();
        root.findViewById(R.id.btn_action_back).setOnClickListener(v -> {
            onBackPressed();
        });

        emptyRecyclerView = root.findViewById(R.id.empty_recycler_view);
        videosRecyclerView = root.findViewById(R.id.videos_recycler_view);
        videosRecyclerView.setLayoutManager(new GridLayoutManager(this.getContext(),3));
        videosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        androidFileUtil = new AndroidFileUtil(requireContext());
        multiVideoAdapter = new WxMultiVideoAdapter(WxDownloadFragment.this, androidFileUtil);
        videosRecyclerView.setAdapter(multiVideoAdapter);
        tvSummary = root.findViewById(R.id.tv_summary);
        // Preferences are keyed to the host activity, not to this fragment, so the cached folder
        // list outlives this screen.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        btnDownloadAll = root.findViewById(R.id.btn_download_all);
        btnDownloadAll.setOnClickListener(v -> {
            downloadAll();
        });
        String WX_VIDEO_PATH = MainApplication.SharedInstance().getConfigValue("wx_video_path");
        // Each ';'-separated entry becomes one search root; for example "/a;/b" gives the two
        // roots "/a" and "/b".
        wxVideoPaths = Arrays.asList(WX_VIDEO_PATH.split(";"));

        root.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle props = new Bundle();
                HybridFragment downloaderFragment  = (HybridFragment)getReactBridgeManager().createFragment("Downloader",props,null);
                getNavigationFragment().pushFragment(downloaderFragment);
            }
        });
        root.findViewById(R.id.btn_refresh_list).setOnClickListener(v -> {
            ToastUtil.showLoadingDialog(getContext(),"正在刷新列表...","列表已刷新");
            // The activity is captured on the UI thread because requireActivity throws once the
            // fragment is detached, which can happen while the worker runs.
            Activity activity = requireActivity();
            Thread thread = new Thread(() -> {
                // true makes the pre-Android-11 path skip the cached folder list and rescan
                // storage, so newly created folders are found.
                loadFileList(true);
                activity.runOnUiThread(() -> {
                    // Adapter and views may only be touched on the UI thread, so the rebuilt list
                    // is bound here rather than in the worker.
                    reloadRecyclerViewData();
                    ToastUtil.successLoadingDialog();
                });
            });
            thread.start();
        });

        root.findViewById(R.id.btn_clear_list).setOnClickListener(v -> {
            ToastUtil.showLoadingDialog(requireContext(),"正在清空列表...","列表已清空");
            Activity activity = requireActivity();
            Thread thread = new Thread(() -> {
                // The loop iterates the list object that was current when clearing began;
                // loadFileList below assigns a fresh list rather than mutating this one.
                for (final UrlInfo urlInfo : urlInfoList) {
                    // On Android 11+ each file is reached through the document URI stored in its
                    // UrlInfo, so deletion goes through DocumentFile; older versions delete by
                    // absolute path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        DocumentFile singleuri = DocumentFile.fromSingleUri(activity, urlInfo.getVideoUri());
                        singleuri.delete();
                    }else {
                        FileUtils.delete(urlInfo.getVideo());
                    }
                }
                // Rebuilds from storage so that only files that survived deletion stay listed.
                loadFileList(false);
                activity.runOnUiThread(() -> {
                    reloadRecyclerViewData();
                    ToastUtil.successLoadingDialog();
                });
            });
            thread.start();
        });

        root.findViewById(R.id.btn_how_to_use).setOnClickListener(v -> {
            Bundle props = new Bundle();
            props.putString("url", MainApplication.SharedInstance().getConfigValue("wx_download_course"));
            props.putString("title","使用教程");
            HybridFragment courseFragment = (HybridFragment) getReactBridgeManager().createFragment("CommonWebView", props, null);
            getNavigationFragment().pushFragment(courseFragment);
        });
        root.findViewById(R.id.btn_how_to_use_in_empty_view).setOnClickListener(v -> {
            Bundle props = new Bundle();
            props.putString("url", MainApplication.SharedInstance().getConfigValue("wx_download_course"));
            props.putString("title","使用教程");
            HybridFragment courseFragment = (HybridFragment) getReactBridgeManager().createFragment("CommonWebView", props, null);
            getNavigationFragment().pushFragment(courseFragment);
        });
        // The first load runs on the UI thread and uses the cached folder list while it is still
        // valid. On Android 11+ without a grant, it shows the permission dialog and leaves the
        // list empty.
        loadFileList(false);
        reloadRecyclerViewData();

        return root;
    }

    /**
     * Opens the system folder picker and asks for read, write, persistable and prefix grants, so
     * the chosen tree and everything below it stay readable across restarts. EXTRA_INITIAL_URI
     * points the picker at the Android/data document, so the user only has to confirm.
     */
    private void requestReadPermissionBySAF() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata"));
        startActivityForResult(intent, this.READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Uri uri;

        // A cancelled picker changes nothing, and the permission dialog stays open.
        if (requestCode == this.READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            uri = resultData.getData();
            if (uri != null) {
                // Only the read and write bits may be passed to takePersistableUriPermission, so
                // the returned intent's flags are masked down to them first.
                int tempFlags = resultData.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver contentResolver = requireActivity().getContentResolver();
                contentResolver.takePersistableUriPermission(uri,tempFlags);
            }

            if (requestPermissionDialog != null){
                requestPermissionDialog.dismissAllowingStateLoss();
            }
            // With the grant persisted, the checkPermission call inside this load passes only if
            // the user picked the Android/data folder itself; any other folder brings the dialog
            // up again.
            loadFileList(false);
            reloadRecyclerViewData();
        }
    }

    /**
     * Returns true only if a persisted grant exactly matches ANDROID_DATA_URI. Otherwise it shows
     * a dialog whose positive button opens the picker and whose negative button closes this
     * screen, then returns false. The picker's result is handled later in onActivityResult.
     */
    private boolean checkPermission() {
        List<UriPermission> persistedUriPermissions = requireActivity().getContentResolver().getPersistedUriPermissions();
        if (persistedUriPermissions.size() > 0){
            for (UriPermission uriPermission : persistedUriPermissions) {
                if (uriPermission.getUri().equals(ANDROID_DATA_URI)){
                    return true;
                }
            }
        }
        requestPermissionDialog = new TwoButtonDialog(getActivity())
                .setTitle("该功能需要授予文件读取权限")
                .setMessage("安卓11需要授予APP文件读取权限。点击进入授权页面后，「直接点击页面底部授权按钮」即可完成授权。")
                .setPositiveButton("立即授权", v -> {
                    this.requestReadPermissionBySAF();
                })
                .setNegativeButton("退出", v -> {
                    requestPermissionDialog.dismissAllowingStateLoss();
                    getNavigationFragment().popFragment();
                })
                .show();


        return  false;
    }

    /**
     * Android 11+ listing. Each configured path becomes a document URI, its subfolders are
     * collected, and the files of every subfolder are gathered. Without a grant it returns before
     * rebuilding, so the previous list contents stay.
     */
    private void loadFileListR(boolean useMemo) {
        if (!this.checkPermission()) return;
        List<UrlInfo> newList = Collections.synchronizedList(new ArrayList<>());
        List<Uri> accDirList = new ArrayList<>();
        for (String wxVideoPath : this.wxVideoPaths) {
            Uri videoDirUri = androidFileUtil.convertAndroidDataPathToUri(wxVideoPath);
            accDirList.addAll(androidFileUtil.searchDir(videoDirUri));
        }
        for (Uri accountVideoDir : accDirList) {
            newList.addAll(androidFileUtil.getDirFiles(accountVideoDir));
        }

        // Sorted by update time, newest first, the same order the pre-Android-11 path produces.
        Comparator<UrlInfo> comparator = Comparator.comparing(UrlInfo::getUpdateT);
        comparator = comparator.reversed();

        Collections.sort(newList,comparator);
        // Assigned only after sorting, so readers never see a half-built list.
        urlInfoList = newList;
    }

    private void loadFileList(boolean useMemo) {

        // From Android 11 the listing goes through SAF document URIs and the permission check;
        // below that, plain File scanning is used.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            this.loadFileListR(useMemo);
            return;
        }
        List<UrlInfo> newList = Collections.synchronizedList(new ArrayList<>());
        List<File> videoDirs = getWxVideoDirs(useMemo);
        for (File videoDir : videoDirs) {

            // Hidden entries are filtered out. Subfolders pass the filter but are skipped below,
            // so only files directly inside each video folder are listed.
            File[] fileAll = videoDir.listFiles((dir, name) -> {
                return !(new File(dir, name)).isHidden();
            });
            for(int i=0;i< fileAll.length;i++){
                File f = fileAll[i];
                if(f.isDirectory()){
                    //it is directory
                }else{
                    // Each file becomes a UrlInfo with its absolute path, size in bytes and
                    // last-modified time. It also gets a file URI, so the adapter and the saver
                    // can use getVideoUri on every Android version.
                    UrlInfo urlInfo = new UrlInfo(f.getAbsolutePath(),f.length(),f.lastModified());
                    urlInfo.setVideoUri(Uri.fromFile(f));
                    newList.add(urlInfo);
                }
            }
        }

        // Compares m2 to m1 so that larger update times come first: times 300, 100, 200 sort to
        // 300, 200, 100.
        Comparator<UrlInfo> comparator = (m1, m2) -> m2.getUpdateT().compareTo(m1.getUpdateT());
        Collections.sort(newList,comparator);
        urlInfoList = newList;
    }

    /**
     * useMemo true skips the stored folder list and forces a rescan. false tries the preferences
     * cache first and rescans only when that cache comes back empty. A non-empty scan result is
     * written back to preferences.
     */
    private List<File> getWxVideoDirs(boolean useMemo) {
        List<File> wxVideoDirs = new ArrayList<>();
        if (!useMemo) {
            wxVideoDirs = getWxVideoDirsFromPreferences();
        }
        if (!wxVideoDirs.isEmpty()) {
            return wxVideoDirs;
        }

        String mmPathBase = PathUtils.getExternalStoragePath();
        for (String s : this.wxVideoPaths) {
            // Example: with root "/pkg" the search base is "<external storage>/Android/data/pkg/".
            wxVideoDirs.addAll(tryToFindVideoDir(String.format("%s%s%s",mmPathBase,"/Android/data",s + "/")));
        }
        // An empty scan is not stored, so the next load scans again.
        if (!CollectionUtils.isEmpty(wxVideoDirs)) {
            setWxVideoDirsToPreferences(wxVideoDirs);
        }
        return wxVideoDirs;
    }

    /**
     * Looks one level below the base for folders whose names are exactly 32 characters long, and
     * keeps those that contain a finder/video subfolder. A missing base, or no such folders, gives
     * an empty list.
     */
    private List<File> tryToFindVideoDir(String mmPathBase){
        List<File> wxVideoDirs = new ArrayList<>();
        File mmDirBase = new File(mmPathBase);
        if (!mmDirBase.exists() || !mmDirBase.isDirectory()) {
            return wxVideoDirs;
        }
        File[] mmDirBases = mmDirBase.listFiles(child -> child.isDirectory() && child.getName().length() == 32);
        if (mmDirBases == null || mmDirBases.length <= 0) {
            return wxVideoDirs;
        }

        for (File mmDir : mmDirBases) {
            File finderVideoDir = new File(mmDir,"finder/video");
            if (!finderVideoDir.exists() || !finderVideoDir.isDirectory()) {
                continue;
            }

            wxVideoDirs.add(finderVideoDir);
        }
        return wxVideoDirs;
    }

    /**
     * Reads the ';'-joined paths saved by setWxVideoDirsToPreferences. If any saved path no longer
     * exists as a folder, the whole cache is discarded by returning an empty list, which makes
     * getWxVideoDirs rescan.
     */
    private List<File> getWxVideoDirsFromPreferences() {
        List<File> wxVideoDirs = new ArrayList<>();
        String wxVideoDirsConfig = preferences.getString(WX_VIDEO_DIRS, null);
        if (TextUtils.isEmpty(wxVideoDirsConfig)) {
            return wxVideoDirs;
        }

        String[] wxVideoDirsPaths = wxVideoDirsConfig.split(";");
        for (String wxVideoDirPath : wxVideoDirsPaths) {
            File wxVideoDir = new File(wxVideoDirPath);
            if (!wxVideoDir.exists() || !wxVideoDir.isDirectory()) {
                return new ArrayList<>();
            }

            wxVideoDirs.add(wxVideoDir);
        }

        return wxVideoDirs;
    }

    /**
     * An empty list is never written, so an earlier non-empty cache is kept.
     */
    private void setWxVideoDirsToPreferences(List<File> wxVideoDirs) {
        if (CollectionUtils.isEmpty(wxVideoDirs)) {
            return;
        }

        List<String> wxVideoDirsPathList = new ArrayList<>();
        for (File wxVideoDir : wxVideoDirs) {
            wxVideoDirsPathList.add(wxVideoDir.getAbsolutePath());
        }

        preferences.edit().putString(WX_VIDEO_DIRS, TextUtils.join(";", wxVideoDirsPathList)).apply();
    }

    /**
     * Must run on the UI thread. It counts entries of type IMAGE as pictures and all others as
     * videos, then builds the summary text. For example, 3 videos and 2 images give "3个视频、2张图片",
     * while an empty list gives empty text and shows the empty-state view.
     */
    private void reloadRecyclerViewData() {
        multiVideoAdapter.setData(urlInfoList);
        multiVideoAdapter.notifyDataSetChanged();
        // 文本统计
        int video_cnt = 0, pic_cnt = 0;
        for (UrlInfo urlInfo : urlInfoList) {
            if (MediaType.IMAGE.equals(urlInfo.getType())) {
                pic_cnt++;
            } else {
                video_cnt++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (video_cnt > 0) {
            sb.append(video_cnt).append("个视频");
        }
        if (pic_cnt > 0 && video_cnt > 0) {
            sb.append("、");
        }
        if (pic_cnt > 0) {
            sb.append(pic_cnt).append("张图片");
        }
        tvSummary.setText(sb.toString());
        if (urlInfoList.isEmpty()) {
            emptyRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves every listed item to the gallery on a worker thread. An empty list shows a prompt, and
     * a non-VIP user gets the payment dialog instead. Otherwise the button stays disabled until
     * the run finishes or is cancelled.
     */
    private void downloadAll() {
        if (urlInfoList.isEmpty()) {
            ToastUtil.shortBottomToast(requireActivity(), "请先去视频号播放视频");
            return;
        }
        if(!MainApplication.SharedInstance().isVip()) {
            PromptPaymentDialog promptPaymentDialog = new PromptPaymentDialog(this,getString(R.string.vip_required_wxdownload));
            promptPaymentDialog.show(getParentFragmentManager(),null);
            return;
        }
        btnDownloadAll.setEnabled(false);
        progressDialog = new ProgressDialog(getActivity(),"正在批量保存...")
                .setProgressButton("取消保存", v -> {
                    // 结束线程
                    if (downloadAllThread != null) {
                        // Interrupting only sets the flag. The item being saved finishes, and the
                        // loop then returns without posting the final summary, which is why the
                        // dialog and button are reset here.
                        downloadAllThread.interrupt();
                    }
                    btnDownloadAll.setEnabled(true);
                    progressDialog.dismissAllowingStateLoss();
                }).show();
        Activity activity = requireActivity();
        // The loop works on this captured reference, so a refresh that swaps urlInfoList mid-run
        // changes neither the items nor the divisor used for progress.
        List<UrlInfo> items = urlInfoList;
        downloadAllThread = new Thread(() -> {
            int successCount = 0;
            int failCount = 0;
            for (UrlInfo urlInfo : items) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                boolean downSuccess;
                // 跳过已经添加的
                if (urlInfo.isAdded()) {
                    // Items saved in an earlier run count as successes and advance the progress
                    // without being saved again.
                    successCount++;
                    // Progress is successes over total, in whole percent: with 7 items, the 3rd
                    // success gives 300 / 7 = 42. Failures do not advance it, so a run with
                    // failures ends below 100.
                    int progressPercent = successCount * 100 / items.size();
                    activity.runOnUiThread(() -> {
                        progressDialog.updateProgress(progressPercent);
                    });
                    continue;
                }
                try {
                    // Each item is saved as a video with a random UUID name and an mp4 extension,
                    // whatever its listed type. Any exception counts as a failure for that item
                    // only.
                    SaveMediaUtil.saveMedia(activity,urlInfo.getVideoUri(),MediaType.VIDEO,UUID.randomUUID().toString(),"mp4",null,false);
                    downSuccess = true;
                }catch (Exception e){
                    downSuccess = false;
                    Log.e(TAG,"批量保存视频号视频到相册失败:" + e.getMessage());
                }
                if (downSuccess) {
                    // Marks the item so a later save-all skips it. The flag lives on this UrlInfo
                    // object, so it is lost when a reload builds new objects.
                    urlInfo.setAdded(true);
                    successCount++;
                    int progressPercent = successCount * 100 / items.size();
                    activity.runOnUiThread(() -> {
                        progressDialog.updateProgress(progressPercent);
                    });
                } else {
                    failCount++;
                }
            }
            // Copied into effectively final locals so the lambda below can capture them.
            int finalFailCount = failCount;
            int finalSuccessCount = successCount;
            activity.runOnUiThread(() -> {
                progressDialog.dismissAllowingStateLoss();
                btnDownloadAll.setEnabled(true);
                if (finalFailCount > 0) {
                    ToastUtil.shortBottomToast(activity, "成功保存数目:" + finalSuccessCount + "，失败数目:" + finalFailCount);
                } else {
                    ToastUtil.shortBottomToast(activity, "已保存" + finalSuccessCount + "个视频到相册");
                }
            });
        });
        downloadAllThread.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes the composite created in onCreateView.
        disposables.dispose();
    }
}
