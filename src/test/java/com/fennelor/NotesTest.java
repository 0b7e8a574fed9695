/*
 * Opens the update notes dialog twice. The first time, the stub server points at an empty folder,
 * so the request fails and infotxt shows an error. The second time, the stub content is restored,
 * so the notes text arrives. Each dialog is taken as the latest one shown, and its text view is
 * polled.
 */
package com.fennelor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** D8: the update notes, GBK text from the notes server. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void showsTheUpdateNotes() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("语文")); // the catalogue is read before its folder goes
		centre.click(R.id.Meun_4);
		StubServer.content = card.newFolder("no-notes"); // the notes server answers 404
		centre.click(R.id.showinfo_btn);
		Dialog failed = ShadowDialog.getLatestDialog();
		TextView error = (TextView) failed.getWindow().findViewById(R.id.infotxt);
		DownloadCentre.runUntil(() -> error.getText().toString().equals("获取更新说明失败!"));
		// The failed dialog is closed and the content restored before the second click, so the
		// next request meets the real notes.
		failed.getWindow().findViewById(R.id.closebtn).performClick();
		StubServer.content = new File("stubs/content");

		centre.click(R.id.showinfo_btn);
		Dialog notes = ShadowDialog.getLatestDialog();
		TextView text = (TextView) notes.getWindow().findViewById(R.id.infotxt);
		DownloadCentre.runUntil(() -> text.getText().toString().startsWith("下载中心更新说明"));
		// A phrase from the body, and not just its first line, must match, which shows the whole
		// GBK text was decoded.
		assertTrue(text.getText().toString().contains("搜索支持按资源类型筛选"));
	}
}
