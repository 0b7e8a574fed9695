/*
 * Starts the download centre and checks that the tree lists exactly the catalogue's four root
 * folders, in order. MainTabActivity is then built again on a device that reports no Wi-Fi
 * network.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zallanor.sparklehome.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1: splash, tab shell, service and the catalogue's root folders. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void startsWithTheRootFoldersOfTheCatalogue() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		// Waiting until there are 4 rows keeps the list comparison from running on a partial
		// listing.
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).size() == 4);
		assertEquals(Arrays.asList("语文", "英语", "数学", "教师专区"), centre.texts(R.id.TreeItem));

		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // a device without Wi-Fi
		// Nothing is asserted here: the setup only has to complete without throwing while the
		// Wi-Fi info is null.
		Robolectric.buildActivity(MainTabActivity.class).setup();
	}
}
