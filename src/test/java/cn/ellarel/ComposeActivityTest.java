package cn.ellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ellarel.helper.SettingHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayServer;
import stubs.Phone;

public class ComposeActivityTest extends AppTestCase {
	private ComposeActivity compose;

	private EditText field(int id) {
		return (EditText) compose.findViewById(id);
	}

	private TextView counter(int id) {
		TextView counter = (TextView) compose.findViewById(id);
		return counter.getVisibility() == View.VISIBLE ? counter : null;
	}

	private String suggestions() {
		return items((ListView) compose.findViewById(R.id.contactsList));
	}

	private void openCompose() throws Exception {
		contact("张三", "13800000003");
		contact("李四", "13800000004");
		start();
		compose = tab(1);
	}

	@Test
	public void receiversAreSuggestedFilledCountedAndRemoved() throws Exception {
		openCompose();
		// "zs" matches 张三 by the initials of its spelling zhangsan; "0004" matches 李四 by digits of
		// the number.
		field(R.id.phoneEText).setText("zs");
		assertEquals("张三(13800000003);", suggestions());
		field(R.id.phoneEText).setText("0004");
		assertEquals("李四(13800000004);", suggestions());
		// Cleared first, so "*" is typed into an empty field.
		field(R.id.phoneEText).setText("");
		field(R.id.phoneEText).setText("*");
		// "*" lists every contact, ordered by spelling: lisi comes before zhangsan.
		assertEquals("李四(13800000004);张三(13800000003);", suggestions());

		ListView list = (ListView) compose.findViewById(R.id.contactsList);
		// Position 1 in the "*" list is 张三; picking it fills the field with a trailing comma and
		// clears the suggestions.
		list.performItemClick(null, 1, 1);
		assertEquals("张三(13800000003),", field(R.id.phoneEText).getText().toString());
		assertEquals("", suggestions());
		// Appending a number after the comma makes two receivers for the counter.
		field(R.id.phoneEText).append("13900000009,");
		assertEquals("收件人数: 2", counter(R.id.phone_counter).getText().toString());

		// The button removes the last receiver back to the comma before it; a second click empties
		// the field, and the counter is hidden.
		compose.findViewById(R.id.remove_number_button).performClick();
		assertEquals("张三(13800000003),", field(R.id.phoneEText).getText().toString());
		assertEquals("收件人数: 1", counter(R.id.phone_counter).getText().toString());
		compose.findViewById(R.id.remove_number_button).performClick();
		assertEquals(null, counter(R.id.phone_counter));
	}

	@Test
	public void messageCounterShowsLengthAndPartsPastSixty() throws Exception {
		openCompose();
		// At 60 characters the counter stays hidden; at 150 it shows the length and 3 parts.
		field(R.id.messageEText).setText("短".repeat(60));
		assertEquals(null, counter(R.id.text_counter));
		field(R.id.messageEText).setText("短".repeat(150));
		assertEquals("字数/条数: 150 / 3", counter(R.id.text_counter).getText().toString());
	}

	@Test
	public void sendRefusesWhatIsMissing() throws Exception {
		openCompose();
		// The refusals come in order: own number, then password, then message text, each shown
		// once the earlier item is set.
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("请在设置中填写本机号码", ShadowToast.getTextOfLatestToast());
		prefs().edit().putString(SettingHelper.CONFIG_PHONE_NUMBER, GatewayServer.account).commit();
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("请在设置中填写飞信密码", ShadowToast.getTextOfLatestToast());
		prefs().edit().putString(SettingHelper.CONFIG_FETION_PWD, GatewayServer.password).commit();
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("请输入短信内容", ShadowToast.getTextOfLatestToast());

		// The message is still empty here, yet the empty-address refusal is expected. Send then
		// fetches the address again, and after settling it is the one /update/update.py returns.
		SettingHelper.setApiAddress("");
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("暂时无法连接发送服务器,正在重新获取,请稍候重试", ShadowToast.getTextOfLatestToast());
		Phone.settle();
		assertEquals("http://localhost/sms/send.py", SettingHelper.getApiAddress());

		// With no active network the network refusal is expected, although the message is still
		// empty.
		ConnectivityManager cm = (ConnectivityManager) compose.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("请确认已经打开gprs或者wifi网络并开启后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendReportsEachReceiverCountsSavesAndKeepsFriendStatus() throws Exception {
		// A space and & in the password mean it must be URL-encoded to reach GatewayServer intact;
		// GatewayServer decodes values as GBK.
		GatewayServer.password = "se cret&1";
		prefs().edit().putString(SettingHelper.CONFIG_PHONE_NUMBER, GatewayServer.account)
				.putString(SettingHelper.CONFIG_FETION_PWD, GatewayServer.password).commit();
		// Only this number is a friend, so it alone is accepted.
		GatewayServer.friends.add("13800000003");
		openCompose();
		// Three receivers and three outcomes: 13800000003 is a friend (code 0), 13900000009 has 11
		// digits but is not a friend (8), and 123 is not 11 digits (4).
		field(R.id.phoneEText).setText("张三(13800000003),13900000009,123,");
		field(R.id.messageEText).setText("你好");
		compose.findViewById(R.id.send_button).performClick();
		assertEquals("正在发送...", ShadowToast.getTextOfLatestToast());
		Phone.settle();

		// One message accepted, so every count is 1 and the saving is 1 × 0.1 = 0.1.
		assertEquals("13800000003: 发送成功\n13900000009: 对方不是您的飞信好友\n123: 对方号码格式错误\n"
				+ "\n发送短信条数: 1\n今天发送的条数：1\n本月发送的条数：1\n迄今为止发送总条数: 1, 节约 0.1 元",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("[13800000003:你好]", GatewayServer.accepted.toString());
		Cursor sent = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://sms"), null, "type=2 and address='13800000003' and body='你好'", null, null);
		assertEquals(1, sent.getCount());
		// Send saves each receiver's friend status: YES for the accepted number, NO for the
		// non-friend.
		assertEquals(SettingHelper.STATUS_YES, SettingHelper.getPersonStatus("13800000003"));
		assertEquals(SettingHelper.STATUS_NO, SettingHelper.getPersonStatus("13900000009"));
		assertTrue(SettingHelper.getPreload());
		// The message text stays in the field after sending.
		assertEquals("你好", field(R.id.messageEText).getText().toString());
	}

	@Test
	public void eachShakeFillsTheNextRecentContact() throws Exception {
		// Saved before start, so shaking offers up to three recent contacts.
		prefs().edit().putString(SettingHelper.CONFIG_RECENT_CONTACTS, "3").commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		openCompose();
		// With no messages yet, a shake leaves the receiver empty.
		shake(sensors, accelerometer);
		assertEquals("", field(R.id.phoneEText).getText().toString());
		sms("13800000003", "早", 1, 1, NOW - 2 * DAY);
		sms("13900000009", "晚", 1, 1, NOW - DAY);
		Phone.settle();
		// Newest first: 13900000009 (one day old), then 张三 (two days), then back to 13900000009,
		// since only two distinct numbers exist.
		String[] expected = { "(13900000009),", "张三(13800000003),", "(13900000009)," };
		for (String receiver : expected) {
			shake(sensors, accelerometer);
			assertEquals(receiver, field(R.id.phoneEText).getText().toString());
		}

		// With the limit at 1 and a newer message from 13900000009, each shake gives only that
		// number.
		prefs().edit().putString(SettingHelper.CONFIG_RECENT_CONTACTS, "1").commit();
		sms("13900000009", "又晚", 1, 1, NOW);
		Phone.settle();
		shake(sensors, accelerometer);
		assertEquals("(13900000009),", field(R.id.phoneEText).getText().toString());
		controller.pause().stop().destroy();
		// Destroying the activity must unregister its sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/**
	 * One shake is a reading of 3 g on the z axis followed by 1 g.
	 */
	private static void shake(SensorManager sensors, Sensor accelerometer) {
		for (float g : new float[] { 3f, 1f }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, g * SensorManager.GRAVITY_EARTH }).build());
		}
	}
}
