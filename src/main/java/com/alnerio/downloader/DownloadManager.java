/*
 * Keeps a registry of DownloadTask objects keyed by business task id and routes start, pause,
 * resume and stop calls to them by that id. Every task it creates keeps its temporary data under
 * cacheDir/download_tmp_dir. getThreadNum is the size table DownloadTask uses to decide how many
 * byte ranges a file is split into when the server accepts range requests.
 */
package com.alnerio.downloader;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    public static final long MB_1 = 1024 * 1024;
    public static final long MB_10 = 10 * MB_1;
    public static final long MB_100 = 100 * MB_1;
    public static final long MB_200 = 200 * MB_1;
    public static final long MB_400 = 400 * MB_1;
    public static final long G_1 = 1024 * MB_1;

    /**
     * A second startDownload with an id already present replaces the stored entry.
     */
    private Map<String, DownloadTask> mDownloadTasks = new ConcurrentHashMap<>(); //所有下载任务

    private static volatile DownloadManager mInstance;
    private File downloadTmpCacheDir;

    public DownloadManager(File cacheDir) {
        super();
        this.downloadTmpCacheDir = new File(cacheDir, "download_tmp_dir");
    }

    /**
     * Double-checked locking on a volatile field; cacheDir is used only by the call that creates
     * the instance, and later calls return it unchanged. The public constructor can still make
     * separate instances.
     */
    public static DownloadManager getInstance(File cacheDir) {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager(cacheDir);
                }
            }
        }
        return mInstance;
    }

    /**
     * Example: null or 5 MB gives 1, exactly 10 MB gives 4, 150 MB gives 6, 300 MB gives 8, 500 MB
     * gives 10; lengths use 1 MB = 1,048,576 bytes.
     */
    public static int getThreadNum(Long fileLength) {
        int threadNum = 1;

        if(null == fileLength || fileLength < MB_10){
            return threadNum;
        }

        if (fileLength < MB_100) {// 10Mb, 4 threads
            threadNum = 4;
        }else if (fileLength < MB_200) {// 100Mb, 6 threads
            threadNum = 6;
        } else if (fileLength < MB_400) {// 200Mb, 8 threads
            threadNum = 8;
        } else {// >= 400M, 10 threads
            threadNum = 10;
        }
        return threadNum;
    }

    /**
     * 开始下载
     */
    public void startDownload(DownloadRequest request, DownloadListener mListner) {
        // The DownloadTask constructor blocks until its message thread is ready, and start only
        // begins the work, which then completes through callbacks.
        DownloadTask task = new DownloadTask(request, mListner,downloadTmpCacheDir);
        mDownloadTasks.put(request.getBusinessTaskId(), task);
        task.start();
    }

    /**
     * 暂停下载
     */
    public void pauseTask(String id) {
        DownloadTask mDownloadTask = mDownloadTasks.get(id);
        if (mDownloadTask != null) mDownloadTask.pause();
    }
    /**
     * 继续下载
     */
    public void resumeTask(String id){
        DownloadTask mDownloadTask = mDownloadTasks.get(id);
        // start returns at once if the task is already downloading, and after the first successful
        // probe it reuses the chosen mode and split.
        if (mDownloadTask != null) mDownloadTask.start();
    }
    /**
     * 取消下载
     */
    public void stopTask(String id) {
        DownloadTask mDownloadTask = mDownloadTasks.get(id);
        if (mDownloadTask != null){
            // The task is cancelled before removal, so after this call the id no longer reaches it
            // and resumeTask does nothing.
            mDownloadTask.cancel();
            mDownloadTasks.remove(id);
        }
    }


    /**
     * 对当前任务的控制
     */
    public DownloadTask getTask(String id) {
        return mDownloadTasks.get(id);
    }

}
