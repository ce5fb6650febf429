/*
 * Keeps the app's settings, message counters and contact lists in static state shared by the whole
 * process. init must run first: it stores the first Context and the three preference files, writes
 * defaults only for missing keys, fills RESPONSE_CODE and starts a background load of contacts.
 * The setting getters and setters all go through getStrValueOf, getBoolValueOf, setStrValueOf and
 * setBoolValueOf, which log and swallow exceptions. The contact load builds sorted lists and
 * lookup maps on a new thread and swaps them in. It then posts a message whose handler calls
 * initChats on MainActivity.chatsActivity.
 */
package cn.ellarel.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.ellarel.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SettingHelper {
	private static final String CLASSTAG = "SettingHelper";

	// 菜单
	public static final String CONFIG_PHONE_NUMBER = "config_phone_number";
	public static final String CONFIG_FETION_PWD = "config_fetion_pwd";
	public static final String CONFIG_UPDATE_API = "config_update_api";
	public static final String CONFIG_MAX_DAY = "config_max_day";
	public static final String CONFIG_RECENT_CONTACTS = "config_recent_contacts_num";
	public static final String CONFIG_THRESHOLD = "config_threshold";
	public static final String CONFIG_SMS_SET_READ = "config_sms_set_read";
	public static final String CONFIG_UPDATE_HINT = "config_update_hint";
	public static final String CONFIG_EXIT_HINT = "config_exit_hint";
	public static final String CONFIG_CONTACT_FRIEND_STATUS = "config_contact_friend_status";

	// 信息统计
	private static final String TOTAL_COUNT = "history_total_count";
	private static final String COUNT_DAY_PREFIX = "history_count_day_";
	private static final String COUNT_MONTH_PREFIX = "history_count_month_";

	// 发送命令
	public static final int DEFAULT_ERROR = 40;
	public static final int CMD_PRELOAD = 0;
	public static final int CMD_ADD_FRIEND = 1;

	/**
	 * getPersonStatus returns one of these three markers for a stored "0", "1" or anything else,
	 * and StringHelper.removePersonStatus strips them from number strings.
	 */
	public static final String STATUS_YES = "<\u221A>";
	public static final String STATUS_NO = "<X>";
	public static final String STATUS_UNKNOWN = "<?>";
	private static final String PERSON_STATUS_PREFIX = "status_";

	public static final String SYSTEM = "android";
	public static final String ROM_VERSION = Build.VERSION.SDK;
	// 备用Update api
	public static final String[] UPDATE_API = { "http://update1.example/update/update.py",
			"http://update2.example/update/update.py" };

	public static final String SETTING_CHECK_VERSION = "setting_check_version";
	public static final String SETTING_PRELOAD = "setting_preload";
	public static final String SETTING_ORZ_LISTEN = "setting_orz_listen";
	public static final String SETTING_API_ADDRESS = "setting_api_address";
	public static final String SETTING_UPDATE_API_INDEX = "setting_update_api_index";

	public static final String TAG = "2.3";
	/**
	 * Used as the default stored under SETTING_CHECK_VERSION on first init.
	 */
	public static final int VERSION = 11;

	// 指令分割名称
	public static final String[] PARAMS_NAME = { "src=", "&pwd=", "&dest=", "&msg=", "&cmd=" };

	// 联系人列表 [0]-id;[1]-name;[2]-spelling;[3]-phone;
	public static ArrayList<String[]> ID_NAME_PHONE = new ArrayList<String[]>();
	// id转换成name的映射
	public static HashMap<Integer, String> ID_TO_NAME = new HashMap<Integer, String>();
	// PHONE_TO_NAME的映射
	public static HashMap<String, String> PHONE_TO_NAME = new HashMap<String, String>();

	// 各种错误信息
	public static final Map<Integer, String> RESPONSE_CODE = new HashMap<Integer, String>();

	/**
	 * Message code sent by the contact-loading thread and matched in ChatsHandler; its constant
	 * initializer lets it serve as a case label.
	 */
	private final int FINISH_INIT_CONTACT = 1;
	private static SettingHelper instance = null;
	/**
	 * conf is the default preference file behind the CONFIG_ keys, def a private file for the
	 * SETTING_ keys and per-number statuses, and history a private file for the message counters;
	 * all stay null until setContext runs.
	 */
	private static SharedPreferences conf = null;
	private static SharedPreferences def = null;
	private static SharedPreferences history = null;
	private static Context context = null;
	private Handler handler;

	/**
	 * new Handler() binds to the Looper of the calling thread, so the first getInstance call has
	 * to come from a thread with a Looper for ChatsHandler to run there.
	 */
	private SettingHelper() {
		handler = new ChatsHandler();
	}

	/**
	 * Only the first Context is kept; later calls with another Context change nothing.
	 */
	private static void setContext(Context exContext) {
		if (context == null) {
			context = exContext;
			conf = PreferenceManager.getDefaultSharedPreferences(context);
			def = context.getSharedPreferences("cn.orzstduio_property",
					Context.MODE_PRIVATE);
			history = context.getSharedPreferences("cn.ellarel_history",
					Context.MODE_PRIVATE);
		}
	}

	public static synchronized SettingHelper getInstance() {
		if (instance == null)
			instance = new SettingHelper();
		return instance;
	}

	// 设定默认值
	public int init(Context exContext) {
		// Returns 0 once defaults are written and the contact thread is started, or -1 if any step
		// throws; contacts are still loading when it returns.
		try {
			setContext(exContext);

			String phoneNum = getStrValueOf(conf, CONFIG_PHONE_NUMBER);
			// The SIM line number is read only when no number is stored; a blank result becomes
			// null, so no blank number is written.
			if (phoneNum == null || phoneNum.equals("")) {
				// 通过获取手机sim卡，自动获得手机号
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String defaultPhoneNum = telephonyManager.getLine1Number();
				if (defaultPhoneNum != null && defaultPhoneNum.trim().equals("")) {
					defaultPhoneNum = null;
				}
				setStrValueOf(conf, CONFIG_PHONE_NUMBER, defaultPhoneNum);
			}

			// initStrItem writes only absent keys, so values the user already set survive each
			// init.
			initStrItem(conf, CONFIG_FETION_PWD, "");
			initStrItem(conf, CONFIG_UPDATE_API, "-1");
			initStrItem(conf, CONFIG_MAX_DAY, "10");
			initStrItem(conf, CONFIG_RECENT_CONTACTS, "0");
			initStrItem(conf, CONFIG_THRESHOLD, "2.0");

			// A stored true is kept; an absent key ends up stored as false.
			initBoolItem(conf, CONFIG_UPDATE_HINT);
			initBoolItem(conf, CONFIG_EXIT_HINT);
			initBoolItem(conf, CONFIG_SMS_SET_READ);
			initBoolItem(conf, CONFIG_CONTACT_FRIEND_STATUS);

			// 旧的设定值,仍采用旧的文件
			// Preload
			initStrItem(def, SETTING_CHECK_VERSION, Integer.toString(VERSION));
			initBoolItem(def, SETTING_PRELOAD);
			initStrItem(def, SETTING_ORZ_LISTEN, "0");
			initStrItem(def, SETTING_API_ADDRESS, "");
			initStrItem(def, SETTING_UPDATE_API_INDEX, "0");

			initResponseCode();

			// 初始化联系人列表
			initAllContactsThread();
			return 0;
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
			return -1;
		}
	}

	// 获取各种参数
	public final static String getPhoneNumber() {
		return getStrValueOf(conf, CONFIG_PHONE_NUMBER);
	}

	public final static String getFetionPassword() {
		return getStrValueOf(conf, CONFIG_FETION_PWD);
	}

	public final static String getConfUpdateApi() {
		return getStrValueOf(conf, CONFIG_UPDATE_API);
	}

	public final static String getMaxDay2Show() {
		return getStrValueOf(conf, CONFIG_MAX_DAY);
	}

	public final static String getRecentContactsNumber() {
		return getStrValueOf(conf, CONFIG_RECENT_CONTACTS);
	}

	public final static float getThreshold() {
		return Float.parseFloat(getStrValueOf(conf, CONFIG_THRESHOLD));
	}

	public final static Boolean getSMSSetReadStatus() {
		return getBoolValueOf(conf, CONFIG_SMS_SET_READ);
	}

	public final static Boolean getUpdateHint() {
		return getBoolValueOf(conf, CONFIG_UPDATE_HINT);
	}

	public final static Boolean getExitHint() {
		return getBoolValueOf(conf, CONFIG_EXIT_HINT);
	}

	public final static Boolean getContactFriendStatus() {
		return getBoolValueOf(conf, CONFIG_CONTACT_FRIEND_STATUS);
	}

	public final static Boolean getPreload() {
		return getBoolValueOf(def, SETTING_PRELOAD);
	}

	public static final void setPreload(boolean value) {
		setBoolValueOf(def, SETTING_PRELOAD, value);
	}

	public static final String getApiAddress() {
		return getStrValueOf(def, SETTING_API_ADDRESS);
	}

	public static final void setApiAddress(String value) {
		setStrValueOf(def, SETTING_API_ADDRESS, value);
	}

	public final static String getCheckVersion() {
		return getStrValueOf(def, SETTING_CHECK_VERSION);
	}

	public final static void setCheckVersion(String value) {
		setStrValueOf(def, SETTING_CHECK_VERSION, value);
	}

	public final static String getUpdateApiIndex() {
		return getStrValueOf(def, SETTING_UPDATE_API_INDEX);
	}

	public final static void setUpdateApiIndex(String value) {
		setStrValueOf(def, SETTING_UPDATE_API_INDEX, value);
	}

	public final static String getCountTotal() {
		return getStrValueOf(history, TOTAL_COUNT);
	}

	public final static void setCountTotal(String value) {
		setStrValueOf(history, TOTAL_COUNT, value);
	}

	public final static String getCountToday() {
		// The key ends with the current date as yyyyMMdd, so each day has its own counter and a
		// new day starts by reading null.
		String countTodayKey = COUNT_DAY_PREFIX
				+ new SimpleDateFormat("yyyyMMdd").format(new Date());
		return getStrValueOf(history, countTodayKey);
	}

	public final static void setCountToday(String value) {
		String countTodayKey = COUNT_DAY_PREFIX
				+ new SimpleDateFormat("yyyyMMdd").format(new Date());
		setStrValueOf(history, countTodayKey, value);
	}

	public final static String getCountThisMonth() {
		// Same scheme as the daily key, with yyyyMM, so the counter restarts each month.
		String countMonthKey = COUNT_MONTH_PREFIX
				+ new SimpleDateFormat("yyyyMM").format(new Date());
		return getStrValueOf(history, countMonthKey);
	}

	public final static void setCountThisMonth(String value) {
		String countMonthKey = COUNT_MONTH_PREFIX
				+ new SimpleDateFormat("yyyyMM").format(new Date());
		setStrValueOf(history, countMonthKey, value);
	}

	/**
	 * Maps the value stored by setPersonStatus: setPersonStatus(n, 0) stores "0" and this returns
	 * STATUS_YES; a missing key or any value but "0" or "1" gives STATUS_UNKNOWN.
	 */
	public final static String getPersonStatus(String number) {
		String tempString = getStrValueOf(def, PERSON_STATUS_PREFIX + number);
		if (tempString == null) {
			return STATUS_UNKNOWN;
		}
		if ("0".equals(tempString)) {
			return STATUS_YES;
		}
		if ("1".equals(tempString)) {
			return STATUS_NO;
		}
		return STATUS_UNKNOWN;
	}

	// 所有服务器返回的错误码
	public static void initResponseCode() {
		// Repeat calls overwrite the same keys, so running init more than once leaves the map
		// unchanged; codes 1, 3, 5 and 6 carry only a newline.
		RESPONSE_CODE.put(0, "发送成功\n");
		RESPONSE_CODE.put(1, "\n");
		RESPONSE_CODE.put(2, "请在设置中填写正确的手机号码\n");
		RESPONSE_CODE.put(3, "\n");
		RESPONSE_CODE.put(4, "对方号码格式错误\n");
		RESPONSE_CODE.put(5, "\n");
		RESPONSE_CODE.put(6, "\n");
		RESPONSE_CODE.put(7, "用户名或密码错误\n");
		RESPONSE_CODE.put(8, "对方不是您的飞信好友\n");
		RESPONSE_CODE.put(9, "哎呀呀,移动服务器抽了,请稍候重试\n");
		RESPONSE_CODE.put(34, "服务器暂不可用,正为您切换服务器,您也可以手动设置发送服务器\n");
		RESPONSE_CODE.put(35, "信息保存至系统短信数据库失败\n");
		RESPONSE_CODE.put(36, "服务器繁忙,请稍候重试\n");
		RESPONSE_CODE.put(37, "提交的发送列表中没有有效号码\n");
		RESPONSE_CODE.put(38, "服务器已提交您的请求\n");
		RESPONSE_CODE.put(39, "请确认已经打开gprs或者wifi网络并开启后重试^^\n");
		RESPONSE_CODE.put(DEFAULT_ERROR, "抱歉,服务器出现未知错误\n");
	}

	public final static void setPersonStatus(String number, int status) {
		setStrValueOf(def, PERSON_STATUS_PREFIX + number, Integer.toString(status));
	}

	public static void initStrItem(SharedPreferences pref, String key, String value) {
		String str = getStrValueOf(pref, key);
		if (str == null) {
			setStrValueOf(pref, key, value);
		}
	}

	public static void initBoolItem(SharedPreferences pref, String key) {
		// getBoolValueOf gives false both for an absent key and for a stored false, so either way
		// false is written and the key becomes present.
		boolean bool = getBoolValueOf(pref, key);
		if (!bool) {
			setBoolValueOf(pref, key, false);
		}
	}

	public static String getStrValueOf(SharedPreferences pref, String key) {
		String ret = null;
		try {
			// Any exception, such as the key holding a non-string value or pref still null before
			// init, is logged and null returned, just as for an absent key.
			ret = pref.getString(key, null);
			return ret;
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return null;
	}

	public static boolean getBoolValueOf(SharedPreferences pref, String key) {
		boolean ret = false;
		try {
			ret = pref.getBoolean(key, false);
			return ret;
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return false;
	}

	public static int setStrValueOf(SharedPreferences pref, String key, String value) {
		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, value);
			// commit writes synchronously; the method returns 0 after it and -1 only if an
			// exception was thrown.
			editor.commit();
			return 0;
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return -1;
	}

	public static int setBoolValueOf(SharedPreferences pref, String key, boolean value) {
		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
			return 0;
		} catch (Exception e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return -1;
	}

	public void initAllContactsThread() {
		// After initAllContacts returns, the message posted to handler makes handleMessage run on
		// the handler's thread.
		new Thread() {
			public void run() {
				initAllContacts();

				Message m = new Message();
				m.what = FINISH_INIT_CONTACT;
				handler.sendMessage(m);
			}
		}.start();
	}

	// 读取全部联系人,按拼音插入排序
	public static synchronized void initAllContacts() {
		// Results are built in fresh collections and assigned to the public statics only at the
		// end, so readers never see a half-built list; synchronized keeps two loads from running
		// at once.
		ArrayList<String[]> ID_NAME_PHONE2 = new ArrayList<String[]>();
		HashMap<Integer, String> ID_TO_NAME2 = new HashMap<Integer, String>();
		HashMap<String, String> PHONE_TO_NAME2 = new HashMap<String, String>();

		int sortedLength, insert;

		ID_NAME_PHONE2.clear();
		ChineseHelper finder = ChineseHelper.getInstance();

		// ContactsContract is reached by reflection; if a class or field lookup fails, or anything
		// else in this block throws, control passes to the older Contacts.People query in the
		// catch.
		try { // sdk 2.x
			// uri地址
			Uri uri_content = (Uri) Class.forName("android.provider.ContactsContract$Contacts").getField("CONTENT_URI").get(null); // uri
			String _ID = (String) Class.forName("android.provider.ContactsContract$Contacts").getField("_ID").get(null); // id
			String _DISPLAY_NAME = (String) Class.forName("android.provider.ContactsContract$Contacts").getField("DISPLAY_NAME").get(null); // 名字
			String _HAS_PHONE_NUMBER = (String) Class.forName("android.provider.ContactsContract$Contacts").getField("HAS_PHONE_NUMBER").get(null); // 电话数量
			// 电话号码表
			Uri uri_phone = (Uri) Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone").getField("CONTENT_URI").get(null); // uri
			String _CONTACT_ID = (String) Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone").getField("CONTACT_ID").get(null); // id
			String _NUMBER = (String) Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone").getField("NUMBER").get(null); // 号码
			// 以下都是读取Contacts的通用动作
			Cursor cur = context.getContentResolver().query(uri_content, null, null, null, null);

			// With no contacts the method returns before the final swap, so the previous lists
			// stay.
			if (!cur.moveToFirst())
			{
				cur.close();
				return;
			}

			int idColumn = cur.getColumnIndex(_ID);
			int displayNameColumn = cur.getColumnIndex(_DISPLAY_NAME);

			do {
				// Get the field values
				int _id = cur.getInt(idColumn);
				String name = cur.getString(displayNameColumn);
				String phoneNumber = "";

				// Check if the contact has a phone number
				int phoneCount = cur.getInt(cur.getColumnIndex(_HAS_PHONE_NUMBER));

				// Only contacts flagged with a phone get a second query; the inner loop stops at
				// the first non-empty number or at the last row.
				if (phoneCount > 0) {
					// Get the first non-empty phone number
					Cursor phones = context.getContentResolver().query(uri_phone, null, _CONTACT_ID + " = " + _id, null, null);

					if (phones.moveToFirst()) {
						do {
							phoneNumber = phones.getString(phones.getColumnIndex(_NUMBER));
						} while ("".equals(phoneNumber) && phones.moveToNext());
					}
					phones.close();
				}

				if ("".equals(phoneNumber)) {
					// In a do-while, continue jumps to the moveToNext check, so this row is
					// skipped and the loop goes on.
					continue;
				}

				String spelling = finder.getSpelling(name);
				// removeUselessNumber drops "+86" and a leading "12520", then getPureNumber keeps
				// only the digits; for example "+86 138-0000-1111" becomes " 138-0000-1111" and
				// then "13800001111".
				String phone = StringHelper.getPureNumber(StringHelper.removeUselessNumber(phoneNumber));

				if (name == null || "".equals(phone)) {
					continue;
				}

				// 插入排序
				sortedLength = ID_NAME_PHONE2.size();
				// Finds the first entry whose spelling sorts after the new one, ignoring case;
				// with spellings li and wang, liu stops at index 1 and goes between them, while
				// equal spellings keep the order they were read in.
				for (insert = 0; insert < sortedLength; insert++) {
					if (null == ID_NAME_PHONE2.get(insert) || ID_NAME_PHONE2.get(insert)[2].compareToIgnoreCase(spelling) > 0) {
						break;
					}
				}

				// A number already seen is skipped, so the first contact read with it keeps it,
				// and the later contact's id is not added to ID_TO_NAME.
				if (PHONE_TO_NAME2.get(phone) == null) {
					ID_TO_NAME2.put(_id, name);
					PHONE_TO_NAME2.put(phone, name);
					ID_NAME_PHONE2.add(insert, new String[] { Integer.toString(_id), name, spelling, phone });
				}
			} while (cur.moveToNext());
			cur.close();
		} catch (Exception e) {
			// 遇到异常则启用sdk1.x旧代码
			Cursor cursor = context
					.getContentResolver()
					.query(Contacts.People.CONTENT_URI, new String[] { Contacts.People._ID, Contacts.People.NAME, Contacts.Phones.NUMBER },
							null, null, null);
			// Entries added before the exception stay in the new collections; the columns come
			// back at index 0, 1 and 2 in projection order.
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null) cursor.close();
				return;
			}
			do {
				int _id = cursor.getInt(0);
				String name = cursor.getString(1);
				String spelling = finder.getSpelling(name);
				String phone = StringHelper.getPureNumber(StringHelper.removeUselessNumber(cursor.getString(2)));

				if (name == null || "".equals(phone)) {
					continue;
				}

				// 插入排序
				sortedLength = ID_NAME_PHONE2.size();
				for (insert = 0; insert < sortedLength; insert++) {
					if (null == ID_NAME_PHONE2.get(insert) || ID_NAME_PHONE2.get(insert)[2].compareToIgnoreCase(spelling) > 0) {
						break;
					}
				}

				if (PHONE_TO_NAME2.get(phone) == null) {
					ID_TO_NAME2.put(_id, name);
					PHONE_TO_NAME2.put(phone, name);
					ID_NAME_PHONE2.add(insert, new String[] { Integer.toString(_id), name, spelling, phone });
				}
			} while (cursor.moveToNext());
			cursor.close();
		}

		// Each static is given a new reference rather than edited in place.
		ID_TO_NAME = ID_TO_NAME2;
		PHONE_TO_NAME = PHONE_TO_NAME2;
		ID_NAME_PHONE = ID_NAME_PHONE2;
	}

	class ChatsHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread whose Looper the handler was bound to, once for each finished
			// contact load.
			switch (msg.what) {
			case FINISH_INIT_CONTACT:
				MainActivity.chatsActivity.initChats();
				break;
			}
		}

	}
}
