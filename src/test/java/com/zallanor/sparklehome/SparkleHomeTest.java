/*
 * Tests SparkleHome from the point where WelcomeActivity is launched. The start helper sets up the
 * device, runs WelcomeActivity, checks that it hands over to SparkleHome, and builds SparkleHome
 * from the started intent; closeHome tears it down after each test. The engine's calls appear in
 * the Sparkle log, which engineLogged searches, so most checks are on those lines. The running
 * helper writes the four system files and waits for the canvas with no dialog showing. Other tests
 * cover downloading the system package, an MD5 mismatch, a config error and a missing network.
 */
package com.zallanor.sparklehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.Looper;

import com.zallanor.mediaplayer.MediaPlayerActivity;
import com.zallanor.sparkle.SparklePlayer;

import belvatia.PluginBuilder;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SparkleHomeTest {
	/**
	 * These are paths relative to 系统文件 that writeSystemFiles creates. Each file's content is its
	 * own path as text.
	 */
	static final String[] SYSTEM_FILES = { "lib/tefont.dll", "data_1600x960/sparkle.tem",
			"data_1600x960/launcher.tem", "data_1600x960/libary.swf" };

	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	/**
	 * The controller is kept in a field so that closeHome can destroy the activity even when a
	 * test fails early.
	 */
	private ActivityController<SparkleHome> home;

	@Before
	public void freshProcess() throws Exception {
		// Tests change StubServer.content, so it is set back before each test, together with the
		// static APK_ASSET_DIR, and the server is started.
		SparkleHome.APK_ASSET_DIR = "/data/data/com.zallanor.sparklehome/";
		StubServer.content = new File("stubs/content");
		StubServer.start();
	}

	@After
	public void closeHome() {
		if (home != null)
			home.pause().stop().destroy();
	}

	/** Starts the launcher as the user does and follows it to SparkleHome. */
	SparkleHome start(boolean networkUp) {
		Device.setUp(card.getRoot(), networkUp);
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// WelcomeActivity must start SparkleHome and finish itself. The intent it started is then
		// used to build SparkleHome.
		assertEquals(SparkleHome.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		home = Robolectric.buildActivity(SparkleHome.class, next).setup();
		return home.get();
	}

	static void writeSystemFiles(File card) throws Exception {
		for (String f : SYSTEM_FILES) {
			File file = new File(card, "系统文件/" + f);
			file.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(file)) {
				w.write(f);
			}
		}
	}

	/** Runs the main looper as real time passes until the condition holds (at most 10 s). */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s limit.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Whether the engine stand-in logged a line that starts with text. */
	static boolean engineLogged(String text) {
		return ShadowLog.getLogsForTag("Sparkle").stream().anyMatch(l -> l.msg.startsWith(text));
	}

	/** Waits for the dialog that offers to download the system package (not the progress shown before it). */
	static void waitForDownloadOffer() throws InterruptedException {
		// The dialog that shows first may also be the latest alert dialog. Only the download offer
		// has 下载 on its negative button, which tells the two apart.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "下载".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
	}

	static Dialog shownDialog() {
		// This returns the first dialog still showing, or null when none is. A null result means
		// the start-up dialogs are gone.
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findFirst().orElse(null);
	}

	@Test
	public void startsTheEngineOnTheCardsSystemFiles() throws Exception {
		writeSystemFiles(card.getRoot());
		SparkleHome activity = start(true);
		String sys = card.getRoot() + "/系统文件/";
		// A visible canvas with no dialog showing marks a finished start.
		runUntil(() -> activity.m_canvas.getVisibility() == View.VISIBLE && shownDialog() == null);
		// sys ends in / and the engine path starts with /, which gives the doubled slash. The
		// space after sparkle.tem keeps a longer name from matching.
		assertTrue(engineLogged("OpenFile " + sys + "/data_1600x960/sparkle.tem "));
		assertTrue(engineLogged("SetFontPath " + sys + "/lib/tefont.dll"));
		assertTrue((activity.m_absView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
	}

	@Test
	public void anEngineThatNeverOpenedCanBeDestroyed() {
		// CreateNativeObjects does nothing here, so the engine is never opened before
		// DestroyPlayer runs.
		SparklePlayer engine = new SparklePlayer(RuntimeEnvironment.getApplication()) {
			public void CreateNativeObjects(android.content.Context context) {
			}
		};
		engine.DestroyPlayer();
		assertTrue(!engine.isPlaying());
	}

	@Test
	public void withoutSystemFilesOrNetworkAsksToSetTheNetwork() {
		// No system files are written and the network is down, so one idle is enough for the 设置网络
		// dialog to show.
		start(false);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(dialog);
		assertEquals("设置网络", dialog.getTitle().toString());
		assertEquals("未找到系统运行文件,需要网络下载.请保持网络畅通!", dialog.getMessage().toString());
	}

	@Test
	public void downloadsAndUnpacksTheSystemFilesThenStarts() throws Exception {
		start(true);
		waitForDownloadOffer();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 下载
		File notes = new File(card.getRoot(), "系统文件/资料/说明.txt");
		// The wait ends when the engine opens sparkle.tem from the card. By then the package must
		// be unpacked and ajsys.zip removed, as the asserts that follow check.
		runUntil(() -> engineLogged("OpenFile " + card.getRoot() + "/系统文件//data_1600x960/sparkle.tem"));
		assertTrue(Files.readString(notes.toPath()).startsWith("学习资料说明"));
		assertTrue(!new File(card.getRoot(), "系统文件/ajsys.zip").exists());
	}

	@Test
	public void aPackageUnlikeItsMD5IsFetchedAgain() throws Exception {
		start(true);
		waitForDownloadOffer();
		File altered = new File(card.newFolder("altered-server"), "系统文件/资料/说明.txt");
		altered.getParentFile().mkdirs();
		Files.writeString(altered.toPath(), "改过");
		// Three getParentFile steps climb from 说明.txt through 资料 and 系统文件 to altered-server, the
		// root being served.
		StubServer.content = altered.getParentFile().getParentFile().getParentFile(); // not the package the config describes
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 下载
		// At least two 'fetched' lines show the mismatching package was fetched again. The real
		// content is restored afterwards, so that a later fetch can match the MD5.
		runUntil(() -> ShadowLog.getLogsForTag("DownloadManager").stream().filter(l -> l.msg.startsWith("fetched")).count() >= 2);
		StubServer.content = new File("stubs/content");
		runUntil(() -> engineLogged("OpenFile "));
		assertTrue(Files.readString(new File(card.getRoot(), "系统文件/资料/说明.txt").toPath()).startsWith("学习资料说明"));
	}

	@Test
	public void aConfigHostErrorIsShownThenTheAppExits() throws Exception {
		// The empty folder holds no config, so the start shows the path error. Its positive button
		// must then finish the activity.
		StubServer.content = card.newFolder("empty-server");
		SparkleHome activity = start(true);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "服务器应用数据路径不存在 请联系客服!".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** A SparkleHome whose engine is running (L1). */
	private SparkleHome running() throws Exception {
		writeSystemFiles(card.getRoot());
		SparkleHome activity = start(true);
		runUntil(() -> activity.m_canvas.getVisibility() == View.VISIBLE && shownDialog() == null);
		return activity;
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling runs the receivers the broadcast reached before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void touchAndKeysReachTheEngine() throws Exception {
		SparkleHome activity = running();
		// All events share the down time t and come 1 ms apart, so they form one gesture: down at
		// 10,20, four moves ending at 14,24, and up at 14,24.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		for (int i = 1; i <= 4; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + i, 20 + i, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 14, 24, 0));
		for (int code : new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		// HandleKeyUp 15 comes from the last key event, so once it is logged the earlier lines
		// checked below are logged too.
		runUntil(() -> engineLogged("HandleKeyUp 15"));
		assertTrue(engineLogged("HandleMouseDown 10,20"));
		assertTrue(engineLogged("HandleMouseMove 14,24"));
		assertTrue(engineLogged("HandleMouseUp 14,24"));
		assertTrue(engineLogged("HandleKeyDown 24"));
		assertTrue(engineLogged("HandleKeyUp 24"));
		assertTrue(engineLogged("HandleKeyDown 15"));
	}

	@Test
	public void theInputBoxHandsItsTextToTheEngine() throws Exception {
		SparkleHome activity = running();
		// InitStr is set before the edit_action broadcast so the box opens holding it. The text
		// handed over on inputBtn is that text followed by what was appended.
		ApkManager.InitStr = "初始";
		send(new Intent("com.zallanor.apkAction").putExtra("edit_action", 0));
		assertEquals(View.VISIBLE, SparkleHome.inputtext.getVisibility());
		assertEquals("初始", SparkleHome.inputtext.getText().toString());
		SparkleHome.inputtext.append("文字");
		activity.inputBtn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engineLogged("InputComplete 初始文字"));
		assertEquals(View.INVISIBLE, SparkleHome.inputtext.getVisibility());
	}

	@Test
	public void theMediaBridgePlaysAndPostsItsStates() throws Exception {
		SparkleHome activity = running();
		File song = card.newFile("song.mp3");
		// The test expects 32000 bytes to report a total time of 2.0 s.
		Files.write(song.toPath(), new byte[32000]);
		File video = card.newFile("lesson.tev");
		Files.write(video.toPath(), new byte[32000]);

		assertEquals(0, MediaPlayerActivity.openPlayer(song.getPath(), true, 0, 0, 0, 0, 0));
		assertEquals(2.0f, MediaPlayerActivity.getTotalTimePlayer(), 0.01f);
		MediaPlayerActivity.closePlayer();
		File plain = card.newFile("song"); // a name without an extension
		Files.write(plain.toPath(), new byte[16000]);
		assertEquals(0, MediaPlayerActivity.openPlayer(plain.getPath(), true, 0, 0, 0, 0, 0));
		MediaPlayerActivity.closePlayer();

		// Passing 1 puts m_VideoView into m_absView; passing 0 later must clear the field to null.
		MediaPlayerActivity.conctorSurface(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.m_absView.indexOfChild(MediaPlayerActivity.m_VideoView) >= 0);
		// A missing file returns -1 and makes the bridge post message 204 to the engine.
		assertEquals(-1, MediaPlayerActivity.openPlayer(card.getRoot() + "/missing.tev", false, 0, 0, 320, 240, 0));
		assertTrue(engineLogged("postPlayerMsg 204"));
		assertEquals(0, MediaPlayerActivity.openPlayer(video.getPath(), false, 0, 0, 320, 240, 0));
		assertEquals(2.0f, MediaPlayerActivity.getTotalTimePlayer(), 0.01f);
		MediaPlayerActivity.conctorSurface(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, MediaPlayerActivity.m_VideoView);
	}

	@Test
	public void deviceEventsReachTheEngine() throws Exception {
		running();
		// A level of 40 on a scale of 80 is reported as 50%, with status 2 passed through
		// unchanged.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, 2));
		assertTrue(engineLogged("charge 50% status 2"));
		send(new Intent("SELECTED_CAMERA_PHOTO").putExtra("URL", "CameraPhoto#/card/DSC_1.jpg"));
		assertTrue(engineLogged("SendMessageByString CameraPhoto#/card/DSC_1.jpg"));

		// QUIT_CAMERA_UNMOUNDED must destroy the engine and ask for the card to be inserted. The
		// card's folder is then made again so that the mount broadcast finds it.
		send(new Intent("QUIT_CAMERA_UNMOUNDED"));
		runUntil(() -> engineLogged("Destroy"));
		assertEquals("请插入学习卡.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		new File(PluginBuilder.Instance().plugin.getCardDir()).mkdirs(); // the card's 下载资料, resolved once a process

		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card.getRoot())));
		// A mount of the card root must report ApkManager.SYS_CARD_IN to the engine.
		assertTrue(engineLogged("sendCardStatus " + ApkManager.SYS_CARD_IN));
	}

	@Test
	public void exitHandsOverToAnotherHomeApp() throws Exception {
		SparkleHome activity = running();
		send(new Intent(SparkleHome.SPARKLE_EXIT));
		assertTrue(activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		// The activity started on exit must belong to another package, so the app no longer stays
		// as home.
		assertTrue(!activity.getPackageName().equals(home.getComponent().getPackageName()));
	}
}
