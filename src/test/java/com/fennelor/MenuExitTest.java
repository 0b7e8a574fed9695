/*
 * Checks the download centre's MENU popup and the exit dialog behind Back by sending key events
 * through the tab host. The press helper focuses the current tab's window, sends a down and an up
 * event, and idles the main looper. The popupMenu helper then finds the popup's grid among the
 * window manager's root views. Picking the second menu item must start WelcomeActivity. Answering
 * the exit dialog's negative button must stop MainService and leave no notifications.
 */
package com.fennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;

import com.zallanor.sparklehome.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** D9: the MENU popup (network, learning system, exit) and Back's exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuExitTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	private static void press(DownloadCentre centre, int key) {
		// the tab's window has the focus, as TabHost gives it on a device
		centre.tabs.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView().requestFocus();
		centre.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		centre.tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		// Idling runs what the key handlers posted, such as showing the popup or the dialog,
		// before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView popupMenu() {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		// Every root view the window manager holds is scanned, and the first attached root
		// containing gvmenu is taken. Roots no longer attached are skipped. If no popup is
		// showing, the result is null.
		for (String name : wm.getViewRootNames()) {
			View root = wm.getRootView(name);
			View grid = root.findViewById(com.zallanor.sparklehome.R.id.gvmenu);
			if (grid != null && root.isAttachedToWindow())
				return (GridView) grid;
		}
		return null;
	}

	@Test
	public void menuGoesToTheLearningSystemAndBackExits() throws Exception {
		DownloadCentre centre = DownloadCentre.start(card.getRoot(), new Intent());
		DownloadCentre.runUntil(() -> centre.texts(com.zallanor.sparklehome.R.id.TreeItem).contains("语文"));
		press(centre, KeyEvent.KEYCODE_MENU);
		GridView menu = popupMenu();
		// The popup must hold three items; position 1 is the middle one.
		assertEquals(3, menu.getCount());
		menu.performItemClick(menu.getChildAt(1), 1, 1); // 学习系统
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

		// The tab's activity is kept before Back is pressed, because the stopped service is read
		// from this activity's shadow afterwards.
		Activity tree = centre.tabs.getLocalActivityManager().getCurrentActivity();
		press(centre, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出下载中心", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 退出
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainService.class.getName(),
				shadowOf(tree).getNextStoppedService().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
