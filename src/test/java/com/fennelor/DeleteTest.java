/*
 * Drives deletion through the UI. A queued download is removed from the download tab while its
 * partial .tmp file exists, and the test checks that the file and the queue are empty afterwards.
 * Then two files are downloaded: the first is deleted from the finished tab by its row button with
 * the file kept, and the second by select-all with the delete-file box ticked.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.zallanor.sparklehome.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D6: delete the selected downloads; delete finished files one by one or selected, with or without the file. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	/**
	 * Clicks whichever of the positive and negative buttons shows the given label, then runs the
	 * main looper; if neither matches, nothing is clicked.
	 */
	private static void confirm(String button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
			if (button.equals(dialog.getButton(which).getText().toString()))
				dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletesFromTheDownloadAndFinishedTabs() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		centre.open("数学", "二年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("口算练习.mp4"));
		centre.clickRowButton(R.id.SourceItem, "口算练习.mp4", R.id.source_list_btn);
		// Meun_2 shows the in-progress tab, where the queued file appears while it downloads.
		centre.click(R.id.Meun_2);
		// A download in progress is written with a .tmp suffix next to its final name.
		File partial = new File(card.getRoot(), "下载资料/数学/二年级/口算练习.mp4.tmp");
		DownloadCentre.runUntil(() -> partial.exists() && centre.texts(R.id.DownloadItem).contains("口算练习.mp4"));
		centre.click(R.id.ckb_all_check);
		centre.click(R.id.menu_delete);
		confirm("是");
		DownloadCentre.runUntil(() -> !centre.texts(R.id.DownloadItem).contains("口算练习.mp4"));
		assertFalse(partial.exists());
		// Deleting the row must also empty MainService's queue.
		assertTrue(MainService.mloadList.isEmpty());

		// Back to the source tab and up one level; opening "一年级" then lands inside 数学.
		centre.click(R.id.Meun_1);
		centre.click(R.id.source_return);
		centre.open("一年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("加法练习.pdf"));
		centre.clickRowButton(R.id.SourceItem, "加法练习.pdf", R.id.source_list_btn);
		centre.clickRowButton(R.id.SourceItem, "减法练习.pdf", R.id.source_list_btn);
		centre.click(R.id.Meun_3);
		DownloadCentre.runUntil(() -> centre.texts(R.id.LoadedItem).containsAll(Arrays.asList("加法练习.pdf", "减法练习.pdf")));
		File add = new File(card.getRoot(), "下载资料/数学/一年级/加法练习.pdf");
		File sub = new File(card.getRoot(), "下载资料/数学/一年级/减法练习.pdf");

		centre.clickRowButton(R.id.LoadedItem, "加法练习.pdf", R.id.loaded_list_btn); // one row, keeping the file
		// Deleting a single finished row uses a dialog whose confirm label differs from the
		// select-all one.
		confirm("确认");
		DownloadCentre.runUntil(() -> !centre.texts(R.id.LoadedItem).contains("加法练习.pdf"));
		assertTrue(add.exists());

		centre.click(R.id.ckb_all_check); // the rest, with the file
		centre.click(R.id.menu_delete);
		((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.isCBox)).setChecked(true);
		confirm("是");
		DownloadCentre.runUntil(() -> !centre.texts(R.id.LoadedItem).contains("减法练习.pdf"));
		assertFalse(sub.exists());
		assertEquals(0, MainService.mloadedList.size());
	}
}
