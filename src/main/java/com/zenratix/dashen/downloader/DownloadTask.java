/*
 * Downloads one URL into a temp file and renames it to the destination, splitting the file into
 * byte ranges fetched in parallel when the server answers "Accept-Ranges: bytes" with a positive
 * length, and otherwise fetching the whole body in one request. start() first probes the length,
 * then dispatches the blocks. Each range block writes at its own offset, saves the offset it has
 * reached in its own cache file so a later start() can resume, and records its progress in a
 * shared array. Every outcome is posted as a message to a looper thread owned by the task, which
 * sums progress, waits until all blocks agree before completing, pausing or cancelling, and calls
 * the listener. The volatile pause and cancel flags are polled between chunks, so pause() and
 * cancel() take effect at the next read.
 */
package com.zenratix.dashen.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratix.dashen.bean.DownloadingSubState;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 断点下载文件
 */
public class DownloadTask {

    /**
     * Sizes in bytes; MB_10 to MB_400 are the cut-offs getThreadNum uses to choose how many blocks
     * a file is split into.
     */
    public static final long G_1 = 1024 * 1024 * 1024;
    public static final long MB_1 = 1024 * 1024;
    public static final long MB_10 = MB_1 * 10;
    public static final long MB_100 = MB_1 * 100;
    public static final long MB_200 = MB_1 * 200;
    public static final long MB_400 = MB_1 * 400;
    private DownloadListener mListner;

    /**
     * Number of blocks; initDownloadInfo replaces the default 4 before any block starts, and the
     * same value sizes mProgress and mCacheFiles.
     */
    private int THREAD_COUNT = 4;
    /**
     * A retry happens only while the counter, starting at 0, is below this value, so each block
     * gets at most one retry.
     */
    private final int MAX_RETRY = 1;
    private HttpUtil mHttpUtil;

    /**
     * Set once the length probe has chosen a mode and sized the arrays, so a later start() resumes
     * in that mode without probing again.
     */
    private volatile boolean isInit;
    private volatile boolean isDownloading = false;
    private volatile boolean isComplete = false;
    //暂停标志
    private volatile boolean pause;
    //取消下载
    private volatile boolean cancel;
    /**
     * Bytes finished per block, indexed by block number; download callbacks write it and the
     * handler thread sums it.
     */
    private long[] mProgress;
    /**
     * Comes from the probe's Content-Length, which OkHttp reports as -1 when absent; a value of 0
     * or less forces sequential mode and makes the percent 0.
     */
    private long mFileLength;
    private File mTmpFile;

    /**
     * Maps each block index to the last MSG_ code it reported; the handler checks all entries
     * before acting on a finish, pause or cancel.
     */
    private Map<Integer, Integer> childThreadStatusMap = new ConcurrentHashMap<>();
    private DownloadInfo downloadInfo;
    /**
     * Assigned on the HandleMsg thread once its Looper is prepared; every send method posts
     * through it.
     */
    private Handler handler;
    /**
     * True only when the probe saw "Accept-Ranges: bytes" and a positive length; it picks the mode
     * again on resume.
     */
    private boolean supportParallel;

    /**
     * The message thread starts here, so each task owns one looper thread, which ends when a
     * confirmed finish, pause or cancel, or any error message, quits its looper.
     */
    DownloadTask(DownloadRequest request, DownloadListener listner) {
        downloadInfo = new DownloadInfo(request);
        this.mListner = listner;
        mHttpUtil = HttpUtil.getInstance();
        //开启线程，处理Handler的消息队列,负责把进度回调到listner
        new HandleMsg().start();
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * 初始化数据结构
     *
     * @param block
     */
    private void initDownloadInfo(int block) {
        // Called once from the probe callback, with 1 for sequential mode or with getThreadNum's
        // result; the arrays are sized here and filled per block later.
        THREAD_COUNT = block;
        mProgress = new long[THREAD_COUNT];
        mCacheFiles = new File[THREAD_COUNT];
    }

    /**
     * synchronized makes checking and setting isDownloading atomic between concurrent callers; the
     * transfer itself continues in the HTTP callbacks.
     */
    public synchronized void start() {
        try {
            //已经在下载了,直接返回
            if (isDownloading) {
                return;
            }
            // Clears a pause or cancel flag left from an earlier run before the task is marked
            // active; otherwise a resumed block would stop at its first chunk.
            resetStutus();
            isDownloading = true;
            //如果下载任务只是暂停了，则直接开始下载
            if (isInit) {
                // On resume, parallel blocks reread their cache files and continue from their
                // saved offsets, while sequential mode deletes the temp file and starts again from
                // byte 0.
                if (supportParallel) {
                    startParallelDownload();
                } else {
                    startSequentialDownload();
                }
                return;
            }
            //首先获取远程文件的长度
            mHttpUtil.getContentLength(
                    downloadInfo.getRequest().getUrl(),
                    downloadInfo.getRequest().getRequestHeaders(),
                    new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            sendFailMessage(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The probe accepts only 200; any other code, 206 included, fails
                                // the task before a mode is chosen.
                                if (response.code() != HttpURLConnection.HTTP_OK) {
                                    close(response.body());
                                    sendFailMessage(new Exception("下载异常,错误状态码:" + response.code()));
                                    return;
                                }
                                mFileLength = response.body().contentLength();
                                downloadInfo.setTotalBytes(mFileLength);
                                okhttp3.MediaType contentType = response.body().contentType();
                                downloadInfo.setResponseMimeType(contentType == null ? null : contentType.toString());

                                String acceptRanges = response.header("Accept-Ranges");
                                close(response.body());

                                mListner.onBegin(downloadInfo.getRequest(), downloadInfo.getTotalBytes(), downloadInfo.getResponseMimeType());

                                // Example: a 150 MB file with "Accept-Ranges: bytes" takes the
                                // parallel path with 6 blocks; a 5 MB file with the same header
                                // also goes parallel, but as one block covering bytes 0 to
                                // length-1.
                                if (TextUtils.isEmpty(acceptRanges)
                                        || !acceptRanges.equalsIgnoreCase("bytes")
                                        || mFileLength <= 0) {
                                    initDownloadInfo(1);
                                    startSequentialDownload();
                                } else {
                                    supportParallel = true;
                                    initDownloadInfo(getThreadNum(mFileLength));
                                    startParallelDownload();
                                }
                                // Set only after the chosen download has been dispatched, so if
                                // anything before this throws, the next start() probes the length
                                // again.
                                isInit = true;
                            } catch (Exception e) {
                                sendFailMessage(e);
                            }

                        }
                    });
        } catch (Exception e) {
            sendFailMessage(e);
            e.printStackTrace();
        }
    }

    /**
     * Under 10 MB gives 1 block, under 100 MB 4, under 200 MB 6, under 400 MB 8, and anything
     * larger 10; a null length gives 1.
     */
    private int getThreadNum(Long fileSelect) {
        if (null != fileSelect && fileSelect >= MB_10) {
            if (fileSelect < MB_100) {
                return 4;
            } else if (fileSelect < MB_200) {
                return 6;
            } else if (fileSelect < MB_400) {
                return 8;
            } else {
                return 10;
            }
        } else {
            return 1;
        }
    }

    /**
     * 并行下载文件
     */
    private void startParallelDownload() throws IOException {
        //初始化各线程的状态
        for (int i = 0; i < THREAD_COUNT; i++) {
            // Every block starts in the progress state, so confirmComplete stays false until each
            // one has reported MSG_FINISH.
            childThreadStatusMap.put(i, MSG_PROGRESS);
        }
        //保存文件总大小到本地文件
        mTmpFile = new File(downloadInfo.getTmpDir(), "download.tmp");
        if (!mTmpFile.getParentFile().exists()) {
            mTmpFile.getParentFile().mkdirs();
        }

        //"rw": Open for reading and writing, as if by RandomAccessFile.
        RandomAccessFile raf = new RandomAccessFile(mTmpFile, "rw");
        try {
            // Presizing the temp file lets each block seek to its own offset and write on its own;
            // on resume the same length is set again, so data already written is kept.
            raf.setLength(mFileLength);
        } finally {
            close(raf);
        }
        //计算每个线程下载的长度
        long perSize = mFileLength / THREAD_COUNT;
        // Example: 103 bytes over 4 blocks gives perSize 25 and the ranges 0-24, 25-49, 50-74 and
        // 75-102, with the last block taking the 3 leftover bytes.
        for (int i = 0; i < THREAD_COUNT; i++) {
            long startIndex = i * perSize;
            //最后一个线程可能需要多下载余数
            long endIndex = (i + 1) * perSize - 1;
            if (i == THREAD_COUNT - 1) {
                endIndex = mFileLength - 1;
            }
            // Blocks are dispatched one after another with the retry counter at 0, and each
            // block's data comes back through its own callback.
            downloadBlockWithFailRetry(startIndex, endIndex, i, 0);
        }
    }

    /**
     * 串行下载文件，当文件太小，或服务器不支持并发下载时调用
     */
    private void startSequentialDownload() {
        try {
            // Only block 0 is tracked, matching the one-element arrays that initDownloadInfo(1)
            // creates for this mode.
            childThreadStatusMap.put(0, MSG_PROGRESS);
            mTmpFile = new File(downloadInfo.getTmpDir(), "download.tmp");
            if (!mTmpFile.getParentFile().exists()) {
                mTmpFile.getParentFile().mkdirs();
            }
            // The body is always rewritten from byte 0, so a partial temp file from a paused run
            // is thrown away rather than resumed.
            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }

            mHttpUtil.downloadFile(
                    downloadInfo.getRequest().getUrl(),
                    downloadInfo.getRequest().getRequestHeaders(),
                    new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            sendFailMessage(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            InputStream is = null;
                            BufferedOutputStream bos = null;
                            try {
                                // Both 200 and 206 are accepted here, unlike the probe in start().
                                if (response.code() != HttpURLConnection.HTTP_OK
                                        && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                                    close(response.body());
                                    sendFailMessage(new Exception("下载异常，错误状态码:" + response.code()));
                                    return;
                                }
                                is = response.body().byteStream();
                                bos = new BufferedOutputStream(new FileOutputStream(mTmpFile));
                                long progress = 0;
                                int len = -1;
                                byte[] buffer = new byte[1024 * 4];
                                while ((len = is.read(buffer)) > 0) {
                                    // The flags are checked after a read and before its write, so
                                    // the chunk just read is dropped; cancel also deletes the
                                    // partial temp file.
                                    if (cancel){
                                        close(bos, is, response.body());
                                        cleanFile(mTmpFile);
                                        sendStatusMessage(0, MSG_CANCEL);
                                        return;
                                    }
                                    if (pause) {
                                        close(bos, is, response.body());
                                        sendStatusMessage(0, MSG_PAUSE);
                                        return;
                                    }
                                    bos.write(buffer, 0, len);
                                    progress += len;
                                    // mProgress[0] holds the running byte count; the handler cuts
                                    // these frequent messages down to one report per 800 ms.
                                    mProgress[0] = progress;
                                    handler.sendEmptyMessage(MSG_PROGRESS);
                                }
                                close(bos, is, response.body());
                                sendStatusMessage(0, MSG_FINISH);
                            } catch (Exception e) {
                                // Passing streams that are still null is fine, because close()
                                // skips null entries; this covers a failure before is or bos was
                                // opened.
                                close(bos, is, response.body());
                                sendFailMessage(e);
                            }
                        }
                    });
        } catch (Exception e) {
            sendFailMessage(e);
        }
    }

    /**
     * 下载某一块内容 如果失败则进行一次重试
     *
     * @param startIndex 下载的起点
     * @param endIndex   下载的终点
     */
    private void downloadBlockWithFailRetry(long startIndex, long endIndex, int threadId, int retry) {

        try {
            // An IOException thrown directly by downloadBlock, for example while opening the cache
            // file, is retried once while the task is active; any other exception fails the whole
            // task at once.
            downloadBlock(startIndex, endIndex, threadId, retry);
        } catch (IOException e) {
            // isDownloading is false once the handler has processed a finish, pause, cancel or
            // error, so no retry starts after the task has stopped.
            if (retry < MAX_RETRY && isDownloading) {
                downloadBlockWithFailRetry(startIndex, endIndex, threadId, retry + 1);
            } else {
                sendFailMessage(e);
            }
        } catch (Exception e) {
            sendFailMessage(e);
        }
    }

    /**
     * One cache file per block, kept so that finish and cancel can delete all of them; entries
     * stay null for blocks not yet started.
     */
    private File[] mCacheFiles;

    /**
     * 下载某一块内容
     *
     * @param startIndex 下载的起点
     * @param endIndex   下载的终点
     */
    private void downloadBlock(final long startIndex, final long endIndex, final int threadId, final int retry) throws IOException {
        //首先判断该线程是否已经下载过了,如果已经下载过了就可以跳过了
        final File cacheFile = new File(downloadInfo.getTmpDir(), "thread_" + threadId + ".data");
        mCacheFiles[threadId] = cacheFile;
        // "rwd" writes each rewrite of the offset text through to storage synchronously, and
        // opening the file in this mode creates it when it is missing.
        final RandomAccessFile cacheAccessFile = new RandomAccessFile(cacheFile, "rwd");
        long tempStartIndex = startIndex;

        //已经下载过一部分,就从缓存文件读下载过的值
        if (cacheFile.exists()) {
            // The offset is written without a line terminator, so readLine returns the whole saved
            // text.
            String startIndexStr = cacheAccessFile.readLine();
            try {
                // The cache file holds the absolute byte offset this block has reached, as decimal
                // text. A new, empty cache file reads back as null, which parseLong rejects, so the
                // block starts from startIndex.
                tempStartIndex = Long.parseLong(startIndexStr);
            } catch (NumberFormatException e) {
                //解析失败则从起点开始下载
            }
        }
        //已经下载完了，就不需要再下载了
        if (tempStartIndex > endIndex) {
            // A block whose saved offset is past its end reports finished without making a
            // request.
            close(cacheAccessFile);
            sendStatusMessage(threadId, MSG_FINISH);
            return;
        }
        // finalStartIndex is the resume point used for the Range request and the seek, while
        // startIndex stays the block's first byte for progress and retries.
        final long finalStartIndex = tempStartIndex;
        //执行下载片段的逻辑
        mHttpUtil.downloadFileByRange(downloadInfo.getRequest().getUrl(), downloadInfo.getRequest().getRequestHeaders(), finalStartIndex, endIndex,
                new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        //如果失败，则重试一下,等于0的时候重试是一次操作,不要误与第一次调用弄混
                        if (retry < MAX_RETRY && isDownloading) {
                            // The retry passes the original startIndex, and downloadBlock rereads
                            // the cache file, so bytes saved before the failure are not fetched
                            // again.
                            downloadBlockWithFailRetry(startIndex, endIndex, threadId, retry + 1);
                        } else {
                            sendFailMessage(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        RandomAccessFile file = null;
                        try {
                            //避免一些特殊情况
                            if (response.code() != HttpURLConnection.HTTP_PARTIAL
                                    && (response.code() != HttpURLConnection.HTTP_OK
                                    || finalStartIndex != 0 || endIndex != mFileLength - 1)) {
                                // Reached for any code other than 206, and for 200 unless the
                                // range asked for is the whole file, 0 to mFileLength - 1, since a
                                // 200 body starts at byte 0 and would otherwise be written at the
                                // wrong offset.
                                close(cacheAccessFile, response.body());
                                sendFailMessage(new Exception("下载异常，错误状态码:" + response.code()));
                                return;
                            }
                            InputStream is = response.body().byteStream();
                            //随机写文件的时候从哪个位置开始写
                            file = new RandomAccessFile(mTmpFile, "rw");
                            //把文件的指针移动到该位置，从下一个字节开始写入
                            file.seek(finalStartIndex);
                            long total = 0;
                            int len = -1;
                            byte[] buffer = new byte[1024 * 4];
                            while ((len = is.read(buffer)) > 0) {
                                // Only this block's cache file is deleted here; cancel() already
                                // removed the temp file.
                                if (cancel){
                                    close(file, cacheAccessFile, is, response.body());
                                    cleanFile(cacheFile);
                                    sendStatusMessage(threadId, MSG_CANCEL);
                                    return;
                                }
                                // The cache file keeps the last saved offset, which is where the
                                // next start() resumes this block.
                                if (pause) {
                                    close(file, cacheAccessFile, is, response.body());
                                    sendStatusMessage(threadId, MSG_PAUSE);
                                    return;
                                }
                                file.write(buffer, 0, len);
                                total += len;
                                //记录当前下载进度
                                long progress = finalStartIndex + total;
                                // The data chunk is written before the offset is saved, so a stop
                                // between the two leaves a saved offset that never runs ahead of
                                // the bytes on disk.
                                cacheAccessFile.seek(0);
                                // Example: a block 25-49 resumed from saved offset 30 reaches
                                // progress 35 after 5 more bytes, so mProgress becomes 35 - 25 =
                                // 10, which counts bytes from earlier runs as well.
                                cacheAccessFile.write((progress + "").getBytes("UTF-8"));
                                //计算当前进度
                                mProgress[threadId] = progress - startIndex;
                                //发送进度消息
                                handler.sendEmptyMessage(MSG_PROGRESS);
                            }
                            close(file, cacheAccessFile, is, response.body());
                            sendStatusMessage(threadId, MSG_FINISH);
                        } catch (Exception e) {
                            // Only IOExceptions are retried, and only once while the task is still
                            // active; anything else reports a failure.
                            close(file, cacheAccessFile, response.body());
                            //如果失败，则重试一下,等于0的时候重试是一次操作,不要误与第一次调用弄混
                            if (e instanceof IOException && retry < MAX_RETRY && isDownloading) {
                                downloadBlockWithFailRetry(startIndex, endIndex, threadId, retry + 1);
                            } else {
                                sendFailMessage(e);
                            }
                        }

                    }
                });
    }

    /**
     * The same codes serve as block states in childThreadStatusMap: MSG_PROGRESS is the starting
     * state, and MSG_FINISH, MSG_PAUSE and MSG_CANCEL are both events and final block states.
     */
    private static final int MSG_PROGRESS = 0X01;
    private static final int MSG_FINISH = 0X02;
    private static final int MSG_PAUSE = 0X03;
    private static final int MSG_CANCEL = 0X04;
    private static final int MSG_ERROR = 0X05;
    /**
     * Uptime and byte total at the last progress report, used to throttle reports and to compute
     * speed.
     */
    private long lastMilliSec;
    private long lastOffset;

    /**
     * 使用Handler来处理各线程发过来的消息,监听器的回调在该线程中执行
     * Handler的运行依赖于MessageQueue和Looper
     */
    class HandleMsg extends Thread {
        @Override
        public void run() {
            //Handler需要MessageQueue和Looper,Handler有两种使用模式,如果出现线程中直接使用Handler,这里为了在子线程中使用Handler,需要这样子设置
            Looper.prepare();
            // Built after Looper.prepare(), so the no-argument Handler binds to this thread's
            // looper and every listener callback below runs on this thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mListner == null) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_PROGRESS:
                            //计算当前下载进度
                            long currentMilliSec = SystemClock.uptimeMillis();
                            // Example: after a report, a progress message 500 ms later is dropped,
                            // and the first one arriving more than 800 ms later is reported.
                            if (!isDownloading || (currentMilliSec - lastMilliSec <= 800)) {//减少下载进度回调频度
                                break;
                            }
                            int blockNum = mProgress.length;
                            long currentProgress = 0;
                            //计算总进度
                            for (int i = 0; i < blockNum; i++) {
                                currentProgress += mProgress[i];
                            }
                            // Example: 52 of 103 bytes gives 52 * 100 / 103 = 50 percent, by
                            // integer division.
                            long progress = mFileLength > 0 ? (currentProgress * 100 / mFileLength) : 0;
                            long bytesPerSecond = 0;
                            // Speed is computed only when the last report is under 2000 ms old,
                            // with the interval capped at 1000 ms: 3,000,000 new bytes over a 1500
                            // ms gap give 3,000,000 bytes per second, and a longer gap reports 0.
                            // The 800 ms check above keeps the divisor from being zero.
                            if (currentMilliSec - lastMilliSec < 2000){
                                long intervelMills = Math.min(1000, currentMilliSec - lastMilliSec);//防止长时间没发生网络请求, lastSec已经是好久之前了, 用now-lastSec, 会使得算出的数据失真,
                                bytesPerSecond = (currentProgress - lastOffset) * 1000 / intervelMills;
                            }
                            lastMilliSec = currentMilliSec;
                            lastOffset = currentProgress;

                            downloadInfo.setDownloadedBytes(currentProgress);
                            downloadInfo.setTotalBytes(mFileLength);
                            downloadInfo.setProgress(progress);
                            downloadInfo.setDownloadedBytesPerSecond(bytesPerSecond);
                            mListner.onProgress(downloadInfo.getRequest(), downloadInfo.getDownloadedBytes(), downloadInfo.getTotalBytes(), downloadInfo.getProgress(), downloadInfo.getDownloadedBytesPerSecond(), DownloadingSubState.VIDEO_DOWNLOADING);
                            break;
                        // Each block sends its own MSG_FINISH, so messages from blocks that finish
                        // early fall through until every entry in the map reads MSG_FINISH.
                        case MSG_FINISH:
                            //判断是否真的下载完成
                            if (!confirmComplete()) {
                                break;
                            }
                            //重命名文件
                            File newFile = new File(downloadInfo.getRequest().getDestFullFilename());
                            // If the rename to the requested destination fails, the task fails and
                            // the block cache files are left in place.
                            if (!mTmpFile.renameTo(newFile)) {
                                sendFailMessage(new Exception("文件移动失败"));
                                break;
                            }
                            //清理目录
                            cleanFile(mCacheFiles);
                            //通知监听器
                            resetStutus();
                            isComplete = true;
                            downloadInfo.setStatus(TaskStatus.COMPLETED);
                            mListner.onCompleted(downloadInfo.getRequest());
                            // This task's run is over (a resume starts a new task), so its
                            // message thread ends after this message.
                            getLooper().quit();
                            break;
                        case MSG_PAUSE:
                            // A pause is reported only when every block has stopped, either paused
                            // or already finished; earlier pause messages return without acting.
                            if (!confirmPausedOrCancelStatus(MSG_PAUSE)) {
                                return;
                            }
                            resetStutus();
                            downloadInfo.setStatus(TaskStatus.SUSPENDED);
                            //此处处理暂停信息
                            mListner.onPause(downloadInfo.getRequest());
                            getLooper().quit();
                            break;
                        case MSG_CANCEL:
                            if (!confirmPausedOrCancelStatus(MSG_CANCEL)) {
                                return;
                            }
                            cleanFile(mCacheFiles);
                            resetStutus();
                            // Progress is zeroed to match the block cache files that were just
                            // deleted.
                            mProgress = new long[THREAD_COUNT];
                            downloadInfo.setStatus(TaskStatus.FAILED);
                            downloadInfo.setFailedMsg("用户取消下载");
                            //此处处理取消信息
                            mListner.onFailed(downloadInfo.getRequest(),downloadInfo.getFailedMsg());
                            getLooper().quit();
                            break;
                        case MSG_ERROR:
                            // resetStutus runs before pause() so that the pause flag stays set,
                            // stopping any block still reading at its next chunk.
                            resetStutus();
                            pause();
                            downloadInfo.setStatus(TaskStatus.FAILED);
                            // obj holds the exception's message text, which can be null, in which
                            // case a fixed fallback text is used.
                            downloadInfo.setFailedMsg(msg.obj == null ? "未知原因" : msg.obj.toString());
                            mListner.onFailed(downloadInfo.getRequest(), downloadInfo.getFailedMsg());
                            getLooper().quit();
                            break;
                    }
                }
            };
            Looper.loop();
        }

    }

    /**
     * Failures from any thread are routed through the handler, so onFailed runs on the message
     * thread; only the message text is kept, not the exception.
     */
    private void sendFailMessage(Exception e) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_ERROR;
        msg.obj = e.getMessage();
        handler.sendMessage(msg);
    }


    /**
     * The block's status is stored before the message is sent, so the handler sees it when it
     * checks all blocks.
     */
    private void sendStatusMessage(int childThreadId, int status) {
        childThreadStatusMap.put(childThreadId, status);
        handler.sendEmptyMessage(status);
    }

    /**
     * Null entries are skipped, so callers can pass streams that were never opened.
     */
    private void close(Closeable... os) {
        try {
            for (Closeable o : os) {
                if (o != null) {
                    //ResponseBody、InputStream、OutputStream、RandomAccessFile都实现了Closeable
                    o.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //各个流置为null
            for (int i = 0; i < os.length; i++) {
                os[i] = null;
            }
        }
    }

    /**
     * A null array and null entries are skipped, which covers mCacheFiles before initialisation
     * and blocks that never started.
     */
    private void cleanFile(File... files) {
        if (files == null) {
            return;
        }
        for (File item : files) {
            if (item == null) {
                continue;
            }
            if (item.exists()) {
                item.delete();
            }
        }
    }

    /**
     * Only sets the flag: running reads stop at their next chunk, and the listener hears of it
     * once the handler confirms that all blocks have paused.
     */
    public void pause() {
        pause = true;
    }

    /**
     * The temp file is deleted at once; while a download is running, the read loops see the flag
     * and the handler reports the cancel.
     */
    public void cancel() {
        cancel = true;
        // 清除临时文件
        cleanFile(mTmpFile);

        // 如果下载处于暂停或者失败状态,则可以直接返回,不用再关注数据的消息的处理
        if (!isDownloading && mListner != null) {
            // With nothing running, no loop will see the flag, so cleanup and onFailed happen here
            // on the caller's thread rather than on the message thread.
            cleanFile(mCacheFiles);
            resetStutus();
            downloadInfo.setFailedMsg("用户取消下载任务");
            mListner.onFailed(downloadInfo.getRequest(),  downloadInfo.getFailedMsg());
        }
    }

    /**
     * Clears both flags and isDownloading; called before each start and after every final message.
     */
    private void resetStutus() {
        pause = false;
        cancel = false;
        isDownloading = false;
    }

    /**
     * 判断所有线程是否都完成下载
     *
     * @return
     */
    private boolean confirmComplete() {
        // Returns true only when every tracked block reports MSG_FINISH; an empty map also returns
        // true.
        for (int status : childThreadStatusMap.values()) {
            if (status != MSG_FINISH) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断所有线程是否都已完成或处于指定的暂停/取消状态
     *
     * @return
     */
    private boolean confirmPausedOrCancelStatus(int type) {
        // Example: with block states FINISH, PAUSE and PAUSE this returns true for MSG_PAUSE, but
        // any block still in MSG_PROGRESS makes it false.
        for (int status : childThreadStatusMap.values()) {
            if (status != MSG_FINISH && status != type){
                return false;
            }
        }
        return true;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * isComplete is set only by the finish handler, and nothing here resets it.
     */
    public boolean isComplete() {
        return isComplete;
    }
}
