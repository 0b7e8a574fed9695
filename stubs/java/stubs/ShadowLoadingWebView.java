// Stand-in for the device's web engine behind WebView: no page is rendered. A URL that is loaded
// is fetched over HTTP (through the proxy setting, so from StubServer) for its <title>, goes into
// the back/forward history, and the clients are told the page loaded. After back, forward and
// reload the clients are told so too, and the title is the one of the page the history stands on.
package stubs;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
	private final Map<String, String> titles = new HashMap<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The page is fetched and the clients are told before loadUrl returns; a real WebView
		// loads asynchronously and reports later.
		titles.put(url, fetchTitle(url));
		pushEntryToHistory(url);
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void goBack() {
		super.goBack();
		shown();
	}

	@Implementation
	@Override
	protected void goForward() {
		super.goForward();
		shown();
	}

	@Implementation
	@Override
	protected void reload() {
		// reload keeps the title fetched before instead of fetching the page again as a real
		// WebView does.
		super.reload();
		shown();
	}

	/** Tells the clients that the page the history stands on has loaded, as loadUrl does. */
	private void shown() {
		ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this, "performSuccessfulPageLoad",
				ClassParameter.from(String.class, getUrl()));
	}

	@Implementation
	@Override
	protected String getTitle() {
		return titles.getOrDefault(getUrl(), "");
	}

	/** The page's title, or "" when it can't be fetched or has none. */
	private static String fetchTitle(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			if (conn.getResponseCode() != 200)
				return "";
			try (InputStream in = conn.getInputStream()) {
				Matcher m = TITLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return m.find() ? m.group(1).trim() : "";
			}
		} catch (Exception e) {
			return "";
		}
	}
}
