/*
 * Base class for the Robolectric tests, resetting before each test the static state that app
 * classes keep between tests. resetPhone clears those fields, some through reflection. It then
 * restores GatewayServer's settings and collections, calls PhoneProvider.register and
 * GatewayServer.start. Tests then seed SMS rows and contacts through the content resolver with sms
 * and contact, and write settings with prefs. After that they call start to build MainActivity,
 * then read the UI with tab, receiver and items. Data the app should find at launch must be seeded
 * before start.
 */
package cn.ellarel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.ellarel.common.Checker;
import cn.ellarel.common.Sender;
import cn.ellarel.helper.MessageHelper;
import cn.ellarel.helper.SettingHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import stubs.GatewayServer;
import stubs.Phone;
import stubs.PhoneProvider;

/** Starts each test on a fresh phone: the app's static state reset, empty stores, a fresh server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	protected static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Read once when the class loads, so every test in the run dates its messages from the same
	 * instant, e.g. NOW - 2 * DAY is two days before it.
	 */
	protected static final long NOW = System.currentTimeMillis();
	protected MainActivity main;
	protected ActivityController<MainActivity> controller;

	@Before
	public void resetPhone() throws Exception {
		set(SettingHelper.class, "instance", null);
		set(SettingHelper.class, "context", null);
		// New collections are assigned rather than the old ones cleared, so any reference left
		// from an earlier test keeps its old contents.
		SettingHelper.ID_NAME_PHONE = new ArrayList<String[]>();
		SettingHelper.ID_TO_NAME = new HashMap<Integer, String>();
		SettingHelper.PHONE_TO_NAME = new HashMap<String, String>();
		set(Checker.class, "instance", null);
		Checker.updating = false;
		MessageHelper.CURRENT_ID = 0;
		MessageHelper.CURRENT_ADDRESS = MessageHelper.CURRENT_PERSON = MessageHelper.CURRENT_PHONE_NUMBER = "";
		MessageHelper.recentContacts = null;
		set(MainActivity.class, "mTabHost", null);
		MainActivity.chatsActivity = null;
		set(ComposeActivity.class, "phoneLength", 0);
		Sender.success = Sender.total = 0;
		// Puts back GatewayServer's defaults, since tests such as ComposeActivityTest change the
		// password and the friend list.
		GatewayServer.version = 11;
		GatewayServer.force = 0;
		GatewayServer.password = "secret";
		GatewayServer.down.clear();
		GatewayServer.friends.clear();
		GatewayServer.accepted.clear();
		PhoneProvider.register();
		// GatewayServer.start returns at once when its server already exists, so one server serves
		// the whole run and only the static settings above are reset.
		GatewayServer.start();
	}

	/**
	 * Works only on static fields, since the target object passed is null; getDeclaredField finds
	 * only fields declared on that class itself and throws NoSuchFieldException for any other
	 * name.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected MainActivity start() throws Exception {
		// setup() takes the activity through create, start and resume, so the tabs exist before
		// Phone.settle runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Phone.settle();
		return main;
	}

	/** Switches to the tab and gives its activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(int index) throws Exception {
		// The cast is unchecked, so asking for the wrong activity type fails with
		// ClassCastException where the caller assigns the result.
		main.getTabHost().setCurrentTab(index);
		Phone.settle();
		return (T) main.getCurrentActivity();
	}

	/** The receiver field of the current tab, the compose tab. */
	protected String receiver() {
		// Needs the compose tab to be current; another tab has no phoneEText, and findViewById
		// then gives null.
		return ((TextView) main.getCurrentActivity().findViewById(R.id.phoneEText)).getText().toString();
	}

	/** The list's adapter items, each followed by ";". */
	protected static String items(ListView list) {
		// An empty adapter gives "", which the tests use to assert that no suggestions are shown.
		String all = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all += list.getAdapter().getItem(i) + ";";
		return all;
	}

	/** The cursors opened and not closed. */
	protected static long openCursors() {
		// Counts the CloseGuard errors whose message mentions Cursor.close; String.valueOf turns a
		// null message into "null", so such errors are just not counted.
		return ShadowCloseGuard.getErrors().stream().filter(e -> String.valueOf(e.getMessage()).contains("Cursor.close")).count();
	}

	/** The default preferences, where the settings screen writes. */
	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The tests pass read as 0 or 1 and type 1 for a received message or 2 for a sent one, the
	 * Android SMS store's inbox and sent types.
	 */
	protected static void sms(String address, String body, int read, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("read", read);
		values.put("type", type);
		values.put("date", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	/**
	 * Two inserts: the contact row, then a phone row keyed by the new contact's id, read from the
	 * last path segment of the returned URI; has_phone_number is 1 even when the number is empty.
	 */
	protected static void contact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("has_phone_number", 1);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://com.android.contacts/contacts"), values);
		values = new ContentValues();
		values.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		values.put("data1", number);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://com.android.contacts/data/phones"), values);
	}
}
