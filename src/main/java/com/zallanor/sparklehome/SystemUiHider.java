/*
 * Defines the abstract show/hide contract for the system UI: setup, isVisible, hide and show. The
 * constructor stores the activity, anchor view and flags for subclasses to use.
 */
package com.zallanor.sparklehome;

import android.app.Activity;
import android.view.View;

/** Shows and hides the system UI (action bar, status and navigation bars) around an anchor view. */
public abstract class SystemUiHider {
	protected Activity mActivity;
	protected View mAnchorView;
	protected int mFlags;

	protected SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		// Always builds a SystemUiHiderHoneycomb whatever the device, passing the flags through
		// unchanged.
		return new SystemUiHiderHoneycomb(activity, anchorView, flags);
	}

	public abstract void setup();

	public abstract boolean isVisible();

	public abstract void hide();

	public abstract void show();
}
