// Stand-in for libsoftwareupdate, the native side of com.zallanor.Update.MainActivity: it fetches
// the update list from the update server (through the proxy setting, so from StubServer) and
// hashes files.
package stubs;

import com.zallanor.Update.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowUpdateMainActivity extends ShadowActivity {
	static final String LIST_URL = "http://www.updates.example/update/list.json";

	/** The update list's JSON, or "" when the server can't be reached or answers an error. */
	@Implementation
	protected static String GetUpdateList() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(LIST_URL).openConnection();
			if (conn.getResponseCode() != 200)
				return "";
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return "";
		}
	}

	@Implementation
	protected static String GetFileMD5(String path) {
		return ShadowMainService.GetFileMD5(path);
	}
}
