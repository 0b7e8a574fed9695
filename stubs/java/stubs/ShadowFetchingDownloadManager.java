// Stand-in for Android's DownloadManager (a system service). Robolectric's own shadow only records
// requests; this one also fetches each enqueued request over HTTP (through the proxy setting, so
// from StubServer) into its destination at a modest network's pace (160 KB/s), keeping status
// and byte counts as the service does, and broadcasts ACTION_DOWNLOAD_COMPLETE at the end.
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowFetchingDownloadManager extends ShadowDownloadManager {
	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		ShadowRequest state = Shadow.extract(request);
		state.setStatus(DownloadManager.STATUS_PENDING);
		new Thread(() -> fetch(id, state), "download-" + id).start();
		return id;
	}

	private void fetch(long id, ShadowRequest state) {
		File dest = new File(state.getDestination().getPath());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(new URI(state.getUri().toString()).toASCIIString()).openConnection();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				state.setTotalSize(conn.getContentLengthLong());
				state.setStatus(DownloadManager.STATUS_RUNNING);
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (getRequest(id) == null)
						return; // removed
					out.write(buffer, 0, n);
					state.setBytesSoFar(done += n);
					Thread.sleep(50);
				}
			}
			state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			Log.i("DownloadManager", "fetched " + state.getUri() + " to " + dest);
		} catch (Exception e) {
			state.setStatus(DownloadManager.STATUS_FAILED);
			Log.i("DownloadManager", "failed " + state.getUri() + ": " + e);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}
}
