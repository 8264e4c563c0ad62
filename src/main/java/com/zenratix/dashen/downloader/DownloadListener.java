/*
 * Callbacks through which a download reports on a request: its start with size and MIME type, its
 * progress with byte counts, speed and a sub-state, and its failure, completion or pause.
 */
package com.zenratix.dashen.downloader;

import com.zenratix.dashen.bean.DownloadingSubState;

public interface DownloadListener {
    void onBegin(DownloadRequest request, Long totalBytes,String mimeType);
    
    void onProgress(DownloadRequest request, Long downloadedBytes, Long totalBytes, Long progress, Long downloadedBytesPerSecond,DownloadingSubState subState);
    
    void onFailed(DownloadRequest request, String failedMsg);
    
    void onCompleted(DownloadRequest request);
    
    void onPause(DownloadRequest request);
}
