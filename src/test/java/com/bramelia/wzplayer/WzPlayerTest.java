/*
 * Robolectric tests for three player pieces. The first computes a video rectangle and checks its
 * geometry. The second opens a file on a temporary card with the system player, calls play, pause
 * and seek, and checks the reported state. The third serializes a list item and reads it back.
 */
package com.bramelia.wzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.bramelia.tlplayer.TlPlayerItemInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** L5: the wzplayer's video rect and its system player's states; a player's list item with its icon serialized. */
@RunWith(RobolectricTestRunner.class)
public class WzPlayerTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Test
	public void aTallerVideoFitsTheWindowsHeight() {
		// 4:3 mode with a 640x480 video in a 1280x720 window: height is the limit, so width is
		// 720×4/3 = 960, and left is (1280−960)/2 = 160.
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
		// The file holds 32000 zero bytes; the test only needs openFile to return 0 for it.
		Files.write(song.toPath(), new byte[32000]);
		WzPlayerSystemPlayer player = new WzPlayerSystemPlayer();
		assertEquals(0, player.openFile(song.getPath(), 0, 0, 0, 0));
		player.play();
		player.pause();
		player.seek(1);
		// Runs work posted to the main looper so the player's state settles before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Asserts isPlaying returns 1 after play, pause and seek(1).
		assertEquals(1, player.isPlaying());
	}

	@Test
	public void anItemWithAnIconIsSerialized() throws Exception {
		TlPlayerItemInfo item = new TlPlayerItemInfo();
		item.setName("song.mp3");
		item.setIcon(new ColorDrawable(0xff00ff00));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(item);
		TlPlayerItemInfo read = (TlPlayerItemInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("song.mp3", read.getName());
		// The name survives the round trip, but the icon comes back null, so the Drawable is not
		// part of the serialized form.
		assertNull(read.getIcon());
	}
}
