/*
 * Host stand-in (Robolectric): the real LocalActivityManager fails inside ActivityThread here.
 * This one embeds a tab's activity as a device does: built from the tab's Intent with the tab
 * activity as its parent, taken to resumed, its Window handed to the TabHost; it answers
 * getActivity(tag) and passes the parent's pause, resume, stop and destroy on.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {
	@RealObject
	private LocalActivityManager realManager;
	private final Map<String, ActivityController<? extends Activity>> children =
			new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private String current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> child = children.get(id);
		if (child == null) {
			Class<? extends Activity> activityClass = Class
					.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			child = Robolectric.buildActivity(activityClass, intent);
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			Shadows.shadowOf(child.get()).setParent(parent);
			children.put(id, child);
			child.create().start().postCreate(null).resume();
		}
		current = id;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : getActivity(current);
	}

	@Implementation
	protected void dispatchResume() {
		for (ActivityController<? extends Activity> child : children.values())
			child.resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		for (ActivityController<? extends Activity> child : children.values())
			child.pause();
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> child : children.values())
			child.stop();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : children.values())
			child.destroy();
		children.clear();
	}
}
