/*
 * Starts the centre with a path extra leading to a zip in 语文/二年级, and waits until
 * 下载资料/语文/古诗/静夜思.txt exists on the card. A second path, to a folder at the top of the tree that
 * holds only files, is then sent by broadcast, and its file row must appear.
 */
package com.fennelor;

import android.content.Intent;

import com.zallanor.sparklehome.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D10: started with a path to a file, the centre walks the catalogue to it and downloads it. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void walksToTheFileAndQueuesIt() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent().putExtra("path", "语文/二年级/古诗.上册.zip"));
		File poem = new File(card.getRoot(), "下载资料/语文/古诗/静夜思.txt");
		DownloadCentre.runUntil(poem::exists);

		// a second path, to a top-level folder that holds only files, while the tree is loaded
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(listActivity.DL_ACTION_REMOTE).putExtra("path", "教师专区/教案.txt"));
		DownloadCentre.runUntil(() -> centre.texts(R.id.SourceItem).contains("教案.txt"));
	}
}
