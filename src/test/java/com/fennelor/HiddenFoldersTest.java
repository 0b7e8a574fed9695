/*
 * Puts the asset dc-config.ini where the test says the launcher copies it, starts the download
 * centre, and checks that the root tree shows only three subjects, in a fixed order.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zallanor.sparklehome.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D11: the folders that the launcher's dc-config.ini names are left out of the tree. */
@RunWith(RobolectricTestRunner.class)
public class HiddenFoldersTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void hidesTheFoldersTheIniNames() throws Exception {
		File ini = new File(card.getRoot(), ".zallanor/学习系统-dc-config.ini"); // where the launcher copies it
		ini.getParentFile().mkdirs();
		// Copies the asset from the project source so the test uses the same ini the app ships
		// with.
		Files.copy(new File("src/main/assets/dc-config.ini").toPath(), ini.toPath());
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		// Waits for exactly three root entries, so the folders the ini names must already be left
		// out.
		DownloadCentre.runUntil(() -> centre.texts(R.id.TreeItem).size() == 3);
		assertEquals(Arrays.asList("语文", "英语", "数学"), centre.texts(R.id.TreeItem));
	}
}
