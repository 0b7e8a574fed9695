package com.zallanor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zallanor.sparklehome.R;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.Device;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	private LogoActivity open(String path, int webType) throws Exception {
		Device.setUp(card.getRoot(), true);
		StubServer.content = new File("stubs/content");
		StubServer.start();
		LogoActivity web = Robolectric.buildActivity(LogoActivity.class,
				new Intent().putExtra("path", path).putExtra("WebType", webType)).setup().get();
		loaded(web, "http://" + path);
		return web;
	}

	private static ShadowWebView page(LogoActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView));
	}

	/** Runs the looper until the page at url has loaded. */
	private static void loaded(LogoActivity web, String url) throws InterruptedException {
		BooleanSupplier done = () -> url.equals(page(web).getLastLoadedUrl());
		// At most 100 rounds of 50 ms sleep plus 50 ms of looper time, about 5 s of real time,
		// before the assertion below fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
		// Runs whatever the finished load posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(LogoActivity web, int id) {
		web.findViewById(id).performClick();
		// Idling after the click lets the work that the click handler posted run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The poem page, then the home page opened from the address box. */
	private LogoActivity twoPages() throws Exception {
		LogoActivity web = open("www.homepage.example/lesson/poem.html", 1);
		((EditText) web.findViewById(R.id.inputurl_txt)).setText("www.homepage.example/");
		click(web, R.id.sumbit_btn);
		loaded(web, "http://www.homepage.example/");
		return web;
	}

	@Test
	public void browsesFromTheAddressBoxAndItsButtons() throws Exception {
		LogoActivity web = twoPages();
		click(web, R.id.go_back_btn);
		click(web, R.id.go_forward_btn);
		click(web, R.id.refresh_btn);
		// Each toolbar button is expected to make exactly one WebView call.
		assertEquals(1, page(web).getGoBackInvocations());
		assertEquals(1, page(web).getGoForwardInvocations());
		assertEquals(1, page(web).getReloadInvocations());

		// After twoPages the history is poem, then home. Back, forward and refresh leave it on
		// home, so this key goes back once more, giving the second goBack, and the next key finds
		// nothing earlier.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // back in the history
		assertFalse(web.isFinishing());
		assertEquals(2, page(web).getGoBackInvocations());
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // nothing before: close
		// Finishing is checked after 300 ms of real time, with no looper idle in between.
		Thread.sleep(300);
		assertTrue(web.isFinishing());
	}

	/** The URL extra of the last broadcast, which must be a save. */
	private static String lastSaved() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent saved = sent.get(sent.size() - 1);
		assertEquals("MSG_WEBVIEW_SAVELABEL", saved.getAction());
		return saved.getStringExtra("URL");
	}

	@Test
	public void savesTheShownPageAfterBackAndForward() throws Exception {
		LogoActivity web = twoPages();
		click(web, R.id.go_back_btn);
		// After going back, the address box shows the poem's URL, so it follows the page shown,
		// not the text last typed.
		assertEquals("http://www.homepage.example/lesson/poem.html",
				((EditText) web.findViewById(R.id.inputurl_txt)).getText().toString());
		click(web, R.id.save_label_btn);
		// The saved value is the page URL, then #zallanor#, then a text that differs per page,
		// then #label, or #history when the history button is used.
		assertEquals("http://www.homepage.example/lesson/poem.html#zallanor#静夜思#label", lastSaved());
		click(web, R.id.go_forward_btn);
		click(web, R.id.save_history_btn);
		assertEquals("http://www.homepage.example/#zallanor#学习主页#history", lastSaved());
	}

	@Test
	public void webTypesHideWhatTheyHide() throws Exception {
		// WebType 0 hides both save buttons but keeps submit. WebType 2 also makes the address box
		// unfocusable and hides submit.
		LogoActivity plain = open("www.homepage.example/", 0);
		assertEquals(View.GONE, plain.findViewById(R.id.save_label_btn).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.save_history_btn).getVisibility());
		assertEquals(View.VISIBLE, plain.findViewById(R.id.sumbit_btn).getVisibility());

		LogoActivity fixed = open("www.homepage.example/", 2);
		assertFalse(fixed.findViewById(R.id.inputurl_txt).isFocusable());
		assertEquals(View.GONE, fixed.findViewById(R.id.sumbit_btn).getVisibility());
		assertEquals(View.GONE, fixed.findViewById(R.id.save_label_btn).getVisibility());
	}
}
