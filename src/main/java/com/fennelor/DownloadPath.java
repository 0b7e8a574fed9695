package com.fennelor;

import android.os.Environment;

import com.zallanor.devinfo.Dev_MountInfo;

import java.io.File;

public class DownloadPath {

	/**
	 * Returns the external storage path, or an empty string when it is not mounted.
	 */
	public static String getSDPath(){ 
		File sdDir = null; 
		boolean sdCardExist = Environment.getExternalStorageState()   
				.equals(Environment.MEDIA_MOUNTED);   
		if(sdCardExist)   
		{                               
			sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
		}   
		else{
			return "";
		}
		return sdDir.toString(); 

	}

	/**
	 * Starts from the external storage path. It switches to a mount point only when Dev_MountInfo
	 * has an instance and that path cannot be written.
	 */
	public static String GetDownloadPath(){
		String mPath = getSDPath();

		Dev_MountInfo dev = Dev_MountInfo.getInstance();
		if( dev != null ){
			File mFile = new File(mPath);
			if( ! mFile.exists() ){
				mFile.mkdirs();
			}
			// Fall back to a writable mount point when the default path is read-only
			if( ! mFile.canWrite() ){
				String tmpMedia = dev.getMediaPath(false);
				String tmpUser = dev.getUserPath(false);
				// Custom ID 2 takes the user path whenever it differs from the media path.
				if(MainService.getCustomID() == 2 && !tmpMedia.equals(tmpUser)){
					tmpMedia = tmpUser;
				}

				String wmPath = tmpMedia;
				if( !tmpMedia.equals(tmpUser) ){

					// Each candidate is probed by writing under _tmp. The user path wins only if
					// media fails and user succeeds.
					boolean wmMedia = dev.writefile( tmpMedia + "/_tmp/" );
					boolean wmUser = dev.writefile( tmpUser + "/_tmp/" );

					if( !wmMedia && wmUser ){
						wmPath = tmpUser;
					}
				}

				// A null or empty candidate keeps the original path.
				if (wmPath != null && !wmPath.equals("")) {
					mPath = wmPath;
				}

			}
		}
		return mPath;
	}

}
