/* The start: stands in for the phone that runs the app. Under Robolectric it registers the phone's
 * SMS and contacts stores (PhoneProvider) and starts the update server and SMS gateway
 * (GatewayServer), launches MainActivity as Android would, lets the background work finish and prints
 * what the screen shows. Run it with: mvn test -Dtest=Phone */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.ellarel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        PhoneProvider.register();
        GatewayServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        System.out.println(screen(main));
    }

    /** Runs the main looper until the app's background threads (plain "Thread-N") have ended and posted back. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+"))) {
                break;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the tab labels, the current tab's list rows, a dialog and the latest toast. */
    public static String screen(MainActivity main) {
        StringBuilder out = new StringBuilder();
        TabWidget tabs = main.getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(i == main.getTabHost().getCurrentTab() ? "[" : " ")
                    .append(text(tabs.getChildTabViewAt(i)).trim())
                    .append(i == main.getTabHost().getCurrentTab() ? "]" : " ");
        }
        out.append('\n');
        Activity current = main.getCurrentActivity();
        if (current != null) {
            rows(current.getWindow().getDecorView(), out);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("Dialog: ").append(shadow.getTitle()).append('\n').append(shadow.getMessage()).append('\n');
            for (int i = 0; shadow.getItems() != null && i < shadow.getItems().length; i++) {
                out.append("  ").append(shadow.getItems()[i]).append('\n');
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The texts of a view and the views under it, joined by spaces. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The rows of each list under the view. */
    private static void rows(View view, StringBuilder out) {
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  ").append(text(adapter.getView(i, null, (ListView) view)).trim()).append('\n');
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
