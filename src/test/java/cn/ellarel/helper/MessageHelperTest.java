/*
 * Tests MessageHelper.getChats on seeded SMS rows: the max-day window and each thread's read flag.
 */
package cn.ellarel.helper;

import static org.junit.Assert.assertEquals;

import cn.ellarel.AppTestCase;
import cn.ellarel.common.ChatObject;

import java.util.ArrayList;

import org.junit.Test;

public class MessageHelperTest extends AppTestCase {

	@Test
	public void chatsKeepTheDayWindowAndAnyUnreadMessageMarksItsThread() throws Exception {
		sms("13800000003", "旧的未读", 0, 1, NOW - 2 * DAY);
		sms("13800000003", "新的已读", 1, 2, NOW - DAY);
		sms("13700000007", "太久了", 1, 1, NOW - 11 * DAY);
		start();
		ArrayList<ChatObject> chats = MessageHelper.getChats(main);
		// Only the thread inside the default ten-day window is listed, with its latest message as
		// the body.
		assertEquals(1, chats.size());
		assertEquals("新的已读", chats.get(0).body);
		// The thread's latest message is read, but an older unread one marks the whole thread
		// isRead 0.
		assertEquals(0, chats.get(0).isRead);

		// A max day of "0" turns the window off, so the eleven-day-old thread is listed too.
		prefs().edit().putString(SettingHelper.CONFIG_MAX_DAY, "0").commit();
		chats = MessageHelper.getChats(main);
		assertEquals(2, chats.size());
		assertEquals("太久了", chats.get(1).body);
		assertEquals(1, chats.get(1).isRead);
	}
}
