package com.zallanor.sparklehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SparkleHomeTest {
	static final String[] SYSTEM_FILES = { "lib/tefont.dll", "data_1600x960/sparkle.tem",
			"data_1600x960/launcher.tem", "data_1600x960/libary.swf" };

	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	private ActivityController<SparkleHome> home;

	@Before
	public void freshProcess() throws Exception {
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

	static Dialog shownDialog() {
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findFirst().orElse(null);
	}

	@Test
	public void startsTheEngineOnTheCardsSystemFiles() throws Exception {
		writeSystemFiles(card.getRoot());
		SparkleHome activity = start(true);
		String sys = card.getRoot() + "/系统文件/";
		runUntil(() -> activity.m_canvas.getVisibility() == View.VISIBLE && shownDialog() == null);
		assertTrue(engineLogged("OpenFile " + sys + "/data_1600x960/sparkle.tem "));
		assertTrue(engineLogged("SetFontPath " + sys + "/lib/tefont.dll"));
	}

	@Test
	public void withoutSystemFilesOrNetworkAsksToSetTheNetwork() {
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
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 下载
		File notes = new File(card.getRoot(), "系统文件/资料/说明.txt");
		runUntil(() -> engineLogged("OpenFile " + card.getRoot() + "/系统文件//data_1600x960/sparkle.tem"));
		assertTrue(Files.readString(notes.toPath()).startsWith("学习资料说明"));
		assertTrue(!new File(card.getRoot(), "系统文件/ajsys.zip").exists());
	}

	@Test
	public void aConfigHostErrorIsShownThenTheAppExits() throws Exception {
		StubServer.content = card.newFolder("empty-server");
		SparkleHome activity = start(true);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "服务器应用数据路径不存在 请联系客服!".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
