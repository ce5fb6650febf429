/*
 * Tests of the failure reports from Sender.sendMessage, each called directly with an API address
 * and a receiver list. A working address with a wrong password and addresses that are unusable in
 * several ways each give a fixed report line. An unreachable address switches the update API and
 * fetches the address again.
 */
package cn.ellarel.common;

import static org.junit.Assert.assertEquals;

import cn.ellarel.AppTestCase;
import cn.ellarel.helper.SettingHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.GatewayServer;
import stubs.Phone;

public class SenderTest extends AppTestCase {

	private static String send(String api, String receivers) {
		return Sender.sendMessage(RuntimeEnvironment.getApplication(), api, receivers, "hi");
	}

	@Test
	public void sendFailuresGiveTheirCodes() throws Exception {
		start();
		// A blank receiver list has no valid numbers.
		assertEquals("提交的发送列表中没有有效号码\n", send("http://localhost/sms/send.py", " "));
		// A null address gives the busy message.
		assertEquals("服务器繁忙,请稍候重试\n", send(null, "13800000003"));
		prefs().edit().putString(SettingHelper.CONFIG_PHONE_NUMBER, GatewayServer.account).commit();
		// The number matches GatewayServer's account but no password is saved, so the server
		// answers code 7, reported as a wrong user name or password.
		assertEquals("13800000003: 用户名或密码错误\n", send("http://localhost/sms/send.py", "13800000003"));
		// The update URL answers without the orzsms: prefix, which is also reported as busy.
		assertEquals("服务器繁忙,请稍候重试\n", send("http://localhost/update/update.py", "13800000003"));

		// Port 1 is unreachable, which switches the update API index to "1". After settling, the
		// gateway address has been fetched again.
		assertEquals("服务器暂不可用,正为您切换服务器,您也可以手动设置发送服务器\n", send("http://localhost:1/", "13800000003"));
		assertEquals("1", SettingHelper.getUpdateApiIndex());
		Phone.settle();
		assertEquals("http://localhost/sms/send.py", SettingHelper.getApiAddress());
		// None of these sends is counted or accepted.
		assertEquals(0, Sender.success);
		assertEquals(0, GatewayServer.accepted.size());
	}
}
