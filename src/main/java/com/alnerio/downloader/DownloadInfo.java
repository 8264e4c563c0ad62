/*
 * Holds the serializable state of one download: the request, a temporary directory derived from
 * it, and the latest size, progress, speed, status and failure message. DownloadTask creates one
 * per task and updates it from its message thread as progress, completion, cancellation and error
 * messages arrive, so callers reading it through DownloadTask.getDownloadInfo see the most recent
 * report.
 */
package com.alnerio.downloader;

import java.io.File;
import java.io.Serializable;

public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 1063321354995324443L;
    private DownloadRequest request;//下载任务请求对象
    private String responseMimeType;//响服器请求头Mime
    /**
     * Null until the first progress report; then the sum of bytes written by all parts, including
     * bytes kept from earlier paused runs.
     */
    private Long downloadedBytes;//已经下载字节数
    private Long totalBytes;//总字节数
    /**
     * Whole percent from integer division, e.g. 26,214,400 of 52,428,800 bytes gives 50; 0 when
     * the total length is unknown.
     */
    private Long progress;//下载百分比
    /**
     * Zero when two progress samples are two seconds or more apart.
     */
    private Long downloadedBytesPerSecond;//每秒下载速率
    private int autoRetryMaxAttempts = 3;// (默认)自动重试最大连接次数
    private int autoRetryAttempts;// 自动重试尝试次数
    private TaskStatus status;//下载状态
    private File tmpDir;//临时数据文件目录
    private String failedMsg;//下载失败消息

    /**
     * The temporary directory is cacheDir/businessTaskId, so two requests with the same id share
     * one directory and its part files; a null id makes the File constructor throw
     * NullPointerException.
     */
    public DownloadInfo(DownloadRequest request, File cacheDir){
        this.request = request;
        tmpDir = new File(cacheDir, request.getBusinessTaskId());
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public void setRequest(DownloadRequest request) {
        this.request = request;
    }

    public File getTmpDir() {
        return tmpDir;
    }

    public String getResponseMimeType() {
        return responseMimeType;
    }

    public void setResponseMimeType(String responseMimeType) {
        this.responseMimeType = responseMimeType;
    }

    public Long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(Long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public Long getProgress() {
        return progress;
    }

    public void setProgress(Long progress) {
        this.progress = progress;
    }

    public Long getDownloadedBytesPerSecond() {
        return downloadedBytesPerSecond;
    }

    public void setDownloadedBytesPerSecond(Long downloadedBytesPerSecond) {
        this.downloadedBytesPerSecond = downloadedBytesPerSecond;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public void setFailedMsg(String failedMsg) {
        this.failedMsg = failedMsg;
    }

    public int getAutoRetryMaxAttempts() {
        return autoRetryMaxAttempts;
    }

    public void setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
        this.autoRetryMaxAttempts = autoRetryMaxAttempts;
    }

    public int getAutoRetryAttempts() {
        return autoRetryAttempts;
    }

    public void setAutoRetryAttempts(int autoRetryAttempts) {
        this.autoRetryAttempts = autoRetryAttempts;
    }



}
