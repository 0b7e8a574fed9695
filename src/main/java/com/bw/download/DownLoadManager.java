/*
 * Wraps the system DownloadManager so callers work with string ids. downLoad queues a file for a
 * local path, and the other methods scan or filter the system's download table to find, inspect or
 * remove entries. An id of "-1" means "no download", both as a result and as a stored value. Every
 * cursor opened here is closed in a finally block. Stored entries are matched by their URI and by
 * the path part of their local file URI.
 */
package com.bw.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/** Downloads files to given local paths through Android's DownloadManager; ids are strings. */
public class DownLoadManager {
	private static final String TAG = "DownLoadManager";
	private final DownloadManager downloadManager;

	public DownLoadManager(Context context) {
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** Queues url to be saved at savePath; returns the download's id, or "-1" when it can't. */
	public String downLoad(String url, String savePath) {
		try {
			File file = new File(savePath);
			// Creates the target folder so the download can be written there; a path with no
			// parent folder throws here, and the call returns "-1".
			file.getParentFile().mkdirs();
			// Spaces are escaped so the URL parses, so "a b.mp4" becomes "a%20b.mp4"; no other
			// character is escaped.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.replace(" ", "%20")));
			request.setVisibleInDownloadsUi(false);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setDestinationUri(Uri.fromFile(file));
			// The system's numeric id becomes a string, the form the other methods take back.
			return String.valueOf(downloadManager.enqueue(request));
		} catch (Exception e) {
			Log.e(TAG, "can't queue " + url, e);
			return "-1";
		}
	}

	/** The id of the download of url to localPath, or "-1" when there is none. */
	public String getDownloadID(String url, String localPath) {
		// The query has no filter, so every download is scanned and the first entry that matches
		// both URL and path is returned.
		Cursor cursor = downloadManager.query(new DownloadManager.Query());
		try {
			while (cursor.moveToNext()) {
				// The URL is compared with the stored URI exactly, so a URL queued with spaces is
				// found only by its %20 form.
				if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
						&& localPath.equals(localPath(cursor)))
					return String.valueOf(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
			return "-1";
		} finally {
			cursor.close();
		}
	}

	public boolean remove(String id) {
		// A non-numeric id makes Long.parseLong throw NumberFormatException; true means at least
		// one entry was removed.
		return downloadManager.remove(Long.parseLong(id)) > 0;
	}

	/** Removes the downloads whose URL or local path is name. */
	public void deleteByFileName(String name) {
		Cursor cursor = downloadManager.query(new DownloadManager.Query());
		try {
			while (cursor.moveToNext()) {
				// Either field may match, and the scan goes on after a match, so every download
				// whose URL or path equals name is removed.
				if (name.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
						|| name.equals(localPath(cursor)))
					downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
		} finally {
			cursor.close();
		}
	}

	/** The state of download id, or null when there is no such download. */
	public Result queryDownloadStatus(String id) {
		// As in remove, the id must parse as a long.
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(Long.parseLong(id)));
		try {
			if (!cursor.moveToFirst())
				return null;
			// The total size reported may not be known yet at the start of a download;
			// Result.getPercentage gives 0 in that case.
			return new Result(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
					cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
					cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
		} finally {
			cursor.close();
		}
	}

	/** Logs the state of download id. */
	public void printfInfo(String id) {
		Result result = queryDownloadStatus(id);
		if (result == null)
			Log.i(TAG, "download " + id + ": none");
		else
			Log.i(TAG, "download " + id + ": status " + result.getStatus() + ", " + result.getBytesDL() + " of "
					+ result.getFileSize() + " bytes");
	}

	/** Android's DownloadManager can't pause a download: it goes on, and false is returned. */
	public boolean pauseDownload(String id) {
		return false;
	}

	/** Nothing is paused (see pauseDownload), so nothing resumes. */
	public boolean resumeDownload(String id) {
		return false;
	}

	private static String localPath(Cursor cursor) {
		String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		return local == null ? null : Uri.parse(local).getPath();
	}
}
