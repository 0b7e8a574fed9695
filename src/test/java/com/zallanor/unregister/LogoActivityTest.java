/*
 * Robolectric tests of the unregister screen. Each test mounts a temporary folder as the card and
 * sets the network up or down through Device.setUp before the activity is built. It then clicks a
 * button and reads the message of the newest alert dialog. The tests cover the licence server's
 * refusal, the offline prompt, that destroying the activity leaves no broadcast receiver
 * registered, and that confirming quit finishes it.
 */
package com.zallanor.unregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zallanor.sparklehome.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
	/**
	 * A fresh, empty folder is made for each test and deleted afterwards, so no card content
	 * carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	private LogoActivity start(boolean networkUp) {
		// The device state has to be in place first, because setupActivity runs the activity
		// straight through create, start and resume.
		Device.setUp(card.getRoot(), networkUp);
		return Robolectric.setupActivity(LogoActivity.class);
	}

	private static String clickAndReadDialog(LogoActivity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		// ProgressDialog is an AlertDialog, so the loop keeps waiting while the newest dialog is
		// only the progress one. Each round sleeps 20 ms of real time for the server thread, then
		// runs 100 ms of main-looper time, for at most 50 rounds.
		for (int i = 0; i < 50 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) { // the server answers on its own thread
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void unregisterShowsTheLicenceServersRefusal() throws Exception {
		LogoActivity activity = start(true);
		assertEquals("当前客户ID:0", ((TextView) activity.findViewById(R.id.reg_txt)).getText().toString());
		assertEquals("反注册失败.学习卡与注册机器不匹配.", clickAndReadDialog(activity, R.id.reg_btn));
		assertTrue(activity.findViewById(R.id.reg_btn).isEnabled());
	}

	@Test
	public void unregisterWithoutNetworkAsksForIt() throws Exception {
		assertEquals("请先连接网络!", clickAndReadDialog(start(false), R.id.reg_btn));
	}

	@Test
	public void closedByTheSystemItLetsGoOfItsReceiver() {
		Device.setUp(card.getRoot(), true);
		Robolectric.buildActivity(LogoActivity.class).setup().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void quitAsksThenCloses() throws Exception {
		LogoActivity activity = start(true);
		assertEquals("是否退出当前应用?", clickAndReadDialog(activity, R.id.quit_btn));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
