/*
 * Covers three outcomes of the update check on one card. With the update files already in 系统文件, it
 * reports being up to date. With the server folder empty, it reports a failed request. With the
 * network down, the main screen asks for the network to be set.
 */
package com.zallanor.Update;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.zallanor.sparklehome.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.StubServer;

/** U2: nothing to update, the update host failing, and no network. */
@RunWith(RobolectricTestRunner.class)
public class NothingOrNoServerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static void check() throws InterruptedException {
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_update).performClick();
	}

	@Test
	public void saysUpToDateOrWhatFailed() throws Exception {
		StubServer.start();
		File card = temp.newFolder("card");
		UpdateScreen.copy(new File("stubs/content/系统文件"), new File(card, "系统文件"));
		// Copying the server's update files over the card's makes every file match, so nothing is
		// offered.
		UpdateScreen.copy(new File("stubs/content/update/files"), new File(card, "系统文件"));
		Device.setUp(card, true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // a device without Wi-Fi
		check();
		UpdateScreen.runUntil(() -> "已是最新版本!".equals(ShadowToast.getTextOfLatestToast()));

		// The server keeps running but points at an empty folder, so the update request finds
		// nothing there.
		StubServer.content = temp.newFolder("server-without-updates");
		check();
		UpdateScreen.runUntil(() -> "访问服务器失败,请稍候再试 ... ...".equals(ShadowToast.getTextOfLatestToast()));

		Device.setUp(card, false);
		// No button is pressed: with networkUp false, starting MainActivity is enough to bring up
		// the 设置网络 dialog.
		Robolectric.setupActivity(MainActivity.class);
		UpdateScreen.runUntil(() -> UpdateScreen.dialogTitled("设置网络"));
	}
}
