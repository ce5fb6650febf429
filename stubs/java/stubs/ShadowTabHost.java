/* Host piece for Robolectric: an empty shadow of android.widget.TabHost that replaces Robolectric's own fake, so that
 * Android's real tab code runs and creates the tab activities. Listed in robolectric.properties. */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
