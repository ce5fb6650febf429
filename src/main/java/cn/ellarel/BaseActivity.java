/*
 * Shared base activity that gives subclasses a back-key exit flow and an options menu with help
 * and settings entries. The back key either finishes at once or asks through a confirm dialog
 * built on the builder created in onCreate, so onCreate must run before the first back press. The
 * menu adds items with ids 0 and 1, and onOptionsItemSelected routes a selection by its id to the
 * help dialog or the configuration screen.
 */
package cn.ellarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import cn.ellarel.helper.SettingHelper;

public class BaseActivity extends Activity {
	/**
	 * Created once in onCreate and reused; each exit prompt resets its title, message and both
	 * buttons before showing it again.
	 */
	private AlertDialog.Builder mdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mdialog = new AlertDialog.Builder(BaseActivity.this);
	}

	/* 捕捉回退事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// When getExitHint returns true the activity finishes with no prompt; otherwise the user
		// must confirm in the exit dialog before it finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 回退事件
			if (SettingHelper.getExitHint() == true)
				finish();
			else
				this.clickMenuExit();
			ret = true; // 屏蔽事件冒泡,防止系统将直接处理回退事件
		} else {
			// Other keys go to Activity's default handling, and its result is returned unchanged.
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void clickMenuExit() {
		mdialog.setTitle(R.string.menu_exit);
		mdialog.setMessage(R.string.exitMessage);
		/* 设置取消按钮响应事件 */
		mdialog.setNegativeButton(R.string.buttonCancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 已取消
					}

				});
		/* 设置确认退出按钮响应事件 */
		mdialog.setPositiveButton(R.string.buttonOK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button ends the activity; the negative button's empty
						// listener just lets the dialog close.
						BaseActivity.this.finish();
					}

				});
		/* 显示对话框 */
		mdialog.show();
	}

	/*************************************************************************************************/
	/***************************************** Option Menu *******************************************/
	/*************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// create items
		MenuItem menu_help_item = menu.add(0, 0, 0, R.string.menu_help);

		menu_help_item.setIcon(getResources().getDrawable(
				R.drawable.ic_menu_info_details));

		// Item ids 0 and 1 must match the cases in onOptionsItemSelected, or a tap on the item
		// does nothing.
		MenuItem menu_setting_item = menu.add(0, 1, 0, R.string.menu_setting);
		menu_setting_item.setIcon(getResources()
				.getDrawable(R.drawable.equalizer));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 0:
			this.clickMenuHelp();
			break;
		case 1:
			this.clickMenuSetting();
			break;
		case 2:
			this.clickMenuFetionContact();
			break;
		}
		// Returns true for every item, including ids with no case, so each selection is reported
		// as handled.
		return true;
	}

	private void clickMenuSetting() {
		Intent intent = new Intent();
		intent.setClass(this, ConfigActivity.class);
		startActivity(intent);
	}

	private void clickMenuHelp() {
		String[] titleItems, contentItems;
		titleItems = getResources().getStringArray(R.array.entries_menu_help);
		contentItems = getResources().getStringArray(
				R.array.entries_menu_help_content);
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(BaseActivity.this);

		helpDialog.setTitle(R.string.helpTitle);

		// The tapped row index indexes both arrays, so the help content array must be at least as
		// long as the titles array.
		helpDialog.setItems(R.array.entries_menu_help,
				new DialogInterface.OnClickListener() {
					// Built once per help dialog and reused for every row tapped in it; each tap
					// overwrites its title and message with the entries at the tapped index, so
					// row 2 shows titleItems[2] over contentItems[2].
					private AlertDialog.Builder helpContentDialog = new AlertDialog.Builder(
							BaseActivity.this).setPositiveButton(R.string.buttonOK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					@Override
					public void onClick(DialogInterface dialog, int which) {
						helpContentDialog.setTitle(titleItems[which]);
						helpContentDialog.setMessage(contentItems[which]);
						helpContentDialog.show();
					}
				});
		helpDialog.show();
	}

	private void downloadFetionContact() {

	}

	/* Run downloadFetionContact on a background thread. */
	private void clickMenuFetionContact() {
		// A new thread is started on each call and its reference is not kept.
		new Thread() {
			@Override
			public void run() {
				downloadFetionContact();
			}
		}.start();
	}
}
