/*
 * Download sub-stages, each with a Chinese display label; getName returns that label, unlike the
 * built-in name().
 */
package com.zenratix.dashen.bean;

public enum DownloadingSubState {
    AUDIO_DOWNLOADING("音频下载中"),
    VIDEO_DOWNLOADING("视频下载中"),
    WAITING_FOR_TRANSCODING("等待转码"),
    TRANSCODING("转码中"),
    ;
    private String name;

    DownloadingSubState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
