package com.alnerio.downloader;

/**
 * Most callbacks arrive on the task's message thread, but onBegin is called directly from the HTTP
 * response callback. onFailed also reports user cancellation, not only errors.
 */
public interface DownloadListener {

    /**
     * 下载进度信息
     * @param downloadRequest           下载请求对象
     * @param downloadedBytes           已下载字节数
     * @param totalBytes                总字节数
     * @param progress                  进度
     * @param downloadedBytesPerSecond  每秒下载字节数
     */
    void onProgress(DownloadRequest downloadRequest, Long downloadedBytes, Long totalBytes, Long progress,Long downloadedBytesPerSecond);

    /**
     * 下载开始
     * @param downloadRequest       生成的下载请求对象
     * @param totalBytes            总文件字节数
     * @param responseMimeType      响应头 mime 类型
     */
    void onBegin(DownloadRequest downloadRequest, Long totalBytes, String responseMimeType);

    /**
     * 下载暂停
     * @param downloadRequest
     */
    void onPause(DownloadRequest downloadRequest);

    /**
     * 下载完成
     * @param downloadRequest
     */
    void onCompleted(DownloadRequest downloadRequest);

    /**
     * 下载失败
     * @param downloadRequest
     * @param failedMsg
     */
    void onFailed(DownloadRequest downloadRequest,String failedMsg);

}
