/*
 * Downloads a media file either directly or, when the request carries an audio URL, as separate
 * audio and video parts that FFmpeg then merges into the destination file. In two-part mode this
 * object is the listener for each sub-download. It forwards begin, progress and failure to the
 * outer listener under the original request and its own sub-state, and it moves the state machine
 * forward on each completion. Each finished part is marked by an empty ".lock" file beside its
 * cache file, so a later start skips that part. The static isConverting flag makes conversions
 * from all instances run one at a time, and each exit path of a conversion clears it.
 */
package com.zenratix.dashen.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.RNFetchBlob.RNFetchBlobUtils;
import com.zenratix.dashen.bean.DownloadingSubState;
import com.tencent.bugly.crashreport.BuglyLog;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

public class TaskManager implements DownloadListener {
    /**
     * Set by the audio step of startNextSubTask before the lock check, so it is non-null once that
     * step has run, even when the part is skipped; it stays null in single mode.
     */
    private File audioCacheFile;
    private File videoCacheFile;
    /**
     * Advanced by onCompleted, by the lock-file shortcut in startNextSubTask, and to TRANSCODING
     * by the Convert thread, which writes it from a background thread.
     */
    private DownloadingSubState downloadingSubState = DownloadingSubState.AUDIO_DOWNLOADING;
    private boolean isSingleDownloadTask = true;
    private DownloadRequest request;
    private Context context;
    private DownloadListener downloadListener;
    private DownloadTask currentDownloadTask;
    /**
     * Shared by every TaskManager; a Convert thread checks and sets it only while holding the
     * TaskManager.class monitor.
     */
    public static volatile boolean isConverting = false;

    public TaskManager(DownloadRequest request, DownloadListener downloadListener, Context context) {
        this.request = request;
        this.downloadListener = downloadListener;
        this.context = context;
        // Any non-empty audio URL switches to the two-part flow; a null or empty one keeps the
        // plain single download.
        if (!TextUtils.isEmpty(request.getAudioUrl())) {
            isSingleDownloadTask = false;
        }
    }

    /**
     * In single mode the caller's listener goes straight to DownloadTask, so none of this class's
     * callbacks take part; in two-part mode the state machine runs with this object as the
     * listener.
     */
    public void start() {
        if (isSingleDownloadTask) {
            currentDownloadTask = new DownloadTask(request, downloadListener);
            currentDownloadTask.start();
        } else {
            startNextSubTask();
        }
    }


    /**
     * Runs the step matching downloadingSubState, recursing when a lock file shows that a part is
     * already done, so one call can go from audio through video to conversion; any exception is
     * reported as a failure of the outer request.
     */
    private void startNextSubTask() {
        try {

            if (DownloadingSubState.AUDIO_DOWNLOADING.equals(downloadingSubState)) {
                // Cache name is businessTaskId + "_" + MD5 of the URL, for example "42_<md5>" for
                // task 42, so a restart computes the same path and finds its lock file.
                audioCacheFile = new File(request.getDownloadTmpDir(), request.getBusinessTaskId() + "_" + RNFetchBlobUtils.getMD5(request.getAudioUrl()));
                if (audioCacheFile.exists()) {
                    // A cache file without its lock is treated as unfinished, and a new
                    // DownloadTask is started for that path.
                    File audioLock = new File(audioCacheFile.getAbsolutePath() + ".lock");
                    if (audioLock.exists()) {
                        //音频下载完毕
                        downloadingSubState = DownloadingSubState.VIDEO_DOWNLOADING;
                        startNextSubTask();
                        return;
                    }
                }

                // The sub-request id gets an "_audio" suffix, but onCompleted tells the parts
                // apart by URL, not by id.
                DownloadRequest tempReq = new DownloadRequest(request.getBusinessTaskId() + "_audio", request.getAudioUrl(), audioCacheFile.getAbsolutePath(), request.getDownloadTmpDir());
                currentDownloadTask = new DownloadTask(tempReq, this);
                currentDownloadTask.start();
            } else if (DownloadingSubState.VIDEO_DOWNLOADING.equals(downloadingSubState)) {
                videoCacheFile = new File(request.getDownloadTmpDir(), request.getBusinessTaskId() + "_" + RNFetchBlobUtils.getMD5(request.getUrl()));
                if (videoCacheFile.exists()) {
                    File videoLock = new File(videoCacheFile.getAbsolutePath() + ".lock");
                    if (videoLock.exists()) {
                        //视频下载完毕
                        downloadingSubState = DownloadingSubState.WAITING_FOR_TRANSCODING;
                        startNextSubTask();
                        return;
                    }
                }
                DownloadRequest tempReq = new DownloadRequest(request.getBusinessTaskId() + "_video", request.getUrl(), videoCacheFile.getAbsolutePath(), request.getDownloadTmpDir());
                currentDownloadTask = new DownloadTask(tempReq, this);
                currentDownloadTask.start();
            } else if (DownloadingSubState.WAITING_FOR_TRANSCODING.equals(downloadingSubState) || DownloadingSubState.TRANSCODING.equals(downloadingSubState)) {
                Thread t = new Thread(new Convert(request.getVideoExt(), audioCacheFile.getAbsolutePath(), videoCacheFile.getAbsolutePath(), request.getDestFullFilename()));
                t.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadListener.onFailed(request, e.getMessage());
        }
    }

    /**
     * Only the download phases can be paused; while waiting for or running the conversion this
     * does nothing.
     */
    public void pause() {
        if (isSingleDownloadTask) {
            if (currentDownloadTask != null) {
                currentDownloadTask.pause();
            }
        } else {
            if (DownloadingSubState.VIDEO_DOWNLOADING.equals(downloadingSubState) || DownloadingSubState.AUDIO_DOWNLOADING.equals(downloadingSubState)) {
                if (currentDownloadTask != null) {
                    currentDownloadTask.pause();
                }
            }
        }
    }

    /**
     * Stops the current download, or makes RxFFmpeg exit while TRANSCODING; a Convert thread still
     * waiting for the flag is not stopped, but it fails on its file check because the cache files
     * are deleted below.
     */
    public void cancel() {
        if (isSingleDownloadTask) {
            if (currentDownloadTask != null) {
                currentDownloadTask.cancel();
            }
        } else {
            if (DownloadingSubState.VIDEO_DOWNLOADING.equals(downloadingSubState) || DownloadingSubState.AUDIO_DOWNLOADING.equals(downloadingSubState)) {
                if (currentDownloadTask != null) {
                    currentDownloadTask.cancel();
                }
            } else {
                if (DownloadingSubState.TRANSCODING.equals(downloadingSubState)) {
                    try {
                        RxFFmpegInvoke.getInstance().exit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        BuglyLog.e("中断ffmpeg失败", e.getMessage());
                    }
                }
            }
        }

        try {
            if (videoCacheFile != null && videoCacheFile.exists()) {
                videoCacheFile.delete();
            }
            if (audioCacheFile != null && audioCacheFile.exists()) {
                audioCacheFile.delete();
            }
        } catch (Exception e) {
            BuglyLog.e("删除文件失败", e.getMessage());
        }

    }

    /**
     * Returns null before start and during the conversion phases, because no DownloadTask is then
     * active.
     */
    public DownloadInfo getDownloadInfo() {
        if (isSingleDownloadTask) {
            if (currentDownloadTask != null) {
                return currentDownloadTask.getDownloadInfo();
            }
        } else {
            if (DownloadingSubState.VIDEO_DOWNLOADING.equals(downloadingSubState) || DownloadingSubState.AUDIO_DOWNLOADING.equals(downloadingSubState)) {
                if (currentDownloadTask != null) {
                    return currentDownloadTask.getDownloadInfo();
                }
            }
        }
        return null;
    }

    /**
     * Only single mode can report true; the two-part flow always answers false here.
     */
    public boolean isDownloading() {
        if (isSingleDownloadTask) {
            if (currentDownloadTask != null) {
                return currentDownloadTask.isDownloading();
            }
        }
        return false;
    }

    @Override
    public void onBegin(DownloadRequest request, Long sizeBytes, String mime) {
        // The outer listener sees the original request and a fixed "video/mp4" type, and it
        // receives onBegin once for each part.
        downloadListener.onBegin(this.request, sizeBytes, "video/mp4");
    }

    @Override
    public void onProgress(DownloadRequest request, Long written, Long total, Long percent, Long speed, DownloadingSubState downloadingSubState) {
        // The sub-task's state argument is ignored, and the manager's own state is reported
        // instead, so callers can tell the audio and video phases apart.
        downloadListener.onProgress(this.request, written, total, percent, speed, this.downloadingSubState);
    }

    @Override
    public void onCompleted(DownloadRequest request) {
        //每下完毕一个任务
        if (request.getUrl().equals(this.request.getAudioUrl())) {
            this.downloadingSubState = DownloadingSubState.VIDEO_DOWNLOADING;
            try {
                File lock = new File(audioCacheFile.getAbsolutePath() + ".lock");
                lock.createNewFile();
            } catch (Exception e) {
                BuglyLog.e("创建lock文件失败", e.getMessage());
                e.printStackTrace();
            }

        } else if (request.getUrl().equals(this.request.getUrl())) {
            try {
                File lock = new File(videoCacheFile.getAbsolutePath() + ".lock");
                lock.createNewFile();
            } catch (Exception e) {
                BuglyLog.e("创建lock文件失败", e.getMessage());
                e.printStackTrace();
            }
            this.downloadingSubState = DownloadingSubState.WAITING_FOR_TRANSCODING;
            // A zero progress event announces WAITING_FOR_TRANSCODING at once, because the Convert
            // thread may wait some time for the shared flag.
            onProgress(this.request, 0L, 0L, 0L, 0L, DownloadingSubState.WAITING_FOR_TRANSCODING);
        }
        // Runs for every completion, and starts the video download or the conversion according to
        // the state set just above.
        startNextSubTask();
    }

    @Override
    public void onPause(DownloadRequest request) {

    }

    @Override
    public void onFailed(DownloadRequest request, String msg) {
        // The state is left as it is, so a later start retries the same part.
        downloadListener.onFailed(this.request, msg);
    }

    /**
     * Merges the two cache files on its own thread, after waiting for the shared conversion flag.
     */
    class Convert implements Runnable {
        private String audioCacheFilePath;
        private String videoCacheFilePath;
        private String descFilePath;
        private String videoExt;

        public Convert(String videoExt, String audioCacheFilePath, String videoCacheFilePath, String descFilePath) {
            this.videoExt = videoExt;
            this.audioCacheFilePath = audioCacheFilePath;
            this.videoCacheFilePath = videoCacheFilePath;
            this.descFilePath = descFilePath;
        }

        @Override
        public void run() {
            // Claims the flag under the class monitor, or sleeps 1500 ms and tries again, so only
            // one conversion runs at a time in the process.
            while (true) {
                synchronized (TaskManager.class) {
                    if (!TaskManager.isConverting) {
                        TaskManager.isConverting = true;
                        break;
                    }
                }
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                    BuglyLog.e("Thread.sleep fail", e.getMessage());
                }
            }
            // TRANSCODING is set only after the flag is claimed, so a cancel during the wait does
            // not call FFmpeg's exit.
            downloadingSubState = DownloadingSubState.TRANSCODING;
            try {
                // Either cache file may have been deleted, for example by cancel(); the flag must
                // be released here or every later conversion would wait forever.
                if (!new File(audioCacheFilePath).exists() || !new File(videoCacheFilePath).exists()) {
                    downloadListener.onFailed(request, "下载的缓存文件已被删除");
                    releaseConvertLock();
                    return;
                }
                // Audio is always stream-copied; video is copied only when videoExt is "mp4" and
                // otherwise re-encoded with libx264, for example giving "-i a -i v -acodec copy
                // -vcodec libx264 dest".
                String videoCodec = "mp4".equals(videoExt) ? "copy" : "libx264";
                RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
                cmdlist.append("-i");
                cmdlist.append(audioCacheFilePath);
                cmdlist.append("-i");
                cmdlist.append(videoCacheFilePath);
                cmdlist.append("-acodec");
                cmdlist.append("copy");
                cmdlist.append("-vcodec");
                cmdlist.append(videoCodec);
                cmdlist.append(descFilePath);
                // Each ending callback, whether finish, cancel or error, releases the flag; the
                // cache files are deleted only on success.
                RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        downloadListener.onCompleted(request);
                        releaseConvertLock();
                        try {
                            new File(audioCacheFilePath).delete();
                            new File(videoCacheFilePath).delete();
                        } catch (Exception e) {
                            BuglyLog.e("删除临时文件失败", e.getMessage());
                        }

                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        // Negative progress is clamped, so -1 is reported as a 0 percent value,
                        // with the byte and speed fields left at zero.
                        if (progress < 0) {
                            progress = 0;
                        }
                        downloadListener.onProgress(request, 0L, 0L, (long) progress, 0L, DownloadingSubState.TRANSCODING);
                    }

                    @Override
                    public void onCancel() {
                        downloadListener.onFailed(request, "被系统中断");
                        releaseConvertLock();
                    }

                    @Override
                    public void onError(String message) {
                        downloadListener.onFailed(request, "转码失败");
                        releaseConvertLock();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                downloadListener.onFailed(request, e.getMessage());
                releaseConvertLock();
            }
        }
    }

    /**
     * A plain write is enough, because only the thread holding the flag clears it, and the field
     * is volatile.
     */
    public void releaseConvertLock() {
        isConverting = false;
    }
}
