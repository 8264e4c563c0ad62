/*
 * Describes one download: a caller-chosen id that keys the task and its temporary directory, the
 * URL, the destination path, and extra request headers sent with every HTTP request the task
 * makes.
 */
package com.alnerio.downloader;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadRequest implements Serializable {

	private static final long serialVersionUID = -6982127334081709949L;

	private String businessTaskId;
	private String url ;
	private String destFullFilename;
	/**
	 * Insertion order is kept; addHeader with an existing key replaces the value without moving
	 * it.
	 */
	private Map<String,String> requestHeaders = new LinkedHashMap<>();


	public DownloadRequest(){

	}
	public DownloadRequest(String businessTaskId, String url, String destFullFilename) {
		super();
		this.businessTaskId = businessTaskId;
		this.url = url;
		this.destFullFilename = destFullFilename;
	}

	public void addHeader(String key,String value){
		this.requestHeaders.put(key,value);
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

	/**
	 * Returns the live map, so changes by the caller reach later requests of the task.
	 */
	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}
}
