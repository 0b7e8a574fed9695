/*
 * Starts the download centre with a path extra that begins with "#clicent#". It then checks that
 * both listed entries are queued and that the first file's bytes arrive at its target. Finally it
 * sends the same kind of list from another package and checks that nothing is queued or finished
 * for it.
 */
package com.fennelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D10: started with "#clicent#" downloads, it queues each listed file where the entry says; another app's broadcast of them is not taken. */
@RunWith(RobolectricTestRunner.class)
public class ClicentPathTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void queuesTheListedDownloads() throws Exception {
		File target = new File(card.getRoot(), "下载资料/练习/加法练习.pdf");
		// Fields are joined by ">TD>": URL, local target, MD5 and three more values; the last one
		// is what the later getID checks compare.
		String entry = "http://www.dlhost-a.example/downloaddl/数学/一年级/加法练习.pdf>TD>" + target
				+ ">TD>5a03931489920407cc8ff71a65969d1c>TD>19>TD>2024-09-01 08:00:00>TD>3";
		// A second entry over https; entries are separated and ended by "|".
		String secure = "https://www.dlhost-a.example/downloaddl/数学/x.pdf>TD>" + target + ">TD>0>TD>1>TD>t>TD>4";
		DownloadCentre.start(card.getRoot(), new Intent().putExtra("path", "#clicent#" + entry + "|" + secure + "|"));
		DownloadCentre.runUntil(target::exists);
		// A queued download must carry the https entry's URL cut back to its folder.
		assertTrue(MainService.mloadList.stream().anyMatch(d -> d.getUrl().equals("https://www.dlhost-a.example/downloaddl/数学/")));
		// The file saved at target must match the stub catalogue file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/catalogue/数学/一年级/加法练习.pdf").toPath()),
				Files.readAllBytes(target.toPath()));

		// the same entries from another app are not taken
		DownloadCentre.otherApp().sendBroadcast(new Intent(listActivity.DL_ACTION_REMOTE)
				.putExtra("path", "#clicent#" + entry.replace(">TD>3", ">TD>5") + "|"));
		// Runs the main looper so a receiver, if registered, would have handled the broadcast
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the queue nor the finished list may gain the entry sent with id 5.
		assertFalse(MainService.mloadList.stream().anyMatch(d -> d.getID() == 5));
		assertFalse(MainService.mloadedList.stream().anyMatch(d -> d.getID() == 5));
	}
}
