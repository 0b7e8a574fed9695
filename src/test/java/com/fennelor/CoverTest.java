/*
 * Opens the catalogue down to a book row, clicks its cover button, and waits for a CustomDialog to
 * show. It also checks that the cover image was saved under the card. Then another package
 * broadcasts a cover request, and the test checks that no new dialog replaced the first.
 */
package com.fennelor;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.zallanor.PopImageView.CustomDialog;
import com.zallanor.sparklehome.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** D7: a book's cover is fetched from the server and shown; another app's request is not taken. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void showsABooksCover() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		centre.open("语文", "课本");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("一年级语文.hzdu"));
		centre.clickRowButton(R.id.SourceItem, "一年级语文.hzdu", R.id.source_cover_btn);
		// The dialog opens once the cover has been fetched, so the test polls rather than checks
		// right away.
		DownloadCentre.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog cover = ShadowDialog.getLatestDialog();
		assertTrue(cover.findViewById(R.id.ll_viewArea) != null);
		// The cover is stored under the card, by subject and folder, as the book name plus ".jpg".
		File jpg = new File(card.getRoot(), "家教通学习平台/课本封面/语文/课本/一年级语文.hzdu.jpg");
		assertTrue(jpg.length() > 0);

		// another app's request for a cover is not taken
		DownloadCentre.otherApp().sendBroadcast(new Intent(MainTabActivity.SHOW_BOOKCOVER_MSG)
				.putExtra("http", "http://www.dlhost-a.example/x.jpg").putExtra("local", jpg.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the first cover, so the outside broadcast opened nothing.
		assertSame(cover, ShadowDialog.getLatestDialog());
	}
}
