package com.bramelia.wzplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** L5: the wzplayer's video rect and its system player's states. */
@RunWith(RobolectricTestRunner.class)
public class WzPlayerTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void aTallerVideoFitsTheWindowsHeight() {
		WzPlayerBase.VideoRect rect = new WzPlayerBase.VideoMode().modeChange(WzPlayerBase.VideoMode.VIDEO_MODE_4_3,
				new WzPlayerBase.VideoSize(640, 480), new WzPlayerBase.VideoSize(1280, 720));
		assertEquals(960, rect.width, 0.01);
		assertEquals(720, rect.height, 0.01);
		assertEquals(160, rect.left, 0.01);
		assertEquals(0, rect.top, 0.01);
	}

	@Test
	public void aSeekWhilePausedStaysPaused() throws Exception {
		Device.setUp(card.getRoot(), true);
		File song = card.newFile("song.mp3");
		Files.write(song.toPath(), new byte[32000]);
		WzPlayerSystemPlayer player = new WzPlayerSystemPlayer();
		assertEquals(0, player.openFile(song.getPath(), 0, 0, 0, 0));
		player.play();
		player.pause();
		player.seek(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, player.isPlaying());
	}
}
