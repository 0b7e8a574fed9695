/*
 * Starts the centre with a path whose first folder, 物理, is not among the catalogue's root folders,
 * and checks that the root listing is not requested again and again.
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
import org.robolectric.shadows.ShadowLog;

/** D10: a start path whose first folder isn't in the catalogue stops after the root is listed. */
@RunWith(RobolectricTestRunner.class)
public class PathMissTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void aMissingFolderDoesNotRequestTheRootAgainAndAgain() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent().putExtra("path", "物理/一年级/x.pdf"));
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).contains("语文"));
		// The real two-second sleep, then one more looper run, gives any repeated request time to
		// be made and logged before the lines are counted.
		Thread.sleep(2000);
		DownloadCentre.runUntil(() -> true);
		// At most two DLoadDate lines may appear in the DownloadService log; a request loop would
		// log many more in that time.
		assertTrue(ShadowLog.getLogsForTag("DownloadService").stream().filter(l -> l.msg.startsWith("DLoadDate")).count() <= 2);
	}
}
