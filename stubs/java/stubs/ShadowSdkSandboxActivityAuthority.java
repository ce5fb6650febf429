/* Host piece for Robolectric: the hidden SdkSandboxActivityAuthority asks the system context, which
 * Robolectric leaves null in ActivityThread, when the real LocalActivityManager starts a tab
 * activity; no intent here is an SDK sandbox activity's. Listed in robolectric.properties. */
package stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(
        className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Always false here, unlike Android, which checks the intent.
        return false;
    }
}
