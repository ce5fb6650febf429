/* Host piece for Robolectric: an empty shadow of android.app.ActivityGroup that replaces Robolectric's own fake, so that
 * Android's real tab code runs and creates the tab activities. Listed in robolectric.properties. */
package stubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowActivity {
}
