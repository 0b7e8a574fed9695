/*
 * Queues a zip in one folder and two files in another, then waits for all three on the finished
 * tab. It checks the two files byte for byte against the stub catalogue, checks that the zip was
 * unpacked and then removed, and checks that the service's worker thread ends when the service is
 * destroyed.
 */
package com.fennelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallanor.sparklehome.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D5: queued files download, pass the MD5 check, move to the finished tab; a zip arrives unpacked. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void queuedFilesArriveVerifiedAndZipsUnpacked() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		centre.open("语文", "二年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("古诗.上册.zip"));
		centre.clickRowButton(R.id.SourceItem, "古诗.上册.zip", R.id.source_list_btn);
		// Two steps back up: out of the file list, then from the folder to the catalogue root.
		centre.click(R.id.source_return);
		centre.click(R.id.content_return);
		centre.open("数学", "一年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("加法练习.pdf"));
		centre.clickRowButton(R.id.SourceItem, "加法练习.pdf", R.id.source_list_btn);
		centre.clickRowButton(R.id.SourceItem, "减法练习.pdf", R.id.source_list_btn);

		centre.click(R.id.Meun_3);
		DownloadCentre.runUntil(() -> centre.texts(R.id.LoadedItem).containsAll(
				Arrays.asList("加法练习.pdf", "减法练习.pdf", "古诗.上册.zip")));
		for (String name : new String[] { "加法练习.pdf", "减法练习.pdf" })
			assertArrayEquals(Files.readAllBytes(new File("stubs/content/catalogue/数学/一年级", name).toPath()),
					Files.readAllBytes(new File(card.getRoot(), "下载资料/数学/一年级/" + name).toPath()));
		// The zip is unpacked into its own internal folder under 语文, not beside the zip in 二年级.
		File poem = new File(card.getRoot(), "下载资料/语文/古诗/静夜思.txt");
		DownloadCentre.runUntil(() -> poem.exists()
				&& !new File(card.getRoot(), "下载资料/语文/二年级/古诗.上册.zip").exists());
		assertTrue(Files.readString(poem.toPath()).startsWith("床前明月光"));

		centre.service.destroy(); // its worker ends with it
		// Polls every live thread until none has a class name ending in MainService$ServiceThread.
		DownloadCentre.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("MainService$ServiceThread")));
	}
}
