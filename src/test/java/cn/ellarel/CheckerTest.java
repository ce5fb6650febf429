package cn.ellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import cn.ellarel.common.Checker;
import cn.ellarel.helper.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayServer;
import stubs.Phone;

public class CheckerTest extends AppTestCase {

	@Test
	public void aNewerVersionIsOfferedOnceAndItsButtonOpensTheMarket() throws Exception {
		// 12 is newer than the version the app reports, so an update is offered.
		GatewayServer.version = 12;
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle());
		assertEquals("最新版本: 2.4\n更新时间: 2026-12-01\n更新功能: 更快的发送", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		Intent market = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals("market://search?q=pname:cn.ellarel", market.getDataString());

		dialog.dismiss();
		// A second start must not show the offer again; the latest dialog is still the one
		// dismissed above.
		Robolectric.buildActivity(MainActivity.class).setup();
		Phone.settle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aForcedUpdateSaysSoToastsWhenNothingOpensTheMarketAndClosesOnceItOpens() throws Exception {
		GatewayServer.version = 12;
		GatewayServer.force = 1;
		// checkActivities(true) makes startActivity throw when no activity matches the intent, as
		// on a phone with no market app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本,当前版本已停止使用,请更新", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals("无法打开电子市场,请手动下载新版本", ShadowToast.getTextOfLatestToast());

		// Once the market opens, a forced update finishes the main activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aFailingUpdateServerMovesOnToTheNextAndNoneClearsTheGateway() throws Exception {
		// With the first update server down, the index moves to "1" and the gateway address is
		// still fetched.
		GatewayServer.down.add("update1.example");
		start();
		assertEquals("1", SettingHelper.getUpdateApiIndex());
		assertEquals("http://localhost/sms/send.py", SettingHelper.getApiAddress());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// With every update server down, the gateway address is cleared to "".
		GatewayServer.down.add("update2.example");
		Checker.getInstance().init(main);
		Phone.settle();
		assertEquals("", SettingHelper.getApiAddress());
	}
}
