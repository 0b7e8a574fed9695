/*
 * Runs the update check against a stub server whose update tree is a temporary copy, so that an
 * APK and a template differ from the card. The update helper drives one full round: it opens
 * MainActivity, presses btn_update, accepts the offer, builds the DownloadActivity that was
 * started, and waits for the dialog saying the update is finished. After the first round, the
 * updated files must match the server's bytes and an install intent must point at the new APK. A
 * second round, after the template is overwritten, must put it right again.
 */
package com.zallanor.Update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zallanor.sparklehome.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.StubServer;

/** U1: the server's changed files are offered, downloaded, checked and put in 系统文件; the APK goes to the installer; a second check in the same session works the same. */
@RunWith(RobolectricTestRunner.class)
public class CheckAndUpdateTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void updatesTheFilesThatDiffer() throws Exception {
		File server = temp.newFolder("server");
		UpdateScreen.copy(new File("stubs/content/update"), new File(server, "update"));
		new File(server, "update/files/video/学习指南.mp4").delete(); // two files differ: an APK and a template
		StubServer.content = server;
		StubServer.start();
		File card = temp.newFolder("card");
		UpdateScreen.copy(new File("stubs/content/系统文件"), new File(card, "系统文件"));
		Device.setUp(card, true);

		assertTrue(update().startsWith("1. 更新学习桌面模板."));
		// Comparing bytes with the server copy shows each file arrived whole, at the same relative
		// path under 系统文件.
		for (String f : new String[] { "apk/学习助手.apk", "data_1600x960/launcher.tem" })
			assertArrayEquals(Files.readAllBytes(new File(server, "update/files/" + f).toPath()),
					Files.readAllBytes(new File(card, "系统文件/" + f).toPath()));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(card, "系统文件/apk/学习助手.apk").getPath(), install.getData().getPath());
		// Idling runs what the finished update posted before the second round begins.
		shadowOf(Looper.getMainLooper()).idle();

		// checked again in the same session, a file that the update wrote and that has changed since is updated again
		File tem = new File(card, "系统文件/data_1600x960/launcher.tem");
		// A single byte differs from the server copy, so the second check must find the template
		// changed and fetch it again.
		Files.write(tem.toPath(), new byte[] { 1 });
		update();
		assertArrayEquals(Files.readAllBytes(new File(server, "update/files/data_1600x960/launcher.tem").toPath()),
				Files.readAllBytes(tem.toPath()));
	}

	/** Checks, takes the offer and runs the update to its end; gives the offer's message. */
	private static String update() throws Exception {
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_update).performClick();
		UpdateScreen.runUntil(() -> UpdateScreen.dialogTitled("发现新版本,是否更新?"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started intent is held in a one-element array because a lambda can only capture
		// effectively final locals. Once it is set, the condition stays true on later polls.
		Intent[] next = new Intent[1];
		UpdateScreen.runUntil(() -> next[0] != null
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The progress activity is built from that intent here, because a started activity is only
		// recorded, not created, by Robolectric.
		Robolectric.buildActivity(DownloadActivity.class, next[0]).setup();
		UpdateScreen.runUntil(() -> UpdateScreen.dialogTitled("已更新至最新版本!"));
		// The offer's message is read once the update has ended; the caller checks that it begins
		// with item 1.
		return shadowOf(offer).getMessage().toString();
	}
}
