/*
 * Walks the catalogue tree through the UI: it opens a subject and checks its children in order,
 * goes back up, opens an empty folder and expects a toast, then runs a search from the root and
 * counts the results. A second test checks that cnNumberSort orders items by their cn sort index.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;

import com.downloadDate.ListItemData;
import com.zallanor.cnNumberSort.cnNumberSort;
import com.zallanor.sparklehome.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** D2: open a folder, go up, search inside it; an empty folder says so. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void opensGoesUpAndSearchesFolders() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("语文"));
		centre.clickRow(R.id.TreeItem, "语文");
		// Compares the whole list, so both the children and their order must match.
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).equals(Arrays.asList("一年级", "二年级", "课本")));

		centre.click(R.id.content_return);
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("数学"));
		// This subject has no content, so opening it only raises the toast checked next.
		centre.clickRow(R.id.TreeItem, "英语");
		DownloadCentre.runUntil(() -> "搜索不到相关内容.".equals(ShadowToast.getTextOfLatestToast()));

		centre.click(R.id.content_search); // at the root: it searches the whole catalogue
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		// The search dialog's EditText is found by walking its decor view, then filled with "2".
		DownloadCentre.editText(search.getWindow().getDecorView()).setText("2");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("第02课.txt"));
		// getCount counts every adapter item, including rows not on screen.
		assertEquals(8, ((AdapterView<?>) centre.view(R.id.SourceItem)).getCount());
	}

	@Test
	public void foldersSortByTheNumberOfTheirIndex() {
		ListItemData nine = new ListItemData("1", "九年级"), ten = new ListItemData("2", "课本");
		nine.setCnSortIndex(9);
		ten.setCnSortIndex(10);
		// The input is given as 10 then 9; the sort must return 9 first.
		assertEquals(Arrays.asList(nine, ten), cnNumberSort.ExecuteCnNumberSort(new ArrayList<>(Arrays.asList(ten, nine))));
	}
}
