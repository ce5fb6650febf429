/* Host piece for Robolectric: an empty shadow of android.app.TabActivity that replaces Robolectric's own fake, so that
 * Android's real tab code runs and creates the tab activities. Listed in robolectric.properties. */
package stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivity {
}
