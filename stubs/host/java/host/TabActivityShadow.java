/*
 * Host stand-in (Robolectric): takes the place of Robolectric's own TabActivity shadow, which never
 * starts a tab's activity, so that the real TabActivity code runs.
 */
package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivity {
}
