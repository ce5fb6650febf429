/* Host piece for Robolectric: an empty shadow of android.widget.TabHost.TabSpec that replaces
 * Robolectric's own fake, so that Android's real TabSpec builds the indicators and starts the tab
 * activities. Listed in robolectric.properties. */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
