/*
 * Tests TCamera as an activity. It covers taking, deleting and picking a photo, the Back key,
 * letting go of receivers, recording video with its timer, saving options, QR mode, and a card
 * that cannot hold photos. Each test builds the activity on a Device set up over a temporary card.
 * Outcomes are read from the last SELECTED_CAMERA_PHOTO broadcast the camera sent.
 */
package com.zallanor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class TCameraTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	@Before
	public void freshProcess() {
		// CameraOption holds static values, so without this reset a value saved by one test would
		// carry into the next. optionsAreSavedAndComeBack calls it again to act as a new process.
		CameraOption.setCameraFaceIndex(0);
		CameraOption.setCameraBackParamIndex(0);
		CameraOption.setCameraFrontParamIndex(0);
		CameraOption.setCameraFlashMODE("");
	}

	private ActivityController<TCamera> start(Intent extras) {
		// Device.setUp runs on every start, so a second start in the same test sees the same card
		// root.
		Device.setUp(card.getRoot(), true);
		return Robolectric.buildActivity(TCamera.class, extras).setup();
	}

	private static void click(TCamera camera, int id) {
		camera.findViewById(id).performClick();
		// Idling runs the work the click posted before the test checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL of the last SELECTED_CAMERA_PHOTO the camera sent. */
	private static String result() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Scanning from the end returns the newest matching broadcast; the result is null when the
		// camera sent none.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("SELECTED_CAMERA_PHOTO".equals(sent.get(i).getAction()))
				return sent.get(i).getStringExtra("URL");
		return null;
	}

	private File cameraDir() {
		return new File(card.getRoot(), "家教通学习平台/Camera");
	}

	@Test
	public void takesDeletesAndSelectsAPhoto() {
		TCamera camera = start(new Intent()).get();
		click(camera, R.id.c_takephoto_btn);
		File[] photos = cameraDir().listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().matches("DSC_\\d{14}\\.jpg"));
		click(camera, R.id.c_delphoto_btn);
		assertEquals(0, cameraDir().listFiles().length);
		// After a delete, the take button must be visible again so that a second photo can be
		// taken.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.c_takephoto_btn).getVisibility());

		click(camera, R.id.c_takephoto_btn);
		File photo = cameraDir().listFiles()[0];
		click(camera, R.id.c_selphoto_btn);
		// The URL is CameraPhoto# followed by the photo's full path, and sending it also finishes
		// the camera.
		assertEquals("CameraPhoto#" + photo.getPath(), result());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void backAnswersCameraBack() {
		TCamera camera = start(new Intent()).get();
		// Only a down event is sent; that alone must produce the CameraBack answer.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CameraBack", result());
	}

	@Test
	public void closedByTheSystemItLetsGoOfItsReceivers() {
		start(new Intent()).pause().stop().destroy();
		// After destroy, no receiver registered with the application may remain.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void recordsVideoWithItsTimer() throws Exception {
		// CameraType 1 starts the camera in video mode, where the take button both starts and
		// stops a clip.
		TCamera camera = start(new Intent().putExtra("CameraType", 1)).get();
		TextView timer = (TextView) camera.findViewById(R.id.video_timetxtview);
		for (int clip = 0; clip < 2; clip++) { // the timer shows for a second clip too
			click(camera, R.id.c_takephoto_btn);
			assertEquals(View.VISIBLE, timer.getVisibility());
			// 1100 ms of looper time covers one whole second, so the timer reads 00:00:01.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertEquals("00:00:01", timer.getText().toString());
			click(camera, R.id.c_takephoto_btn);
			// The first clip is deleted, so the result must name the second clip's file.
			if (clip == 0)
				click(camera, R.id.c_delphoto_btn);
		}
		click(camera, R.id.c_selphoto_btn);
		assertTrue(result().matches("CameraVideo#" + cameraDir() + "/TEV_\\d{14}\\.3gp"));
	}

	@Test
	public void optionsAreSavedAndComeBack() {
		ActivityController<TCamera> first = start(new Intent());
		TCamera camera = first.get();
		click(camera, R.id.flash_mode_off); // off -> auto
		click(camera, R.id.camera_option_btn);
		ListView sizes = (ListView) camera.findViewById(R.id.camera_option_lv);
		// Position 2 in the option list must come back as CameraBackParamIndex 2. The switch click
		// then sets the face index to 1.
		sizes.performItemClick(null, 2, 2); // the third picture size
		shadowOf(Looper.getMainLooper()).idle();
		click(camera, R.id.c_switch_btn);
		first.pause().stop().destroy();

		// The static options are zeroed here, so the values seen after the second start must come
		// from what was stored before destroy.
		freshProcess();
		start(new Intent());
		assertEquals(1, CameraOption.getCameraFaceIndex());
		assertEquals(2, CameraOption.getCameraBackParamIndex());
		assertEquals("auto", CameraOption.getCameraFlashMODE());
	}

	@Test
	public void qrModeShowsTheFrameAndReadsACode() throws Exception {
		TCamera camera = start(new Intent().putExtra("qrcode", true)).get();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_rect).getVisibility());
		for (int id : new int[] { R.id.c_takephoto_btn, R.id.c_switch_btn, R.id.camera_option_btn })
			assertFalse(camera.findViewById(id).getVisibility() == View.VISIBLE);

		// The preview is the first child of camera_linear_layout; pictures reach it through
		// Device.showCamera.
		View preview = ((ViewGroup) camera.findViewById(R.id.camera_linear_layout)).getChildAt(0);
		Device.showCamera(preview, new File("stubs/camera/plain.png"));
		shadowOf(Looper.getMainLooper()).idle();
		// A plain picture yields no result and leaves the camera open.
		assertNull(result());
		assertFalse(camera.isFinishing());
		// a picture of the preview's shape with the code inside the frame that FRect draws
		Rect frame = PreviewCallback.getCamereManage().getFramingRect();
		BufferedImage screen = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		g.drawImage(ImageIO.read(new File("stubs/camera/qr.png")), frame.left, frame.top, frame.width(), frame.height(), null);
		File picture = card.newFile("screen.png");
		ImageIO.write(screen, "png", picture);
		Device.showCamera(preview, picture);
		shadowOf(Looper.getMainLooper()).idle();
		// A decoded code is sent as the URL, and the camera then finishes.
		assertEquals("http://www.homepage.example/lesson/poem.html", result());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void quitsWithoutSpaceForPhotos() throws Exception {
		// A file that takes the folder's name stops the directory from being made. The camera must
		// answer FreeSpaceErr and finish.
		card.newFile("家教通学习平台"); // the camera folder can't be made there
		TCamera camera = start(new Intent()).get();
		assertEquals("FreeSpaceErr", result());
		assertTrue(camera.isFinishing());
	}
}
