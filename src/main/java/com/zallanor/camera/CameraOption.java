/*
 * Static holders for the flash mode and three camera indices, shared by every caller in the
 * process. Values start as an empty string and 0, and last only in memory. DataBaseHelper's table
 * has columns for the same four values.
 */
package com.zallanor.camera;

public class CameraOption {
	private static String CAMERA_FLASH_MODE = "";
	public static String getCameraFlashMODE(){
		return CAMERA_FLASH_MODE;
	}
	public static void setCameraFlashMODE(String mMode){
		CAMERA_FLASH_MODE = mMode;
	}
	
	private static int CameraFaceIndex = 0;
	public static int getCameraFaceIndex(){
		return CameraFaceIndex;
	}
	public static void setCameraFaceIndex(int mCFIndex){
		CameraFaceIndex = mCFIndex;
	}
	
	private static int CameraFrontParamIndex = 0;
	public static int getCameraFrontParamIndex(){
		return CameraFrontParamIndex;
	}
	public static void setCameraFrontParamIndex(int mCFIndex){
		CameraFrontParamIndex = mCFIndex;
	}
	
	private static int CameraBackParamIndex = 0;
	public static int getCameraBackParamIndex(){
		return CameraBackParamIndex;
	}
	public static void setCameraBackParamIndex(int mCFIndex){
		CameraBackParamIndex = mCFIndex;
	}
	
}
