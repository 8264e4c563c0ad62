/*
 * Mutable record for one listed media item: a video as a string or a Uri, its size, an update
 * time, an optional image and title, a MediaType, and an added flag. Each constructor fills a
 * different subset and leaves the other fields null, with added starting false.
 */
package com.zenratix.dashen.bean;

import android.net.Uri;

public class UrlInfo {
    private String video;
    private Uri videoUri;
    private Long vSize;
    private Long updateT;
    private String img;
    private MediaType type;
    private boolean added;
    private String title;

    /**
     * Only constructor that fills videoUri; video stays null, while the string constructors leave
     * videoUri null.
     */
    public UrlInfo(Uri uri, Long vSize, Long updateT) {
        this.videoUri = uri;
        this.vSize = vSize;
        this.updateT = updateT;
        type = MediaType.VIDEO;
    }

    public UrlInfo(String video, Long vSize, Long updateT) {
        this.video = video;
        this.vSize = vSize;
        this.updateT = updateT;
        type = MediaType.VIDEO;
    }

    /**
     * Size and update time stay null here, so getvSize and getUpdateT return null for these
     * entries.
     */
    public UrlInfo(String url, String img, String title) {
        this.video = url;
        this.img = img;
        this.title = title;
        type = MediaType.VIDEO;
    }

    /**
     * Only constructor that sets IMAGE; the video and its Uri stay null.
     */
    public UrlInfo(String imgUrl, String title) {
        this.img = imgUrl;
        this.title = title;
        type = MediaType.IMAGE;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Long getvSize() {
        return vSize;
    }

    public void setvSize(Long vSize) {
        this.vSize = vSize;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getUpdateT() {
        return updateT;
    }

    public void setUpdateT(Long updateT) {
        this.updateT = updateT;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }
}
