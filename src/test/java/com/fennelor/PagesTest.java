/*
 * Walks the catalogue tree to 语文/一年级, whose files fill two pages of 20. It checks the page label
 * and the rows as menu_right and menu_head move between the pages. Each wait checks the
 * SourceBottomText label together with a row found only on that page, so the label and the list
 * must agree.
 */
package com.fennelor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallanor.sparklehome.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D3: a folder's files in pages of 20, moved through with the page buttons. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void pagesThroughAFoldersFiles() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("语文"));
		centre.clickRow(R.id.TreeItem, "语文");
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("一年级"));
		centre.clickRow(R.id.TreeItem, "一年级");
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  1/2")
				&& centre.texts(R.id.SourceItem).contains("第01课.txt"));

		centre.click(R.id.menu_right);
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  2/2")
				&& centre.texts(R.id.SourceItem).contains("第25课.txt"));
		// With 20 rows a page, 第25课 lies past the first 20, so when it shows, 第01课 must have left
		// the list.
		assertTrue(!centre.texts(R.id.SourceItem).contains("第01课.txt"));
		centre.click(R.id.menu_head);
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceBottomText).contains("当前页  1/2")
				&& centre.texts(R.id.SourceItem).contains("第01课.txt"));
	}
}
