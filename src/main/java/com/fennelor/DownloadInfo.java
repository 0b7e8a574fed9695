/*
 * Holds one process-wide download path in a static field, empty until set, and logs every read and
 * write at error level.
 */
package com.fennelor;

import android.util.Log;

public class DownloadInfo {

	private static String _downloadPath = "";
	public static void setDownloadPath(String path){
		_downloadPath = path;
		Log.e("DownloadInfo", "setDownloadPath:"+path);
	}
	
	public static String getDownloadPath(){
		Log.e("DownloadInfo", "getDownloadPath:"+_downloadPath);
		return _downloadPath;
	}	

}
