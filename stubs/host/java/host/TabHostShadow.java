/*
 * Host stand-in (Robolectric): takes the place of Robolectric's own TabHost shadow, so that the
 * real TabHost runs and asks the LocalActivityManager for each tab's activity.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
