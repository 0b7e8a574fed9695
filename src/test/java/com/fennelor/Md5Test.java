/*
 * Checks two MD5 cases in the download centre against a stub server. First, a card file whose
 * content differs from the listing's MD5 is downloaded again, and no re-download question is
 * asked. Second, a file that changes on the server after its MD5 was listed is fetched but never
 * accepted as downloaded. The server tree is a temporary copy of the stub catalogue, so the test
 * can rewrite a file in it.
 */
package com.fennelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zallanor.Update.UpdateScreen;
import com.zallanor.sparklehome.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/** D5's MD5 checks: a stale copy on the card is fetched again without asking; a bad download never finishes. */
@RunWith(RobolectricTestRunner.class)
public class Md5Test {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void filesWhoseMd5DiffersAreNotTakenAsDownloaded() throws Exception {
		File server = temp.newFolder("server");
		UpdateScreen.copy(new File("stubs/content/catalogue"), new File(server, "catalogue"));
		StubServer.content = server;
		File card = temp.newFolder("card");
		File stale = new File(card, "下载资料/数学/一年级/减法练习.pdf");
		stale.getParentFile().mkdirs();
		// The stale copy sits where a download of 减法练习.pdf lands under 下载资料, so its content, and
		// not only its presence, is what gets checked.
		Files.writeString(stale.toPath(), "an older copy");

		DownloadCentre centre = DownloadCentre.start(card, new Intent());
		centre.open("数学", "一年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("加法练习.pdf"));
		centre.clickRowButton(R.id.SourceItem, "减法练习.pdf", R.id.source_list_btn);
		// No AlertDialog may carry the re-download question, so the stale copy was not taken as
		// already downloaded.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "该文件已下载，是否重新下载".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		// A finished download shows up as the file's entry in MainService.mloadedList.
		DownloadCentre.runUntil(() -> MainService.mloadedList.stream().anyMatch(f -> f.getName().equals("减法练习.pdf")));

		// the server's file changes after the listing gave its MD5
		Files.writeString(server.toPath().resolve("catalogue/数学/一年级/加法练习.pdf"), "changed on the server");
		centre.clickRowButton(R.id.SourceItem, "加法练习.pdf", R.id.source_list_btn);
		// A second 'fetched' line for 加法练习 shows the download was tried again after the mismatch.
		// The file must then still be queued in mloadList, be absent from mloadedList and be
		// absent on the card.
		DownloadCentre.runUntil(() -> ShadowLog.getLogsForTag("DownloadManager").stream()
				.filter(l -> l.msg.startsWith("fetched") && l.msg.contains("加法练习")).count() >= 2);
		assertTrue(MainService.mloadList.stream().anyMatch(f -> f.getName().equals("加法练习.pdf")));
		assertFalse(MainService.mloadedList.stream().anyMatch(f -> f.getName().equals("加法练习.pdf")));
		assertFalse(new File(card, "下载资料/数学/一年级/加法练习.pdf").exists());
	}
}
