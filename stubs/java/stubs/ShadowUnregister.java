// Stand-in for libcthore/libunreg, the client of the licence server that
// com.zallanor.unregister.LogoActivity declares. There is no licence server here: every
// unregister request is refused.
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.zallanor.unregister.LogoActivity;

@Implements(LogoActivity.class)
public class ShadowUnregister extends ShadowActivity {
	/** The answer the server gives when the card and the machine don't match. */
	static final int REFUSED = 0;
	private static String dataPath = "";

	@Implementation
	protected static int setPath(String path) {
		dataPath = path;
		return 0;
	}

	/** The customer ID kept in the file "customid" of the folder given to setPath; 0 without one. */
	@Implementation
	protected static int getCustomID() {
		File id = new File(dataPath, "customid");
		try {
			return Integer.parseInt(new String(Files.readAllBytes(id.toPath()), StandardCharsets.UTF_8).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static int UnRegister(String machineId) {
		System.out.println("licence server stand-in: unregister " + machineId + " refused");
		return REFUSED;
	}
}
