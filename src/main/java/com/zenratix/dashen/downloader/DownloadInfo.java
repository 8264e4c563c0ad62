/*
 * Holds the changing state of one download. It keeps the request it serves and a per-task
 * temporary directory derived from that request. Other code sets the progress, status, failure
 * text and retry counters through the setters. Because it is Serializable, an instance and the
 * request it references can be written out and restored together.
 */
package com.zenratix.dashen.downloader;

import java.io.File;
import java.io.Serializable;

public class DownloadInfo implements Serializable {
    
    private static final long serialVersionUID = 1063321354995324443L;
    
    private DownloadRequest request;
    private File tmpDir;
    private String responseMimeType;
    
    /**
     * These are boxed, so each value stays null until it is first set, and unboxing one before
     * then throws NullPointerException.
     */
    private Long downloadedBytes;
    private Long totalBytes;
    private Long progress;
    private Long downloadedBytesPerSecond;
    private TaskStatus status;
    private String failedMsg;
    
    /**
     * The retry budget defaults to three and the attempt count starts at zero; nothing in this
     * class compares or increments them.
     */
    private int autoRetryMaxAttempts = 3;
    private int autoRetryAttempts;
    
    public DownloadInfo(DownloadRequest request) {
        this.request = request;
        // Each task gets its own subdirectory named by its business id, e.g. tmp dir /cache/dl
        // with id 42 gives /cache/dl/42; a null request or null id throws NullPointerException
        // here.
        this.tmpDir = new File(this.request.getDownloadTmpDir(), this.request.getBusinessTaskId());
    }
    
    public DownloadRequest getRequest() {
        return request;
    }
    
    public void setRequest(DownloadRequest request) {
        // tmpDir is not recomputed here, so it stays based on the request given to the
        // constructor.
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
