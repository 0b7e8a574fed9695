// The start command's runner (not a test): starts one activity of the app under Robolectric,
// which stands in for the device, on the emulated card and network of Device.setUp. It follows
// the activities and services the app starts, runs the main looper as real time passes, takes the
// user's, the device's or the engine's steps that -Dsteps lists (see README), prints the texts on
// screen, the last broadcasts the app sent and the app's log, and writes a PNG of the top window.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zallanor.camera.CameraSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartRunner {
	private final List<Activity> activities = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public static void main(String[] args) {
		org.junit.runner.Result result = new JUnitCore().run(Request.method(StartRunner.class, "start"));
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		StubServer.content = new File(System.getProperty("content"));
		StubServer.start();
		Device.setUp(new File(System.getProperty("card")), !"down".equals(System.getProperty("network")));
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication(), System.getProperty("activity"));
		for (String extra : System.getProperty("extras", "").split(";")) {
			int eq = extra.indexOf('=');
			if (eq > 0)
				putExtra(intent, extra.substring(0, eq), extra.substring(eq + 1));
		}
		launch(intent);
		int seconds = Integer.parseInt(System.getProperty("seconds", "8"));
		run(seconds);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isEmpty()) {
				System.out.println("== " + step);
				step(step);
				run(seconds);
			}
		}
		printScreen();
		screenshot(new File(System.getProperty("shot")));
	}

	/**
	 * One step: "key=CODE" presses a key on the top activity; "touch=X,Y" taps it and
	 * "drag=X1,Y1,X2,Y2" drags across it; "restart=ACTIVITY" closes the app and starts it again; "type=TEXT" types into the topmost input box on screen; "broadcast=ACTION[,KEY=VALUE…]" is the device's or the
	 * engine's broadcast (the value of "data" is its URI); "call=CLASS.METHOD[,ARG…]" is the engine's call of a static method;
	 * "preview=PICTURE" shows the camera on screen a picture file;
	 * anything else clicks the view with that id name or text.
	 */
	private void step(String step) throws Exception {
		int eq = step.indexOf('=');
		String kind = eq > 0 ? step.substring(0, eq) : "";
		String[] args = step.substring(eq + 1).split(",");
		Activity top = activities.get(activities.size() - 1);
		long t = SystemClock.uptimeMillis();
		switch (kind) {
		case "restart": // the app is closed and started again (the system's services go on)
			for (ActivityController<? extends Activity> c : controllers)
				if (!c.get().isDestroyed())
					c.pause().stop().destroy();
			controllers.clear();
			activities.clear();
			Intent again = new Intent();
			again.setClassName(RuntimeEnvironment.getApplication(), args[0]);
			launch(again);
			return;
		case "key":
			int code = Integer.parseInt(args[0]);
			// Keys go to the top activity even when a dialog or popup is over it, whereas a device
			// sends them to the focused window.
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			return;
		case "touch":
		case "drag":
			float[] p = new float[args.length];
			for (int i = 0; i < args.length; i++)
				p[i] = Float.parseFloat(args[i]);
			float x2 = p.length > 2 ? p[2] : p[0], y2 = p.length > 2 ? p[3] : p[1];
			// Touches likewise go straight to the top activity, never to a dialog or popup window
			// above it.
			top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
			for (int i = 1; p.length > 2 && i <= 4; i++)
				top.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
						p[0] + (x2 - p[0]) * i / 4, p[1] + (y2 - p[1]) * i / 4, 0));
			top.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
			return;
		case "type":
			List<View> roots = roots();
			for (int i = roots.size() - 1; i >= 0; i--) {
				EditText box = (EditText) find(roots.get(i), EditText.class);
				if (box != null) {
					// The text is appended in one step, without the key events or input method a
					// device's typing goes through.
					box.append(step.substring(eq + 1));
					break;
				}
			}
			return;
		case "broadcast":
			Intent intent = new Intent(args[0]);
			for (int i = 1; i < args.length; i++) {
				String key = args[i].substring(0, args[i].indexOf('=')), value = args[i].substring(key.length() + 1);
				if (key.equals("data"))
					intent.setData(Uri.parse(value));
				else
					putExtra(intent, key, value);
			}
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			return;
		case "call":
			String name = args[0];
			Class<?> cls = Class.forName(name.substring(0, name.lastIndexOf('.')));
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(name.substring(name.lastIndexOf('.') + 1))
						&& m.getParameterCount() == args.length - 1) {
					Object[] values = new Object[args.length - 1];
					for (int i = 0; i < values.length; i++)
						values[i] = parse(m.getParameterTypes()[i], args[i + 1]);
					System.out.println("== returned " + m.invoke(null, values));
					return;
				}
			}
			throw new NoSuchMethodException(name);
		case "preview":
			Device.showCamera(find(top.getWindow().getDecorView(), CameraSurfaceView.class), new File(args[0]));
			return;
		default:
			View v = find(step);
			if (v == null)
				System.out.println("== not on screen: " + step);
			else
				click(v);
		}
	}

	/** Clicks the view, or the list row it is in. */
	private static void click(View v) {
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
			if (row.isClickable())
				break;
		}
		v.performClick();
	}

	private static Object parse(Class<?> type, String value) {
		if (type == int.class)
			return Integer.parseInt(value);
		if (type == float.class)
			return Float.parseFloat(value);
		if (type == boolean.class)
			return Boolean.parseBoolean(value);
		return value;
	}

	private static void putExtra(Intent intent, String key, String value) {
		if (value.equals("true") || value.equals("false"))
			intent.putExtra(key, Boolean.parseBoolean(value));
		else if (value.matches("-?\\d{1,9}"))
			intent.putExtra(key, Integer.parseInt(value));
		else
			intent.putExtra(key, value);
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		System.out.println("== start " + cls.getName());
		if (Service.class.isAssignableFrom(cls)) {
			// Each start builds and creates a new service, whereas Android creates a running
			// service once and passes later starts to its onStartCommand; the start id is always 1
			// here.
			Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
		} else {
			// The new activity is brought to resumed without pausing or stopping the ones already
			// launched, which stay resumed, and launch modes and intent flags are not applied as
			// Android would.
			controllers.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
			activities.add(controllers.get(controllers.size() - 1).get());
		}
	}

	/** Runs the main looper for the given seconds of real time, starting what the app starts. */
	private void run(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// The main looper's clock moves in 50 ms steps, so work posted to it can run up to 50
			// ms later than on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
					|| (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// An intent for another app or without a component is only printed, where a device
				// would resolve and start it.
				if (next.getComponent() != null
						&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
					launch(next);
				else
					System.out.println("== intent for another app: " + next);
			}
		}
	}

	/** The windows on screen, bottom to top: activities not finished, dialogs, popups. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		List<View> decors = new ArrayList<>();
		for (Activity a : activities)
			if (!a.isFinishing())
				roots.add(a.getWindow().getDecorView());
			else
				decors.add(a.getWindow().getDecorView());
		decors.addAll(roots);
		for (String name : wm.getViewRootNames()) { // dialogs and popups, over the activities
			View root = wm.getRootView(name);
			if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && !decors.contains(root))
				roots.add(root);
		}
		return roots;
	}

	private View find(String what) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = find(roots.get(i), what);
			if (v != null)
				return v;
		}
		return null;
	}

	private static View find(View v, String what) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.getId() > 0 && v.getResources() != null) {
			try {
				if (v.getResources().getResourceEntryName(v.getId()).equals(what))
					return v;
			} catch (Exception e) {
			}
		}
		if (v instanceof TextView && what.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), what);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View find(View v, Class<?> type) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private void printScreen() {
		for (Activity a : activities)
			System.out.println("== activity " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications())
			System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent b : sent.subList(Math.max(0, sent.size() - 8), sent.size()))
			System.out.println("== broadcast: " + b.getAction() + (b.getExtras() == null ? "" : " " + b.getExtras()));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== texts on screen");
		for (View root : roots())
			printTexts(root);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private void screenshot(File file) throws Exception {
		List<View> roots = roots();
		if (roots.isEmpty())
			return;
		View top = roots.get(roots.size() - 1);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()),
				Bitmap.Config.ARGB_8888);
		// Only the top window is drawn, so a dialog's screenshot lacks the activity behind it,
		// unlike the device's screen.
		top.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + file);
	}
}
