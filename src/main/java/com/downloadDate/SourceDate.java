/*
 * Holds one catalogue entry and, for a file, the state of its download. That covers where the file
 * comes from and where it goes, its size and checksum, the download id, state and progress, and
 * its place among the folders. Every field is set through a setter, and nothing here checks the
 * fields against one another.
 */
package com.downloadDate;

/** A catalogue entry (file or folder), and the download of a file. */
public class SourceDate {
	private int id;
	private String name;
	private String url;
	private String savepath;
	private long filesize;
	private long downloadSize;
	private String md5;
	/**
	 * Starts at "-1", DownLoadManager's value for "no download", so an entry that was never queued
	 * already matches that test.
	 */
	private String downloadID = "-1";
	private String modifydate;
	private int loadState;
	private int percent;
	private boolean connect;
	private boolean selected;
	private boolean isDir;
	private int parentID;
	private String parent;
	private int parentPage;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The folder URL the file is in, ending in "/". */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The folder on the card the file goes to, ending in "/". */
	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/** The size in B, KB, MB or GB. */
	public String getFileSizeStr() {
		// The unit is picked by the first bound the size falls under, and one decimal is shown:
		// 1023 gives "1023B", 1536 gives "1.5KB", and 1073741824 gives "1.0GB". String.format
		// follows the default locale, so the decimal mark may be a comma.
		if (filesize < 1024)
			return filesize + "B";
		if (filesize < 1024 * 1024)
			return String.format("%.1fKB", filesize / 1024f);
		// 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this bound does not
		// overflow.
		if (filesize < 1024 * 1024 * 1024)
			return String.format("%.1fMB", filesize / (1024f * 1024));
		return String.format("%.1fGB", filesize / (1024f * 1024 * 1024));
	}

	public String getMD5() {
		return md5;
	}

	public void setMD5(String md5) {
		this.md5 = md5;
	}

	/** The DownloadManager id, "-1" while none. */
	public String getDownloadID() {
		return downloadID;
	}

	public void setDownloadID(String downloadID) {
		this.downloadID = downloadID;
	}

	public String getModifydate() {
		return modifydate;
	}

	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}

	/** One of MainService's DOWNLOAD_STATUS_* values. */
	public int getLoadState() {
		return loadState;
	}

	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public boolean getConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getisDir() {
		return isDir;
	}

	public void setisDir(boolean isDir) {
		this.isDir = isDir;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	/** The ids of the folders above, joined by "|". */
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public int getParentPage() {
		return parentPage;
	}

	public void setParentPage(int parentPage) {
		this.parentPage = parentPage;
	}
}
