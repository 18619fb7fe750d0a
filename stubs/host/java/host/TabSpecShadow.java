/*
 * Host stand-in (Robolectric): takes the place of Robolectric's own TabHost.TabSpec shadow, so that
 * the real TabSpec keeps the tab's Intent.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
