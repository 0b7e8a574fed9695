package com.zallanor.sparklehome;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
    public static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 2;
    public static final int SYSTEM_UI_FLAG_FULLSCREEN = 4;    
    public static final int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 512;    
    public static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;	

	private boolean mVisible = true;
	
	private int mShowFlags;
	
	private int mHideFlags;

	@SuppressWarnings("unused")
	private int mTestFlags;

	protected SystemUiHiderHoneycomb(Activity activity, View anchorView,
			int flags) {
		super(activity, anchorView, flags);
		mFlags = flags;
		mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
		mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & 2) != 0) {
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((mFlags & 6) != 0) {
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			mTestFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	@Override
	public void setup() {

	}

	@Override
	public void hide() {
		mActivity.getActionBar().hide();
		mAnchorView.setSystemUiVisibility(mHideFlags);
	}

	@Override
	public void show() {
		mActivity.getActionBar().show();
		mAnchorView.setSystemUiVisibility(mShowFlags);
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}
}
