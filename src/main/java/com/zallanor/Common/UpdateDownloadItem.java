/*
 * A plain mutable record for one download: source link, file name, save path, checksum, total and
 * downloaded byte counts, state, identifier and progress percent. Nothing here computes or checks
 * these values; each setter stores its argument as given and each getter returns it.
 */
package com.zallanor.Common;

public class UpdateDownloadItem {
	/**
	 * The string fields start as empty strings rather than null, and ID starts at -1.
	 */
	private int ID = -1;
	private String linkurl = "";
	private String filename = "";
	private String savepath = "";
	private String MD5 = "";
	private long filesize = 0;
	private long downloadsize = 0;
	private int downloadState = 2;
	private String downloadid = "";
	/**
	 * percent is stored apart from the byte counts, so callers must keep it consistent with them.
	 */
	private int percent = 0;

	public void setID(int szID) {
		this.ID = szID;
	}
	public int getID() {
		return this.ID;
	}
	public void setLinkUrl(String szUrl) {
		this.linkurl = szUrl;
	}
	public String getLinkUrl() {
		return this.linkurl;
	}
	public void setFileName(String szFileName) {
		this.filename = szFileName;
	}
	public String getFileName() {
		return this.filename;
	}	
	public void setSavePath (String szSavePath) {
		this.savepath = szSavePath;
	}
	public String getSavePath() {
		return this.savepath;
	}
	public void setMD5( String szMD5 ) {
		this.MD5 = szMD5;
	}
	public String getMD5() {
		return this.MD5;
	}
	public void setFileSize( long szFileSize ) {
		this.filesize = szFileSize;
	}
	public long getFileSize() {
		return this.filesize;
	}
	public void setDownloadSize( long szDownloadSize ) {
		this.downloadsize = szDownloadSize;
	}
	public long getDownloadSize() {
		return this.downloadsize;
	}
	public void setDownloadID( String szDownloadID ) {
		this.downloadid = szDownloadID;
	}
	public String getDownloadID () {
		return this.downloadid;
	}
	public void setDownloadState( int szState ) {
		this.downloadState = szState;
	}
	public int getDownloadState() {
		return this.downloadState;
	}
	public void setPercent( int szPercent ) {
		this.percent = szPercent;
	}
	public int getPercent() {
		return this.percent;
	}
}
