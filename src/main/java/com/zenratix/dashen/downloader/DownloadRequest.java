/*
 * Describes what to download for one business task: the source URL, an optional separate audio URL
 * and video extension, the destination file name, the temporary directory, and HTTP headers. It is
 * Serializable, so it is written out along with the DownloadInfo that holds it.
 */
package com.zenratix.dashen.downloader;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadRequest implements Serializable {
    private static final long serialVersionUID = -6982127334081709949L;
    
    private String businessTaskId;
    private String url;
    private String videoExt;
    private String audioUrl;
    private String destFullFilename;
    /**
     * LinkedHashMap keeps headers in the order they were added; adding an existing key replaces
     * its value but keeps its first position.
     */
    private Map<String, String> requestHeaders = new LinkedHashMap<>();
    private File downloadTmpDir;
    
    /**
     * This form leaves audioUrl and videoExt null.
     */
    public DownloadRequest(String businessTaskId, String url, String destFullFilename, File downloadTmpDir) {
        this.businessTaskId = businessTaskId;
        this.url = url;
        this.destFullFilename = destFullFilename;
        this.downloadTmpDir = downloadTmpDir;
    }
    
    /**
     * In the parameters audioUrl comes before videoExt; both are stored as given, with no checks.
     */
    public DownloadRequest(String businessTaskId, String url, String destFullFilename, String audioUrl, String videoExt, File downloadTmpDir) {
        this.businessTaskId = businessTaskId;
        this.url = url;
        this.destFullFilename = destFullFilename;
        this.audioUrl = audioUrl;
        this.videoExt = videoExt;
        this.downloadTmpDir = downloadTmpDir;
    }
    
    public void addHeader(String key, String value) {
        requestHeaders.put(key, value);
    }
    
    public String getBusinessTaskId() {
        return businessTaskId;
    }
    
    public void setBusinessTaskId(String businessTaskId) {
        this.businessTaskId = businessTaskId;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getDestFullFilename() {
        return destFullFilename;
    }
    
    public void setDestFullFilename(String destFullFilename) {
        this.destFullFilename = destFullFilename;
    }
    
    public Map<String, String> getRequestHeaders() {
        // Returns the map itself, so a caller's changes alter this request's headers.
        return requestHeaders;
    }
    
    public void setRequestHeaders(Map<String, String> requestHeaders) {
        // Replaces the whole map; a null here makes a later addHeader throw NullPointerException.
        this.requestHeaders = requestHeaders;
    }
    
    public File getDownloadTmpDir() {
        return downloadTmpDir;
    }
    
    public void setDownloadTmpDir(File downloadTmpDir) {
        this.downloadTmpDir = downloadTmpDir;
    }
    
    public String getAudioUrl() {
        return audioUrl;
    }
    
    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
    
    public String getVideoExt() {
        return videoExt;
    }
    
    public void setVideoExt(String videoExt) {
        this.videoExt = videoExt;
    }
}
