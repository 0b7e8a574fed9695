/*
 * A mutable record of one system package download: its id, remote and local locations, expected
 * MD5, version name, and total and unpacked sizes. Each field has a plain getter and setter.
 * Nothing here validates, derives or persists values; callers fill it in and read it back.
 */
package com.zallanor.sparklehome;

/** The system package download that tbl_sys records. */
public class DownloadSysFileItem {
	/**
	 * The download id is kept as a String, not as the long used by DownloadManager.
	 */
	private String downloadID;
	private String httpUrl;
	private String localUrl;
	private String fileMD5;
	private String versionName;
	/**
	 * Both sizes are ints, so they cannot hold values above Integer.MAX_VALUE.
	 */
	private int totalSize;
	/**
	 * Reached through getUZipSize and setUZipSize, whose capital Z differs from the field name.
	 */
	private int uzipSize;

	public DownloadSysFileItem(String downloadID, String httpUrl, String localUrl, String fileMD5,
			String versionName, int totalSize, int uzipSize) {
		this.downloadID = downloadID;
		this.httpUrl = httpUrl;
		this.localUrl = localUrl;
		this.fileMD5 = fileMD5;
		this.versionName = versionName;
		this.totalSize = totalSize;
		this.uzipSize = uzipSize;
	}

	public String getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(String downloadID) {
		this.downloadID = downloadID;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getUZipSize() {
		return uzipSize;
	}

	public void setUZipSize(int uzipSize) {
		this.uzipSize = uzipSize;
	}
}
