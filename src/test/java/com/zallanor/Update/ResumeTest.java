/*
 * Starts an update, closes the app while the video is downloading, and removes all its downloads
 * from the DownloadManager. It then checks that a new start resumes the update and finishes with
 * the video matching the server's bytes. The nextStarted helper waits for the next started
 * activity intent, which is the progress DownloadActivity.
 */
package com.zallanor.Update;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zallanor.Common.UpdateDownloadItem;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.StubServer;

/** U3: an update stopped half-way goes on at the next start, fetching again what the download service lost. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		UpdateScreen.runUntil(() -> next[0] != null
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void resumesAtTheNextStart() throws Exception {
		StubServer.start();
		File card = temp.newFolder("card");
		UpdateScreen.copy(new File("stubs/content/系统文件"), new File(card, "系统文件"));
		Device.setUp(card, true);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		first.get().findViewById(R.id.btn_update).performClick();
		UpdateScreen.runUntil(() -> UpdateScreen.dialogTitled("发现新版本,是否更新?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityController<DownloadActivity> progress = Robolectric.buildActivity(DownloadActivity.class, nextStarted()).setup();
		File video = new File(card, "系统文件/video/学习指南.mp4");
		// The wait is for the video's .tmp file, so that the app is closed while that download is
		// under way.
		UpdateScreen.runUntil(() -> new File(video.getPath() + ".tmp").exists());

		// the app is closed half-way, and the download service drops what it had
		progress.pause().stop().destroy();
		first.pause().stop().destroy();
		DownloadManager service = (DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// Each UpdateList entry holds its download ID as a string. Removing them all means the
		// resumed run cannot find any of them in the download service.
		for (Object item : MainActivity.UpdateList)
			service.remove(Long.parseLong(((UpdateDownloadItem) item).getDownloadID()));

		// The new MainActivity has no button pressed, so DownloadActivity must be started by the
		// resume alone.
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(DownloadActivity.class, nextStarted()).setup();
		UpdateScreen.runUntil(() -> UpdateScreen.dialogTitled("已更新至最新版本!"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/update/files/video/学习指南.mp4").toPath()),
				Files.readAllBytes(video.toPath()));
	}
}
