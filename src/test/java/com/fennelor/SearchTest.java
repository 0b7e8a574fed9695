/*
 * Exercises the search tab: a keyword search with two pages of results, the type filter picked
 * from a list dialog, and a second search narrowed by that type. The search helper fills
 * search_edittext and presses submit, and each step waits on the page label. A choice that was
 * cancelled must not replace the confirmed type, and a newly built searchActivity must list each
 * type once.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zallanor.sparklehome.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D4: keyword search with the type filter, its result pages, and a later search's page count. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	private static void search(DownloadCentre centre, String keyword) {
		((EditText) centre.view(R.id.search_edittext)).setText(keyword);
		centre.click(R.id.search_submit_btn);
	}

	@Test
	public void searchesByKeywordAndType() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("语文"));
		centre.click(R.id.Meun_4);
		search(centre, "课");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  1/2"));
		centre.click(R.id.menu_right);
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  2/2"));

		// source_return leaves the result list for the search form, where search_btnPub is.
		centre.click(R.id.source_return);
		centre.click(R.id.search_btnPub);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is picked and then confirmed with the positive button, after which the button's
		// label shows the chosen type.
		types.getListView().performItemClick(null, 1, 1); // 点读课本
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("点读课本", centre.texts(R.id.search_btnPub).get(0));
		centre.click(R.id.search_btnPub); // a choice cancelled is not applied later
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog opened here is confirmed with no pick, so it would show item 2 if the
		// cancelled choice had been kept.
		centre.click(R.id.search_btnPub);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("点读课本", centre.texts(R.id.search_btnPub).get(0));
		search(centre, "语文");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  1/1"));
		AdapterView<?> results = (AdapterView<?>) centre.view(R.id.SourceItem);
		// With the type filter applied, only one file matches 语文: one page with one row.
		assertEquals(1, results.getCount());
		assertEquals(Arrays.asList("一年级语文.hzdu"), centre.texts(R.id.SourceItem).subList(0, 1));

		// the tab made anew lists each type once
		Robolectric.buildActivity(searchActivity.class).setup().get().findViewById(R.id.search_btnPub).performClick();
		// The count must stay at 11, so types added a second time when the activity is made again
		// would show as a higher count.
		assertEquals(11, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
