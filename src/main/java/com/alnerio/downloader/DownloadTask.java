/*
 * Downloads one URL into a temporary file and renames it to the destination once done. start first
 * asks HttpUtil for the length and Accept-Ranges header; with byte ranges and a known length the
 * file is split into parts fetched by range into one shared file, each part saving its next offset
 * in its own position file, otherwise one plain stream is written. Download callbacks only write
 * data and post messages; a private Looper thread handles them one at a time, sums progress, waits
 * until every part in childThreadStatusMap reaches the same final state and then calls the
 * listener. pause and cancel only set volatile flags that the read loops check between chunks.
 */
package com.alnerio.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTask {
    /**
     * These codes also serve as per-part states in childThreadStatusMap; MSG_ERROR is never stored
     * there.
     */
    private static final int MSG_PROGRESS = 0x01;
    private static final int MSG_FINISH = 0x02;
    private static final int MSG_PAUSE = 0x03;
    private static final int MSG_CANCEL = 0x04;
    private static final int MSG_ERROR = 0x05;
    /**
     * 下载开关
     */
    private volatile boolean cancel;
    /**
     * Both flags are checked only after each read returns, so a pause or cancel takes effect at
     * the next 4096-byte chunk.
     */
    private volatile boolean pause;

    /**
     * Set once a length probe has chosen a mode; later starts skip the probe and reuse
     * mFileLength, THREAD_COUNT and supportParallel.
     */
    private volatile boolean isInit;//是否已经初始化
    /**
     * Handed out by getDownloadInfo and written mainly by the message thread.
     */
    private DownloadInfo downloadInfo;

    /**
     * 资源是否支持断点
     */
    private boolean supportParallel;
    /**
     * 文件总大小
     */
    private long mFileLength;

    /**
     * 线程数
     */
    private int THREAD_COUNT = 4;
    // 最大尝试次数
    private final int MAX_RETRY = 1;
    /**
     * 每个线程现在的进度
     */
    private long[] mProgress;
    /**
     * 各个线程状态记录　下载状态：1为启动下载、2为下载完成,3为暂停，4为取消下载
     */
    private Map<Integer, Integer> childThreadStatusMap;
    /**
     * 开始时间/网速
     */
    private long lastMilliSec;
    /**
     * Total bytes at the previous progress sample; with lastMilliSec it gives the speed.
     */
    private long lastOffset;


    /**
     * 消息处理线程handler
     */
    private volatile Handler handler;
    /**
     * Released by the message thread once handler exists, so no send runs against a null handler.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    /**
     * 下载监听回调
     */
    private DownloadListener mListner;
    /**
     * 网络工具类
     */
    private HttpUtil mHttpUtil;

    /**
     * 同步下载标志位
     */
    private volatile boolean isDownloading = false;
    /**
     * Set only after the temporary file was renamed to the destination.
     */
    private volatile boolean isComplete = false;
    /**
     * 缓存文件
     */
    private File[] mCacheFiles;
    /**
     * One file, download.tmp in the task's temporary directory, receives the data of every part
     * and is what gets renamed at the end.
     */
    private File mTmpFile;

    DownloadTask(DownloadRequest request, DownloadListener listner,File cacheDir) {
        childThreadStatusMap = new ConcurrentHashMap<>();
        this.downloadInfo = new DownloadInfo(request,cacheDir);
        this.mListner = listner;
        mHttpUtil = HttpUtil.getInstance();
        // Each task owns its own message thread, which runs until its Looper is quit.
        HandleMsg handleMsg = new HandleMsg();
        handleMsg.start();
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // On interrupt the constructor returns with the flag restored and handler possibly
            // still null.
            Thread.currentThread().interrupt();
        }
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * Must run before any part starts, because the read loops index mProgress and mCacheFiles by
     * part id.
     */
    private void initDownloadInfo(int threadNum) {
        this.THREAD_COUNT = threadNum;
        this.mProgress = new long[threadNum];
        this.mCacheFiles = new File[threadNum];
    }

    /**
     * synchronized plus the isDownloading check keeps two starts from overlapping; resetStutus
     * clears pause and cancel left by an earlier run before the flag is set again.
     */
    public synchronized void start() {
        try {
            if (isDownloading) return;//处于下载状态
            resetStutus();
            isDownloading = true;
            if (isInit) {
                if (supportParallel) {
                    startParallelDownload();
                } else {
                    startSequentialDownload();
                }
                return;
            }

            this.mHttpUtil.getContentLength(this.downloadInfo.getRequest().getUrl(), this.downloadInfo.getRequest().getRequestHeaders(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        int code = response.code();
                        // Only 200 counts as success here; a 206 or any other code ends in an
                        // error message.
                        if (code != 200) {//请求不成功
                            close(response.body());
                            sendFailMessage(new Exception("下载异常,错误状态码:" + code));
                            return;
                        }
                        // contentLength is -1 when the server sends no length, which forces the
                        // sequential branch below.
                        mFileLength = response.body().contentLength();
                        downloadInfo.setTotalBytes(mFileLength);
                        downloadInfo.setResponseMimeType(response.body().contentType() != null ? response.body().contentType().toString() : null);

                        String isAcceptRanges = response.header("Accept-Ranges");
                        close(response.body());
                        // onBegin fires before the mode is chosen and before isInit is set.
                        mListner.onBegin(downloadInfo.getRequest(), downloadInfo.getTotalBytes(), downloadInfo.getResponseMimeType());
                        // Example: "Accept-Ranges: bytes" with 50 MB gives 4 parallel parts; a
                        // missing header, "none" or an unknown length gives one sequential stream.
                        if (TextUtils.isEmpty(isAcceptRanges) || !isAcceptRanges.equalsIgnoreCase("bytes") || mFileLength <= 0) {//不支持断点续传
                            initDownloadInfo(1);
                            startSequentialDownload();
                        } else {//支持断点续传
                            supportParallel = true;
                            initDownloadInfo(DownloadManager.getThreadNum(mFileLength));
                            startParallelDownload();
                        }
                        // Reached only if the chosen start did not throw; otherwise isInit stays
                        // false and the next start probes again.
                        isInit = true;
                    } catch (Exception e) {
                        sendFailMessage(e);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    sendFailMessage(e);
                }
            });

        } catch (IOException e) {
            sendFailMessage(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks every part as started, then preallocates the shared file so each part can write at its
     * own offset in any order. Example: 52,428,800 bytes in 4 parts gives blockSize 13,107,200,
     * part 0 covers 0..13,107,199 and part 3 covers 39,321,600..52,428,799; with 10 bytes in 4
     * parts the last part takes the remainder, 6..9.
     */
    private void startParallelDownload() throws IOException {
        for (int i = 0; i < THREAD_COUNT; i++) {
            childThreadStatusMap.put(i, 1);
        }
        mTmpFile = new File(downloadInfo.getTmpDir(), "download.tmp");
        if (!mTmpFile.getParentFile().exists()) {
            mTmpFile.getParentFile().mkdirs();
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(mTmpFile, "rw");
        // setLength keeps bytes already in the file, so a resumed run keeps data written by
        // earlier runs.
        randomAccessFile.setLength(mFileLength);//创建文件大小
        randomAccessFile.close();
        long blockSize = mFileLength / THREAD_COUNT;//将要下载的文件平均分成threadnum份
        for (int threadId = 0; threadId < THREAD_COUNT; threadId++) {
            long startIndex = threadId * blockSize;//线程开始下载的位置
            long endIndex = (threadId + 1) * blockSize - 1;//线程结束下载的位置
            if (threadId == (THREAD_COUNT - 1)) {//最后一个线程下载到文件结尾
                endIndex = mFileLength - 1;
            }
            // Each part begins with a retry count of 0.
            downloadBlockWithFailRetry(startIndex, endIndex, threadId, 0);
        }
    }

    /**
     * Without range support there is no offset to resume from, so any old temporary file is
     * deleted and the stream is written from byte 0; a resume after pause starts over.
     */
    private void startSequentialDownload() {
        try {
            childThreadStatusMap.put(0, 1);
            mTmpFile = new File(downloadInfo.getTmpDir(), "download.tmp");
            if (!mTmpFile.getParentFile().exists()) {
                mTmpFile.getParentFile().mkdirs();
            }

            if(mTmpFile.exists()){
                mTmpFile.delete();
            }
            mHttpUtil.downloadFile(this.downloadInfo.getRequest().getUrl(),this.downloadInfo.getRequest().getRequestHeaders(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        int code = response.code();
                        // Unlike the probe, 206 is accepted here as well as 200.
                        if (code != 200 && code != 206) {//请求不成功
                            close(response.body());
                            sendFailMessage(new Exception("下载异常，错误状态码:" + code));
                            return;
                        }
                        InputStream is = response.body().byteStream();

                        // FileOutputStream truncates, so the file always holds only this run's
                        // bytes.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mTmpFile));
                        byte[] buff = new byte[4096];
                        int len;
                        long offest = 0;
                        while ((len = is.read(buff))> 0) {
                            if (cancel) {//取消

                                close(bos,is,response.body());
                                cleanFile(mTmpFile);
                                sendStatusMessage(0, MSG_CANCEL);
                                return;
                            } else if (pause) {//暂停
                                close(bos,is,response.body());
                                sendStatusMessage(0, MSG_PAUSE);
                                return;
                            } else {
                                bos.write(buff, 0, len);
                                offest += len;
                                // For the single part, progress is simply the bytes written so
                                // far.
                                mProgress[0] = offest;
                                // A message is posted per chunk; the message thread throttles how
                                // often the listener hears.
                                handler.sendEmptyMessage(MSG_PROGRESS);
                            }
                        }
                        close(bos,is,response.body());
                        sendStatusMessage(0, MSG_FINISH);
                    } catch (Exception e) {
                        sendFailMessage(e);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    sendFailMessage(e);
                }
            });
        } catch (Exception e) {
            sendFailMessage(e);
        }
    }

    /**
     * 线程与自动重试机制
     */
    private void downloadBlockWithFailRetry(final long startIndex, final long endIndex, final int threadId, final int retryTime) {
        try {
            downloadBlock(startIndex, endIndex, threadId, retryTime);
        } catch (IOException e) {
            if (retryTime < MAX_RETRY && isDownloading) {
                downloadBlockWithFailRetry(startIndex, endIndex, threadId, retryTime + 1);
            } else {
                sendFailMessage(e);
            }
        } catch (Exception e) {
            sendFailMessage(e);
        }
    }

    /**
     * Fetches one part by byte range into the shared file; thread_<id>.data holds the absolute
     * offset of the next byte as decimal text, which lets a later run or a retry continue where
     * this one stopped.
     */
    private void downloadBlock(final long startIndex, final long endIndex, final int threadId, final int retryTime) throws IOException {
        //分配请求网络
        final File cacheFile = new File(downloadInfo.getTmpDir(), "thread_" + threadId + ".data");
        mCacheFiles[threadId] = cacheFile;
        // Opening in "rwd" mode creates the file when missing and writes each update through to
        // storage; a new empty file makes readLine return null, parseLong throw
        // NumberFormatException, and the part start from startIndex.
        final RandomAccessFile cacheAccessFile = new RandomAccessFile(cacheFile, "rwd");
        long finalStartIndex = startIndex;
        if (cacheFile.exists()) {
            //比较以记录文件下载完毕的位置
            String startIndexStr = cacheAccessFile.readLine();
            try {
                finalStartIndex = Long.parseLong(startIndexStr);
            } catch (NumberFormatException e) {
                // 无有效记录时从块起始位置下载
            }
        }

        // A position past endIndex means an earlier run already wrote this block.
        if (finalStartIndex > endIndex) {//此块已经下载完毕
            // Reports the part finished without making a request, so confirmComplete can still
            // succeed on resume.
            close(cacheAccessFile);
            sendStatusMessage(threadId, MSG_FINISH);
            return;
        }
        // Copied into a final local so the anonymous callback can use it.
        final long finalStartIndex1 = finalStartIndex;
        mHttpUtil.downloadFileByRange(downloadInfo.getRequest().getUrl(),downloadInfo.getRequest().getRequestHeaders(), finalStartIndex, endIndex, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                RandomAccessFile tmpAccessFile = null;
                try {
                    int code = response.code();
                    // Accepts 206, or 200 only when the requested range is the whole file from 0,
                    // where a full-body reply is the same data; this covers a single part when
                    // getThreadNum returns 1.
                    if (code != 206 && (code != 200 || finalStartIndex1 != 0 || endIndex != mFileLength - 1)) {//请求不成功
                        close(cacheAccessFile, response.body());
                        sendFailMessage(new Exception("下载异常，错误状态码:" + code));
                        return;
                    }
                    is = response.body().byteStream();

                    tmpAccessFile = new RandomAccessFile(mTmpFile, "rw");
                    // Writes start at the saved offset, not the block start, so resumed parts do
                    // not rewrite bytes.
                    tmpAccessFile.seek(finalStartIndex1);
                    byte[] buff = new byte[4096];
                    int len;
                    long offest = 0;
                    while ((len = is.read(buff)) > 0) {
                        if (cancel) {//取消
                            close(tmpAccessFile,cacheAccessFile,is,response.body());
                            cleanFile(cacheFile);
                            sendStatusMessage(threadId, MSG_CANCEL);
                            return;
                        } else if (pause) {//暂停
                            close(tmpAccessFile,cacheAccessFile,is,response.body());
                            sendStatusMessage(threadId, MSG_PAUSE);
                            return;
                        } else {
                            tmpAccessFile.write(buff, 0, len);
                            offest = offest + len;
                            //更新进度文件位置
                            long currentPositon = finalStartIndex1 + offest;
                            // The record is overwritten from byte 0; offsets only grow, so the new
                            // text is never shorter than the old and no stale digits remain.
                            cacheAccessFile.seek(0);
                            String content = currentPositon + "";
                            cacheAccessFile.write(content.getBytes("UTF-8"));
                            // Progress counts the part's bytes from the block start, including
                            // earlier runs, e.g. block start 13,107,200 and position 13,200,000
                            // give 92,800.
                            mProgress[threadId] = currentPositon - startIndex;
                            handler.sendEmptyMessage(MSG_PROGRESS);
                        }
                    }
                    close(tmpAccessFile,cacheAccessFile,is,response.body());
                    sendStatusMessage(threadId, MSG_FINISH);
                } catch (Exception e) {
                    // A retry goes through downloadBlock again, which reopens the files and
                    // rereads the saved offset, so it continues rather than restarts the part.
                    close(tmpAccessFile,cacheAccessFile,is,response.body());
                    if (e instanceof IOException && retryTime < MAX_RETRY && isDownloading) {
                        downloadBlockWithFailRetry(startIndex, endIndex, threadId, retryTime + 1);
                    } else {
                        sendFailMessage(e);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures use the same single-retry budget as read errors.
                if (retryTime < MAX_RETRY && isDownloading) {
                    downloadBlockWithFailRetry(startIndex, endIndex, threadId, retryTime + 1);
                } else {
                    sendFailMessage(e);
                }
            }
        });
    }

    /**
     * 下载失败
     */
    private void sendFailMessage(Exception e) {
        // The text is the exception message, or toString when there is none; no part state is
        // recorded, so each failing part posts its own error.
        Message msg = handler.obtainMessage();
        msg.what = MSG_ERROR;
        msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
        handler.sendMessage(msg);
    }

    private void sendStatusMessage(int threadId, int what) {
        // The state is stored before posting so the message thread's all-parts check already sees
        // this part.
        childThreadStatusMap.put(threadId, what);
        handler.sendEmptyMessage(what);
    }

    /**
     * 监听子线程进度情况
     */
    class HandleMsg extends Thread {

        /**
         * The Handler is built after Looper.prepare so it binds to this thread's Looper; the latch
         * is released only after that, then the loop runs until a quit.
         */
        public void run() {
            Looper.prepare();
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mListner == null) return;
                    switch (msg.what) {
                        case MSG_PROGRESS:

                            //计算进度
                            long millis = SystemClock.uptimeMillis();
                            // Reports at most once per 800 ms and only while downloading, so chunk
                            // messages arriving after a pause or cancel are dropped.
                            if (isDownloading && millis - lastMilliSec > 800) {

                                long totalOffset = 0;
                                int len = mProgress.length;
                                for (int i = 0; i < len; i++) {
                                    totalOffset += mProgress[i];
                                }


                                // Example: 26,214,400 summed bytes of 52,428,800 gives 50.
                                final long progress = mFileLength > 0 ? totalOffset * 100 / mFileLength : 0;

                                long speed = 0;
                                // Below a two-second gap the byte delta is scaled to per second
                                // with the divisor capped at 1000 ms: 1,000,000 bytes over 900 ms
                                // gives 1,111,111 B/s, while a 1,500 ms gap divides by 1000;
                                // longer gaps report 0.
                                if (millis - lastMilliSec < 2 * 1000) {
                                    final long offestMillis = Math.min(1000, millis - lastMilliSec);
                                    speed = 1000 * (totalOffset - lastOffset) / offestMillis;
                                }

                                lastMilliSec = millis;
                                lastOffset = totalOffset;

                                //更新进度
                                downloadInfo.setDownloadedBytes(totalOffset);
                                downloadInfo.setTotalBytes(mFileLength);
                                downloadInfo.setProgress(progress);
                                downloadInfo.setDownloadedBytesPerSecond(speed);
                                //广播进度
                                mListner.onProgress(downloadInfo.getRequest(), downloadInfo.getDownloadedBytes(), downloadInfo.getTotalBytes(), downloadInfo.getProgress(), downloadInfo.getDownloadedBytesPerSecond());
                            }
                            break;

                        case MSG_FINISH:
                            // Each part posts MSG_FINISH; only the one that finds every part
                            // finished goes on.
                            if (!confirmComplete()) return;//等待其他子线程结束

                            File destFile = new File(downloadInfo.getRequest().getDestFullFilename());
                            // renameTo signals failure by returning false, not by throwing, so it
                            // is turned into an error message here.
                            if (!mTmpFile.renameTo(destFile)) {
                                sendFailMessage(new Exception("文件移动失败"));
                                break;
                            }
                            //清除临时文件
                            cleanFile(mCacheFiles);
                            resetStutus();
                            isComplete = true;
                            downloadInfo.setStatus(TaskStatus.COMPLETED);
                            mListner.onCompleted(downloadInfo.getRequest());
                            // A finished or cancelled task is done with its message thread; a
                            // paused or failed one keeps it for resumeTask.
                            getLooper().quit();
                            break;

                        case MSG_PAUSE://暂停
                            // Runs only once every part is paused or already finished; earlier
                            // part messages return without action.
                            if (!confirmPausedOrCancelStatus(MSG_PAUSE)) return;//如果所有均处于暂停或者完成状态才执行
                            resetStutus();
                            downloadInfo.setStatus(TaskStatus.SUSPENDED);
                            mListner.onPause(downloadInfo.getRequest());

                            break;

                        case MSG_CANCEL:
                            // Runs only once every part is cancelled or finished.
                            if (!confirmPausedOrCancelStatus(MSG_CANCEL)) return;//如果所有均处于取消或者完成状态才执行
                            resetStutus();
                            cleanFile(mCacheFiles);
                            // Part progress is zeroed along with the deleted position files.
                            mProgress = new long[THREAD_COUNT];
                            downloadInfo.setStatus(TaskStatus.FAILED);
                            downloadInfo.setFailedMsg("用户取消下载");
                            mListner.onFailed(downloadInfo.getRequest(),downloadInfo.getFailedMsg());
                            getLooper().quit();
                            break;

                        case MSG_ERROR:
                            // resetStutus clears isDownloading, then pause() sets the flag so
                            // parts still reading stop at their next chunk and post MSG_PAUSE,
                            // which can later report onPause; the flag stays set until the next
                            // start.
                            resetStutus();
                            pause();
                            downloadInfo.setStatus(TaskStatus.FAILED);
                            downloadInfo.setFailedMsg(msg.obj.toString());
                            mListner.onFailed(downloadInfo.getRequest(),downloadInfo.getFailedMsg());
                            break;

                        default:
                            break;
                    }
                }
            };
            handlerReady.countDown();
            Looper.loop();
        }
    }

    /**
     * Null entries are skipped; nulling afterwards clears only the varargs array, not the callers'
     * variables.
     */
    private void close(Closeable... closeables) {
        final int len = closeables.length;
        try {
            for (int i = 0; i < len; i++) {
                Closeable closeable = closeables[i];
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < len; i++) closeables[i] = null;
        }
    }

    /**
     * A null array or null entries are skipped, and the result of delete is not checked.
     */
    private void cleanFile(File... files) {
        if (files == null) return;
        for (File f : files) {
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Only sets the flag; the listener hears onPause once every part has stopped or finished.
     */
    public void pause() {
        pause = true;
    }

    /**
     * The temporary file is deleted at once. When nothing is downloading the listener is told
     * directly and the message thread is quit, so this task cannot be used again; during a
     * download the parts report MSG_CANCEL instead.
     */
    public void cancel() {
        cancel = true;
        cleanFile(mTmpFile);
        if(!isDownloading){
            //直接通知
            if (mListner != null){
                cleanFile(mCacheFiles);
                resetStutus();
                downloadInfo.setFailedMsg("用户取消下载任务");
                mListner.onFailed(downloadInfo.getRequest(),downloadInfo.getFailedMsg());
            }
            handler.getLooper().quit();
        }

    }

    /**
     * Called before each start and on every final message, so flags from one run never carry into
     * the next.
     */
    private void resetStutus() {
        pause = false;
        cancel = false;
        isDownloading = false;
    }

    /**
     * An empty map counts as complete; keys are part ids 0..THREAD_COUNT-1, rewritten each run.
     */
    private boolean confirmComplete() {
        for (Integer code : childThreadStatusMap.values()) {
            if (!code.equals(MSG_FINISH)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Finished parts count as settled, so a pause that lands after some parts completed still
     * reports.
     */
    private boolean confirmPausedOrCancelStatus(int status) {
        for (Integer code : childThreadStatusMap.values()) {
            if (!code.equals(MSG_FINISH) && !code.equals(status)) {
                return false;
            }
        }
        return true;
    }


    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isComplete() {
        return isComplete;
    }
}
