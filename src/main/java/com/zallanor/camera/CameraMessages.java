/*
 * String keys and integer codes for camera open modes, photo or video type and zoom direction,
 * with no behaviour of their own. The open-mode codes run from -2 to 2 and are all distinct, so
 * code compares them by value.
 */
package com.zallanor.camera;

public class CameraMessages {
	public final static String RESET_CAMERA_PARAMETERS = "RESET_CAMERA_PARAMETERS";
	
	public final static String REFRESH_FLASHMODE_LIST = "REFRESH_FLASHMODE_LIST";
	public final static String REFRESH_FOCUSMODE_LIST = "REFRESH_FOCUSMODE_LIST";
	
	public final static String OPEN_CAMERA_ERROR = "OPEN_CAMERA_ERROR";
	
	public final static int OPEN_CAMERA_CREATE = -1;
	public final static int OPEN_CAMERA_REOPEN = 0;
	public final static int OPEN_CAMERA_SWITCH = 1;
	public final static int OPEN_CAMERA_SETRELITEM = 2;
	public final static int OPEN_CAMERA_UNKNOW = -2;
	
	public final static int CAMERA_TYPE_PHOTO = 0;
	public final static int CAMERA_TYPE_VIDEO = 1;
	
	public final static String SELECTED_CAMERA_PHOTO = "SELECTED_CAMERA_PHOTO";
	public final static String QUIT_CAMERA_UNMOUNDED = "QUIT_CAMERA_UNMOUNDED";
	
	/**
	 * The two zoom directions differ only in their low bit: 0 for in and 1 for out.
	 */
	public final static int CAMERA_ZOOM_IN = 0x00;
	public final static int CAMERA_ZOOM_OUT = 0x01;
	
}
