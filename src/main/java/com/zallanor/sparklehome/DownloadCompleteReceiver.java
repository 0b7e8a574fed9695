/*
 * Ignores every download-complete broadcast except the one whose id equals SystemInfo.did, and
 * passes the context to SystemInfo.setup for that one.
 */
package com.zallanor.sparklehome;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the finished update package of SystemInfo on to be checked and unpacked. */
public class DownloadCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 is the fallback when the extra is missing, so such a broadcast is ignored unless did
		// is also -1.
		if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == SystemInfo.did)
			SystemInfo.setup(context);
	}
}
