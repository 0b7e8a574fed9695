package com.fennelor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zallanor.sparklehome.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: splash, tab shell, service and the catalogue's root folders. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void startsWithTheRootFoldersOfTheCatalogue() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).size() == 4);
		assertEquals(Arrays.asList("语文", "英语", "数学", "教师专区"), centre.texts(R.id.TreeItem));
	}
}
