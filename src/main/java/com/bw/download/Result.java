/*
 * Holds a download's status and byte counts as read at one moment, and derives its progress from
 * them.
 */
package com.bw.download;

/** A download's state: DownloadManager's STATUS_* value and its byte counts. */
public class Result {
	private final int status;
	private final long bytesDL;
	private final long fileSize;

	public Result(int status, long bytesDL, long fileSize) {
		this.status = status;
		this.bytesDL = bytesDL;
		this.fileSize = fileSize;
	}

	public int getStatus() {
		return status;
	}

	public long getBytesDL() {
		return bytesDL;
	}

	public long getFileSize() {
		return fileSize;
	}

	/** Downloaded bytes in percent of the size, 0 while the size is unknown. */
	public int getPercentage() {
		// Multiplies before dividing, in long arithmetic: 512 of 2048 bytes gives 25, and a size
		// of 0 or -1 gives 0.
		return fileSize > 0 ? (int) (bytesDL * 100 / fileSize) : 0;
	}
}
