/*
 * Tests of the contacts tab: rows with friend-status markers, filtering by spelling while checked
 * rows stay listed, copying checked contacts to compose, and the add-friend command. openContacts
 * saves the account, password and the friend-status option before start. After start it sets
 * 13800000003's status to 0, which shows as √, while 李四 shows ?.
 */
package cn.ellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import cn.ellarel.helper.SettingHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayServer;
import stubs.Phone;

public class ContactActivityTest extends AppTestCase {
	private ContactActivity contacts;

	private ListView list() {
		return (ListView) contacts.findViewById(R.id.contactsView);
	}

	private String rows() {
		return items(list());
	}

	private void openContacts() throws Exception {
		prefs().edit().putString(SettingHelper.CONFIG_PHONE_NUMBER, GatewayServer.account)
				.putString(SettingHelper.CONFIG_FETION_PWD, GatewayServer.password)
				.putBoolean(SettingHelper.CONFIG_CONTACT_FRIEND_STATUS, true).commit();
		contact("张三", "13800000003");
		contact("李四", "13800000004");
		start();
		SettingHelper.setPersonStatus("13800000003", 0);
		contacts = tab(2);
	}

	@Test
	public void contactsShowTheirStatusFilterAndCopyTheChosenToCompose() throws Exception {
		openContacts();
		// Unfiltered rows are ordered by spelling, so 李四 (lisi) comes first.
		assertEquals("<?>李四(13800000004);<\u221A>张三(13800000003);", rows());
		((EditText) contacts.findViewById(R.id.phoneEText2)).setText("zs");
		assertEquals("<\u221A>张三(13800000003);", rows());
		// Once checked, 张三 stays listed, and first, when the filter changes to "ls".
		list().setItemChecked(0, true);
		((EditText) contacts.findViewById(R.id.phoneEText2)).setText("ls");
		assertEquals("<\u221A>张三(13800000003);<?>李四(13800000004);", rows());
		list().setItemChecked(1, true);

		contacts.findViewById(R.id.contacts_ok).performClick();
		Phone.settle();
		assertEquals(1, main.getTabHost().getCurrentTab());
		// Checked contacts are copied in row order, each followed by a comma.
		assertEquals("张三(13800000003),李四(13800000004),", receiver());
	}

	@Test
	public void addFriendSendsTheCommandForTheChosenNumbers() throws Exception {
		openContacts();
		// With nothing checked, the button shows no toast and sends nothing.
		contacts.findViewById(R.id.contacts_add_friend).performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// Row 0 of the unfiltered list is 李四. GatewayServer adds its number to friends because the
		// command is 1 and the account is known. The set holds only that number, since resetPhone
		// cleared it.
		list().setItemChecked(0, true);
		contacts.findViewById(R.id.contacts_add_friend).performClick();
		Phone.settle();
		assertEquals("已发送加好友请求\n号码为:\n13800000004,", ShadowToast.getTextOfLatestToast());
		assertTrue(GatewayServer.friends.contains("13800000004"));
		assertEquals(1, GatewayServer.friends.size());
	}
}
