/*
 * Test helper that starts the app the way a user does, on a stub device and a stub server.
 * LogoActivity is launched first; its started activity and service are then built and run by hand.
 * runUntil polls the main looper as real time passes, because downloads and loading run on other
 * threads. The remaining methods find views in the shown tab, read their texts, and click rows and
 * buttons by their visible text.
 */
package com.fennelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Device;
import stubs.StubServer;

/** The download centre started as the user starts it, on the stub catalogue; a process each test class. */
final class DownloadCentre {
	final MainTabActivity tabs;
	/**
	 * Kept so tests can destroy the service and watch its worker stop.
	 */
	ServiceController<MainService> service;

	private DownloadCentre(MainTabActivity tabs) {
		this.tabs = tabs;
	}

	/**
	 * The card folder and stub server must be set up before LogoActivity starts, since it reads
	 * both on launch.
	 */
	static DownloadCentre start(File card, Intent extras) throws Exception {
		Device.setUp(card, true);
		StubServer.start();
		Robolectric.buildActivity(LogoActivity.class, extras.setClass(RuntimeEnvironment.getApplication(),
				LogoActivity.class)).setup();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found; once set, the condition
		// short-circuits so later polls do not use up another started activity.
		runUntil(() -> next[0] != null
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next[0]).setup().get();
		// Takes the service intent the activities started and drives MainService by hand with
		// create and startCommand, with flags 0 and startId 1.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		DownloadCentre centre = new DownloadCentre(tabs);
		centre.service = Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		return centre;
	}

	/** Runs the main looper as real time passes until the condition holds (at most 10 s). */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms cap the wait at 10 s; the sleep gives real threads time, and idleFor
		// moves the looper clock forward by the same amount.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/** The view with this id in the tab shown (a tab's views are its own activity's), or in the shell. */
	View view(int id) {
		// The tab content is a separate activity held by the LocalActivityManager, so it is
		// searched first, then the shell itself.
		View v = tabs.getLocalActivityManager().getCurrentActivity().findViewById(id);
		return v != null ? v : tabs.findViewById(id);
	}

	/** The texts of the shown views under the view with this id. */
	List<String> texts(int id) {
		List<String> texts = new ArrayList<>();
		if (view(id) != null)
			collect(view(id), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// A view that is INVISIBLE or GONE is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and EditTexts are TextViews too, so their text is collected as well.
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/**
	 * A depth-first search that returns the first EditText found, or null if there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the row of list id that shows text. */
	void clickRow(int id, String text) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = new ArrayList<>();
			collect(list.getChildAt(i), row);
			if (row.contains(text)) {
				// Child indexes count from the first visible row: first visible 5 and child 2
				// gives adapter position 7.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Only the rows on screen are searched, so a row scrolled out of view is reported as
		// missing.
		throw new AssertionError(text + " not in " + texts(id));
	}

	/** Clicks the button (buttonId) of the row of list id that shows text. */
	void clickRowButton(int id, String text, int buttonId) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = new ArrayList<>();
			collect(list.getChildAt(i), row);
			if (row.contains(text)) {
				// The button is looked up inside the matching row, so the same id in other rows is
				// not hit.
				list.getChildAt(i).findViewById(buttonId).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + texts(id));
	}

	/** Opens the folders of the catalogue one after the other from the root. */
	void open(String... folders) throws InterruptedException {
		for (String folder : folders) {
			// Each level loads asynchronously, so the helper waits for the folder name to appear
			// before it clicks.
			runUntil(() -> texts(com.zallanor.sparklehome.R.id.TreeItem).contains(folder));
			clickRow(com.zallanor.sparklehome.R.id.TreeItem, folder);
		}
	}

	/** Another app on the device, whose broadcasts the centre is not to take. */
	static Context otherApp() throws Exception {
		// Installs a fake package and returns its context, so broadcasts sent through it come from
		// another package.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
	}

	void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
