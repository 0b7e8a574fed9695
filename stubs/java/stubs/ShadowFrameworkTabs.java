// Stand-in for the part of the device that runs a TabActivity's tabs. Robolectric's own fakes of
// TabHost (and its TabSpec), TabActivity and ActivityGroup neither start a tab's activity nor
// show it, so they are taken away and Android's real classes run; the one step they can't take
// here, LocalActivityManager launching an activity through the device's ActivityThread, is done
// with Robolectric's activity controller, and the activity's window is handed back to the TabHost.
package stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public final class ShadowFrameworkTabs {
	private ShadowFrameworkTabs() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** Starts each tab's activity once, resumes the tab shown and pauses the one left. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String current;
		/**
		 * Starts true, so a tab started before the first dispatchResume is resumed at once, where
		 * Android's LocalActivityManager resumes it only then.
		 */
		private boolean resumed = true;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (current != null && !current.equals(id) && resumed)
				started.get(current).pause();
			// A tab already started is reused whatever intent comes, where Android replaces it
			// when the intent differs.
			ActivityController<? extends Activity> tab = started.get(id);
			if (tab == null) {
				tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).create().start().postCreate(null);
				// an embedded activity has no action bar of its own (Activity.isChild on a device)
				if (tab.get().getActionBar() != null)
					tab.get().getActionBar().hide();
				started.put(id, tab);
			}
			if (resumed && !id.equals(current))
				tab.resume();
			current = id;
			return tab.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
			if (!resumed && current != null)
				started.get(current).resume();
			resumed = true;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null)
				started.get(current).pause();
			resumed = false;
		}

		/**
		 * Embedded activities are not stopped here, unlike Android's, which stops them all.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> tab : started.values())
				tab.destroy();
			started.clear();
		}
	}
}
