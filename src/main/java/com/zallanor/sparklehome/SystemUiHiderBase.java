/*
 * Adds nothing to SystemUiHider except a constructor that passes the activity, anchor view and
 * flags upward.
 */
package com.zallanor.sparklehome;

import android.app.Activity;
import android.view.View;

/** The base of the system UI hiders. */
public abstract class SystemUiHiderBase extends SystemUiHider {
	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}
}
