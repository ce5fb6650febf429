/*
 * Tests of what starting MainActivity does: the tab bar and the new-message row, default settings,
 * the contacts it loads, and the gateway address it fetches.
 */
package cn.ellarel;

import static org.junit.Assert.assertEquals;

import cn.ellarel.helper.SettingHelper;

import org.junit.Test;

import stubs.Phone;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startShowsThreeTabsAndTheNewMessageRow() throws Exception {
		start();
		assertEquals("[会话] 写短信  联系人 \n  新建短信 撰写新信息\n", Phone.screen(main));
	}

	@Test
	public void startWritesDefaultsLoadsContactsBySpellingAndAsksForTheGateway() throws Exception {
		// "+86 138-0000-0003" must load as 13800000003. 赵六 has the same number, and 没号码 has an
		// empty one.
		contact("张三", "+86 138-0000-0003");
		contact("李四", "13800000004");
		contact("王五", "13800000005");
		contact("没号码", "");
		contact("赵六", "13800000003");
		start();
		assertEquals("10", SettingHelper.getMaxDay2Show());
		assertEquals("-1", SettingHelper.getConfUpdateApi());
		assertEquals(2.0f, SettingHelper.getThreshold(), 0f);
		// Three entries: lisi, wangwu, then one for 13800000003. 没号码 is dropped, and only one
		// entry is kept for the shared number.
		assertEquals(3, SettingHelper.ID_NAME_PHONE.size());
		assertEquals("lisi", SettingHelper.ID_NAME_PHONE.get(0)[2]);
		assertEquals("wangwu", SettingHelper.ID_NAME_PHONE.get(1)[2]);
		assertEquals("13800000003", SettingHelper.ID_NAME_PHONE.get(2)[3]);
		// The shared number maps to 张三, not 赵六.
		assertEquals("张三", SettingHelper.PHONE_TO_NAME.get("13800000003"));
		// Fetched at start from GatewayServer's /update/update.py answer.
		assertEquals("http://localhost/sms/send.py", SettingHelper.getApiAddress());
		assertEquals(0, openCursors());
	}
}
