package com.zenratix.dashen.downloader;

/**
 * How a download task last stopped, kept in its DownloadInfo.
 */
public enum TaskStatus {
    COMPLETED,
    SUSPENDED,
    FAILED
}
