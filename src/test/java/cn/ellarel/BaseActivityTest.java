/*
 * Tests of the behaviour shared by the tab activities: the options menu's help and settings items,
 * the settings screen, and the back-key exit prompt. The menu is built on a RoboMenu and its item
 * passed straight to onOptionsItemSelected, so no menu UI is shown. The settings test writes
 * through ConfigActivity's preferences and reads the values back with SettingHelper's getters.
 */
package cn.ellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;

import cn.ellarel.helper.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;

public class BaseActivityTest extends AppTestCase {

	/**
	 * Reads the latest dialog anew on each call, so after an item click it gives the dialog that
	 * click opened.
	 */
	private static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Starts the app and picks the conversations tab's options menu item with the title. */
	private BaseActivity pickMenuItem(String title) throws Exception {
		start();
		BaseActivity chats = (BaseActivity) main.getCurrentActivity();
		RoboMenu menu = new RoboMenu(chats);
		chats.onCreateOptionsMenu(menu);
		assertEquals("帮助", menu.getItem(0).getTitle());
		assertEquals("设置", menu.getItem(1).getTitle());
		// Help is item 0 and settings item 1; any title other than the help title picks settings.
		chats.onOptionsItemSelected(menu.getItem(title.equals("帮助") ? 0 : 1));
		return chats;
	}

	@Test
	public void helpListsTopicsAndOpensEachText() throws Exception {
		BaseActivity chats = pickMenuItem("帮助");
		assertEquals("帮助", dialog().getTitle());
		// Item 2 of the help list must open a dialog with the same title and entry 2 of
		// entries_menu_help_content, so the topic list and the content array must stay in the same
		// order.
		assertEquals("摇一摇", dialog().getItems()[2]);
		dialog().clickOnItem(2);
		assertEquals("摇一摇", dialog().getTitle());
		assertEquals(chats.getResources().getStringArray(R.array.entries_menu_help_content)[2], dialog().getMessage());
	}

	@Test
	public void settingsScreenWritesTheValuesSettingHelperReads() throws Exception {
		pickMenuItem("设置");
		// The settings item is expected to start ConfigActivity with an intent; Robolectric only
		// records it, so the test builds the activity from that intent itself.
		Intent settings = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());

		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, settings).setup().get();
		((EditTextPreference) config.findPreference(SettingHelper.CONFIG_PHONE_NUMBER)).setText("13800000001");
		((EditTextPreference) config.findPreference(SettingHelper.CONFIG_FETION_PWD)).setText("pw");
		((ListPreference) config.findPreference(SettingHelper.CONFIG_UPDATE_API)).setValueIndex(2);
		((ListPreference) config.findPreference(SettingHelper.CONFIG_MAX_DAY)).setValueIndex(4);
		((ListPreference) config.findPreference(SettingHelper.CONFIG_RECENT_CONTACTS)).setValueIndex(1);
		((ListPreference) config.findPreference(SettingHelper.CONFIG_THRESHOLD)).setValueIndex(0);
		// Setting a Preference object saves its value to the default preferences, which
		// SettingHelper's getters read back below.
		for (String key : new String[] { SettingHelper.CONFIG_SMS_SET_READ, SettingHelper.CONFIG_UPDATE_HINT,
				SettingHelper.CONFIG_EXIT_HINT, SettingHelper.CONFIG_CONTACT_FRIEND_STATUS })
			((CheckBoxPreference) config.findPreference(key)).setChecked(true);

		assertEquals("13800000001", SettingHelper.getPhoneNumber());
		assertEquals("pw", SettingHelper.getFetionPassword());
		// A list index maps to a stored value: update API index 2 is stored as "1", max-day index
		// 4 as "0", recent-contacts index 1 as "3", and threshold index 0 reads back as 1.5.
		assertEquals("1", SettingHelper.getConfUpdateApi());
		assertEquals("0", SettingHelper.getMaxDay2Show());
		assertEquals("3", SettingHelper.getRecentContactsNumber());
		assertEquals(1.5f, SettingHelper.getThreshold(), 0f);
		assertTrue(SettingHelper.getSMSSetReadStatus() && SettingHelper.getUpdateHint()
				&& SettingHelper.getExitHint() && SettingHelper.getContactFriendStatus());
	}

	@Test
	public void backAsksBeforeExitingAndOnlyOkExits() throws Exception {
		start();
		BaseActivity chats = (BaseActivity) main.getCurrentActivity();
		// true means the activity consumed the back key instead of passing it on.
		assertTrue(chats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("退出", dialog().getTitle());
		assertEquals("确定要退出吗?", dialog().getMessage());
		// The negative button must close the prompt and leave the activity running; only the
		// positive button at the second prompt finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle();
		assertFalse(chats.isFinishing());
		chats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertTrue(chats.isFinishing());
	}

	@Test
	public void backExitsAtOnceWithTheExitHintOn() throws Exception {
		// Written before start so the setting is in place when the back key is handled.
		prefs().edit().putBoolean(SettingHelper.CONFIG_EXIT_HINT, true).commit();
		start();
		BaseActivity chats = (BaseActivity) main.getCurrentActivity();
		chats.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// No dialog was ever created in this test, so the latest one is null.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(chats.isFinishing());
	}
}
