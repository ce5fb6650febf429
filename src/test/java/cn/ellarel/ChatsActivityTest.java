/*
 * Tests of the conversations tab: which threads it lists and in what order, how unread threads are
 * coloured, reloading on SMS changes, and opening a thread or the new-message row. Phone.screen
 * gives the tab bar, with the current tab in brackets, followed by the rows. Tapping a row is
 * expected to switch to tab 1 with the receiver filled in.
 */
package cn.ellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import cn.ellarel.helper.SettingHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

public class ChatsActivityTest extends AppTestCase {

	private ListView chats() {
		return (ListView) main.getCurrentActivity().findViewById(R.id.chatsView);
	}

	/**
	 * Builds a fresh row view from the adapter and reads the name's background colour, which must
	 * be a ColorDrawable.
	 */
	private static int background(ListView list, int row) {
		TextView name = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.chatName);
		return ((ColorDrawable) name.getBackground()).getColor();
	}

	@Test
	public void listsThreadsNewestFirstWithinMaxDaysAndReloadsOnChange() throws Exception {
		contact("张三", "13800000003");
		sms("13800000003", "早上好", 1, 1, NOW - 3 * DAY);
		sms("13800000003", "晚上好", 1, 2, NOW - 2 * DAY);
		// Shown with its +86 prefix as stored, and with no name since no contact has this number.
		sms("+8613900000009", "在吗", 0, 1, NOW - DAY);
		// Eleven days old, outside the default ten-day window, so it must not be listed.
		sms("13700000007", "太久了", 0, 1, NOW - 11 * DAY);
		start();
		// Row 0 is the new-message row; threads follow newest first, and the 张三 thread shows its
		// latest message, the one sent two days ago.
		assertEquals("[会话] 写短信  联系人 \n  新建短信 撰写新信息\n"
				+ "  (+8613900000009) 最新消息: 在吗\n"
				+ "  张三 (13800000003) 最新消息: 晚上好\n", Phone.screen(main));
		// Row 1, the unread thread, gets 0x80BFBFBF; row 2, all read, stays fully transparent.
		assertEquals(0x80BFBFBF, background(chats(), 1));
		assertEquals(0x00000000, background(chats(), 2));

		// Inserted after start, so only a reload on the SMS change can list it.
		sms("13600000006", "新来的", 0, 1, NOW);
		Phone.settle();
		// Four rows: the new-message row plus three threads.
		assertEquals(4, chats().getAdapter().getCount());
		assertTrue(Phone.screen(main).contains("  (13600000006) 最新消息: 新来的\n  (+8613900000009)"));

		controller.pause().stop().destroy();
		assertTrue(shadowOf(main.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
	}

	@Test
	public void tappingAThreadMarksItReadAndOpensItOldestFirst() throws Exception {
		// A fixed 15:04:05 three days back, so the shown time must keep two-digit hours, minutes
		// and seconds.
		Calendar afternoon = Calendar.getInstance();
		afternoon.add(Calendar.DAY_OF_MONTH, -3);
		afternoon.set(Calendar.HOUR_OF_DAY, 15);
		afternoon.set(Calendar.MINUTE, 4);
		afternoon.set(Calendar.SECOND, 5);
		contact("张三", "13800000003");
		sms("13800000003", "早上好", 0, 1, afternoon.getTimeInMillis());
		sms("13800000003", "晚上好", 1, 2, NOW - 2 * DAY);
		// With this setting on, opening a thread marks its messages read, which the query for
		// read=0 checks below.
		prefs().edit().putBoolean(SettingHelper.CONFIG_SMS_SET_READ, true).commit();
		start();
		// Position 1 is the only thread, 张三's.
		chats().performItemClick(null, 1, 1);
		Phone.settle();
		assertEquals(1, main.getTabHost().getCurrentTab());
		String screen = Phone.screen(main);
		assertTrue(screen, screen.contains("  张三 : 早上好 发送时间 ： "
				+ new SimpleDateFormat("yyyy-MM-dd").format(afternoon.getTime()) + " 15:04:05\n"));
		// Inside a thread the older received message comes before the newer sent one.
		assertTrue(screen, screen.indexOf("张三 : 早上好") < screen.indexOf("我 : 晚上好"));
		assertEquals("张三(13800000003),", receiver());
		assertEquals(0, openCursors());
		Cursor unread = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://sms"), null, "read=0", null, null);
		assertEquals(0, unread.getCount());
	}

	@Test
	public void theNewMessageRowOpensAnEmptyCompose() throws Exception {
		sms("13800000003", "早上好", 0, 1, NOW - DAY);
		start();
		chats().performItemClick(null, 1, 1);
		Phone.settle();
		// Back on tab 0, tapping the new-message row must clear the receiver that the earlier
		// thread left in compose.
		main.getTabHost().setCurrentTab(0);
		chats().performItemClick(null, 0, 0);
		Phone.settle();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals("", receiver());
		assertEquals(" 会话 [写短信] 联系人 \n", Phone.screen(main));
	}
}
