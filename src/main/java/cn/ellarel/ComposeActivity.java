/*
 * Composes and sends text messages, and shows the stored conversation for the thread selected in
 * MessageHelper. onCreate wires the views, the input listeners and an accelerometer listener,
 * while onResume registers an observer on the SMS content provider and reloads the conversation.
 * Typing in the receiver field updates a receiver count and a suggestion list from SettingHelper's
 * contact table. The send button validates settings in checkSendable, then runs Sender on a worker
 * thread. That thread posts FINISH to SendHandler on the main thread, which updates the saved send
 * counters, shows a result dialog and re-enables the button. Most state, including the views the
 * listeners touch, lives in static fields shared across instances.
 */
package cn.ellarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ellarel.common.ChatObject;
import cn.ellarel.common.Checker;
import cn.ellarel.common.RecordObject;
import cn.ellarel.common.Sender;
import cn.ellarel.helper.MessageHelper;
import cn.ellarel.helper.SettingHelper;
import cn.ellarel.helper.StringHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends BaseActivity {
	private static final String TAG = "ComposeMessageActivity";
	private EditText messageEText;
	private TextView phoneCounterTView;
	private TextView msgCounterTView;
	private Button removeNumberButton;
	private Button sendButton;
	private static EditText phoneEText;
	private static ListView contactsListView;
	private ListView recordsListView;
	private static List<String> autoContacts = new ArrayList<String>();
	private static ArrayAdapter<String> adapter;

	private static AlertDialog.Builder dialog;

	private ArrayList<RecordObject> recordItem;
	private RecordObject recordObject;
	private RecordContent content;

	private static String API_ADDRESS;
	private static String MY_PHONE;
	private static String MSG;
	private static String PASSWORD;

	private static String[] receivers;
	private static String result = null;
	private static String ERROR_MSG;
	private static int phoneCo = 0;
	private static int phoneLength = 0;
	private static int messageCo = 0;
	/**
	 * Characters per message part, used both by the length counter and by SendHandler when
	 * counting sent parts.
	 */
	private static int singleMessage = 70;

	private static int COUNT_TODAY;
	private static int COUNT_THIS_MONTH;
	private static int TOTAL_COUNT;
	private static int countThisTime = 0;

	/**
	 * Created in initView on the thread running onCreate, so messages posted from the send thread
	 * are handled on that thread.
	 */
	private static Handler handler;
	private static final int FINISH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_message);
		initView();
		initListeners();
		initSensor();
		// Registered on the SMS provider in onResume and unregistered in onPause, so record
		// changes reload the list only while the activity is in the foreground.
		content = new RecordContent(new Handler());
	}

	private SensorManager sensorMgr;
	private Sensor sensor;
	private SensorEventListener lsn;
	private float x, y, z;
	/**
	 * Index of the next recent contact that a shake fills in; it wraps modulo the list size after
	 * each use.
	 */
	private int CURRENT = 0;

	// Shaking the phone cycles the receiver through the recent contacts
	private void initSensor() {
		try {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			lsn = new SensorEventListener() {
				private float previousAcceleration = 0F;

				@Override
				public void onAccuracyChanged(Sensor s, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (SettingHelper.getRecentContactsNumber().equals("0"))
						return;

					x = event.values[0];
					y = event.values[1];
					z = event.values[2];

					double appliedAcceleration = 0.0D;
					double currentAcceleration = 0.0D;
					// The threshold is in units of g, because each axis below is divided by
					// standard gravity before the magnitude is taken.
					double threshold = SettingHelper.getThreshold();

					appliedAcceleration += Math.pow(x / SensorManager.GRAVITY_EARTH, 2.0D);
					appliedAcceleration += Math.pow(y / SensorManager.GRAVITY_EARTH, 2.0D);
					// Magnitude of acceleration in g: lying still with z = 9.81 and x = y = 0
					// gives 1.0.
					currentAcceleration = Math.sqrt(appliedAcceleration + Math.pow(z / SensorManager.GRAVITY_EARTH, 2.0D));

					// Fires once per shake, on the falling edge: with a threshold of 1.5, a
					// previous reading of 1.8 followed by 1.2 triggers, while two readings above
					// 1.5 in a row do not.
					if (currentAcceleration < threshold && previousAcceleration > threshold && !MessageHelper.recentContacts.isEmpty()) {
						// The list may have shrunk since the last shake, so CURRENT wraps here too.
						ChatObject chatObject = MessageHelper.recentContacts.get(CURRENT % MessageHelper.recentContacts.size());
						String name = SettingHelper.ID_TO_NAME.get(chatObject.person);
						// A contact id missing from ID_TO_NAME falls back to a lookup by phone
						// address, and then to an empty name.
						if (name == null || name.equals("")) name = SettingHelper.PHONE_TO_NAME.get(chatObject.address);
						if (name == null) name = "";
						phoneEText.setText(name + "(" + chatObject.address + "),");
						phoneEText.requestFocus();
						phoneEText.setSelection(phoneEText.getText().length());

						CURRENT = (CURRENT + 1) % MessageHelper.recentContacts.size();
					}
					// Stored after the check, so the next event compares against this reading.
					previousAcceleration = (float) currentAcceleration;
				}
			};
			sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);
		} catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
	}

	@Override
	protected void onResume() {
		super.onResume();
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, content);
		initRecordList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(content);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sensorMgr.unregisterListener(lsn);
	}

	class RecordContent extends ContentObserver {
		public RecordContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Runs the same reload as onResume, so both the record list and the receiver field
			// follow the current MessageHelper selection.
			initRecordList();
		}
	}

	private void initContacts() {
		modifyContactsRemoveChar();
	}

	private void modifyContactsRemoveChar() {
		// Called whenever the receiver text gets shorter, so deleting characters always empties
		// the suggestions rather than refiltering them.
		autoContacts.clear();

		adapter = new ArrayAdapter<String>(ComposeActivity.this, R.layout.contactitem, autoContacts);
		contactsListView.setAdapter(adapter);
	}

	private void modifyContactsAddChar() {
		autoContacts.clear();
		
		int length = SettingHelper.ID_NAME_PHONE.size();
		String lastNumber = StringHelper.getLastNumber(phoneEText.getText().toString());

		// A lone "*" as the last entry lists every contact.
		boolean star = lastNumber.equals("*");

		// 如果一个字都没输入，就不显示联系人了
		for (int i = 0; i < length; ++i)
			if (lastNumber.length() == 0)
				break;
			else if (star || StringHelper.containChars(SettingHelper.ID_NAME_PHONE.get(i)[2], lastNumber) || SettingHelper.ID_NAME_PHONE.get(i)[3].indexOf(lastNumber) > -1)
				autoContacts.add(SettingHelper.ID_NAME_PHONE.get(i)[1] + "(" + SettingHelper.ID_NAME_PHONE.get(i)[3] + ")");

		adapter = new ArrayAdapter<String>(ComposeActivity.this, R.layout.contactitem, autoContacts);
		contactsListView.setAdapter(adapter);
	}

	private void initView() {
		messageEText = (EditText) findViewById(R.id.messageEText);
		phoneCounterTView = (TextView) findViewById(R.id.phone_counter);
		msgCounterTView = (TextView) findViewById(R.id.text_counter);
		removeNumberButton = (Button) findViewById(R.id.remove_number_button);
		sendButton = (Button) findViewById(R.id.send_button);
		phoneEText = (EditText) findViewById(R.id.phoneEText);
		contactsListView = (ListView) findViewById(R.id.contactsList);
		recordsListView = (ListView) findViewById(R.id.recordsView);

		// Replaced on each onCreate; since the field is static, the newest activity receives later
		// FINISH messages.
		handler = new SendHandler();
		dialog = new AlertDialog.Builder(ComposeActivity.this);
	}

	private void initRecordList() {
		try {
			int thread_id = MessageHelper.CURRENT_ID;

			// Positive ids load that thread's records; COPY_CONTACT only carries the address over;
			// any other value starts an empty compose screen.
			if (thread_id > 0) {
				recordItem = MessageHelper.getRecords(ComposeActivity.this, thread_id);
				// setText fires the receiver watcher, which writes the text back into
				// CURRENT_ADDRESS and recounts receivers.
				phoneEText.setText(MessageHelper.CURRENT_ADDRESS);
			}
			else if (thread_id == MessageHelper.COPY_CONTACT) {
				recordItem = null;
				phoneEText.setText(MessageHelper.CURRENT_ADDRESS);
			}
			else {
				recordItem = null;
				phoneEText.setText("");
			}

			// A new adapter is built on each reload; it reads recordItem directly, so a null value
			// shows an empty list.
			recordsListView.setAdapter(new RecordsAdapter(ComposeActivity.this));
		} catch (Exception e) { Log.e(TAG, e.getMessage(), e); }
	}

	private boolean checkSendable(String msg) {

		boolean sendable = true;

		Checker checker = Checker.getInstance();

		// Checks run in order and stop at the first failure, so ERROR_MSG holds exactly one
		// reason.
		if (!checker.isNetworkAvailable()) {
			ERROR_MSG = getString(R.string.errMsg_noNetwork);
			sendable = false;
		} else {
			API_ADDRESS = SettingHelper.getApiAddress();
			MY_PHONE = SettingHelper.getPhoneNumber();
			PASSWORD = SettingHelper.getFetionPassword();

			if (Checker.updating) {
				ERROR_MSG = getString(R.string.errMsg_noUrl);
				sendable = false;
			} else if (API_ADDRESS == null || API_ADDRESS.equals("")) {
				ERROR_MSG = getString(R.string.errMsg_serverBusy);
				sendable = false;
				// An empty API address makes the Checker start initialising again, and this send
				// is refused.
				checker.init(null);
			} else {
				ERROR_MSG = "";
				String temp = SettingHelper.getCountTotal();
				// Missing counters start at zero; SendHandler adds to these loaded values and
				// saves them back.
				TOTAL_COUNT = temp == null ? 0 : Integer.parseInt(temp);
				temp = SettingHelper.getCountToday();
				COUNT_TODAY = temp == null ? 0 : Integer.parseInt(temp);
				temp = SettingHelper.getCountThisMonth();
				COUNT_THIS_MONTH = temp == null ? 0 : Integer.parseInt(temp);

				// Only the first missing item among own number, password and message text is
				// reported.
				if (MY_PHONE == null || MY_PHONE.equals("")) {
					ERROR_MSG += getString(R.string.errMsg_noMyPhone);
					sendable = false;
				} else if (PASSWORD == null || PASSWORD.equals("")) {
					ERROR_MSG += getString(R.string.errMsg_noPassword);
					sendable = false;
				} else if (msg == null || msg.equals("")) {
					ERROR_MSG += getString(R.string.errMsg_noMsg);
					sendable = false;
				}
			}
		}

		return sendable;
	}

	private void clickSendButton() {
		Toast toast = Toast.makeText(getApplicationContext(), R.string.sending, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showMessage(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void initListeners() {
		if (contactsListView != null)
			contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Replaces the partly typed last entry with the chosen suggestion and adds a
					// trailing comma for the next receiver.
					String currentReceiver = StringHelper.removeLastChars(phoneEText.getText().toString()) + parent.getItemAtPosition(position).toString() + ",";
					phoneEText.setText(currentReceiver);
					// setText has already fired the receiver watcher, which may have refilled the
					// suggestions; this call clears them afterwards.
					initContacts();
					
					phoneEText.requestFocus();
					phoneEText.setSelection(phoneEText.getText().length());
				}
			});

		if (messageEText != null)
			messageEText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void afterTextChanged(Editable s) {
					messageCo = s.toString().length();

					// The counter appears only above 60 characters and shows length and part
					// count: 71 characters gives (71 - 1) / 70 + 1 = 2 parts, 70 gives 1.
					if (messageCo > 60) {
						msgCounterTView.setText(getString(R.string.messageCount) + messageCo + " / " + ((messageCo - 1) / singleMessage + 1));
						msgCounterTView.setVisibility(View.VISIBLE);
					} else
						msgCounterTView.setVisibility(View.GONE);
				}
			});

		if (removeNumberButton != null)
			removeNumberButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Drops the last entry from the receiver text and keeps CURRENT_ADDRESS in
					// step with it.
					String currentText = StringHelper.removeLastNumber(phoneEText.getText().toString());
					
					phoneEText.setText(currentText);
					MessageHelper.CURRENT_ADDRESS = currentText;
					
					receivers = StringHelper.getNumbers(currentText);
					// phoneCo is not recounted here; the setText call above already ran the
					// watcher, which set it from the shortened text.
					if (phoneCo > 0) {
						phoneCounterTView.setText(getString(R.string.phoneCount) + phoneCo);
						phoneCounterTView.setVisibility(View.VISIBLE);
					} else
						phoneCounterTView.setVisibility(View.GONE);
					
					phoneEText.requestFocus();
					phoneEText.setSelection(phoneEText.getText().length());
				}
			});

		if (phoneEText != null)
			phoneEText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					String currentText = phoneEText.getText().toString();

					MessageHelper.CURRENT_ADDRESS = currentText;

					int newLength = currentText.length();
					receivers = StringHelper.getNumbers(currentText);
					// phoneCo falls to 0 when StringHelper.getNumbers returns null.
					phoneCo = receivers == null ? 0 : receivers.length;

					if (phoneCo > 0) {
						phoneCounterTView.setText(getString(R.string.phoneCount) + phoneCo);
						phoneCounterTView.setVisibility(View.VISIBLE);
					} else
						phoneCounterTView.setVisibility(View.GONE);
					// Comparing with the previous length decides whether to filter suggestions for
					// growing text or clear them for shrinking text.
					if (phoneLength < newLength)
						modifyContactsAddChar();
					else
						modifyContactsRemoveChar();

					phoneLength = newLength;
				}
			});

		if (sendButton != null)
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MSG = messageEText.getText().toString();
					if (!checkSendable(MSG)) {
						showMessage(ERROR_MSG);
						return;
					}
					// Stays unclickable until SendHandler handles FINISH, which keeps a second
					// send from starting while one is running.
					sendButton.setClickable(false);
					clickSendButton();
					new Thread() {
						public void run() {
							// Sending runs off the main thread; the result string and Sender's
							// static success and total counts are read later by SendHandler.
							result = Sender.sendMessage(ComposeActivity.this, API_ADDRESS, 
									StringHelper.getPureNumber(phoneEText.getText().toString()), MSG);

							Message m = new Message();
							m.what = FINISH;
							// Posting through the handler moves the dialog and view updates back
							// onto the thread that owns the views.
							handler.sendMessage(m);
						}
					}.start();
				}
			});
	}

	private class RecordsAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public RecordsAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Returns 0 for both null and empty lists, so getView is never called without records.
			return (recordItem == null || recordItem.size() == 0) ? 0 : recordItem.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Reuses a recycled row together with its ViewHolder, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.recordsitem, parent, false);
				holder = new ViewHolder();

				holder.text1 = (TextView) convertView.findViewById(R.id.recordMsg);
				holder.text2 = (TextView) convertView.findViewById(R.id.recordTime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			recordObject = recordItem.get(position);

			// Records with send == 1 are labelled with the current contact's name, or with the
			// number when there is no name; other records get a fixed prefix and a different
			// background.
			if (recordObject.send == 1) {
				if (MessageHelper.CURRENT_PERSON == null || MessageHelper.CURRENT_PERSON.equals(""))
					holder.text1.setText(MessageHelper.CURRENT_PHONE_NUMBER + " : " + recordObject.msg);
				else
					holder.text1.setText(MessageHelper.CURRENT_PERSON + " : " + recordObject.msg);

				holder.text1.setBackgroundColor(0x806699ff);
				holder.text2.setBackgroundColor(0x806699ff);
			} else {
				holder.text1.setText("我 : " + recordObject.msg);
				holder.text1.setBackgroundColor(0xffffff);
				holder.text2.setBackgroundColor(0xffffff);
			}
			holder.text2.setText("发送时间 ： " + recordObject.time);

			return convertView;
		}

		class ViewHolder {
			TextView text1;
			TextView text2;
		}
	}

	class SendHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FINISH:
					// The counters stay unchanged only when every message failed, at least one was
					// attempted and no update is running.
					if (Sender.success == 0 && Sender.total > 0 && !Checker.updating)
						countThisTime = 0;
					else {
						// Counts parts per receiver the same way as the length counter: 150
						// characters sent to 2 receivers gives 2 * ((150 - 1) / 70 + 1) = 6.
						countThisTime = Sender.success * ((messageCo - 1) / singleMessage + 1);
						TOTAL_COUNT += countThisTime;
						COUNT_TODAY += countThisTime;
						COUNT_THIS_MONTH += countThisTime;
						// 将成功发送的短信数保存在配置文件中
						SettingHelper.setCountTotal(Integer.toString(TOTAL_COUNT));
						SettingHelper.setCountThisMonth(Integer.toString(COUNT_THIS_MONTH));
						SettingHelper.setCountToday(Integer.toString(COUNT_TODAY));
					}

					// The draft is cleared only when every receiver succeeded, so a partial
					// failure keeps the text for a retry.
					if (Sender.success == Sender.total && Sender.success > 0)
						messageEText.setText("");

					dialog.setTitle(R.string.dialogTitle);
					// One decimal place: a TOTAL_COUNT of 37 gives 37 * 0.1 formatted as "3.7".
					DecimalFormat df = new DecimalFormat("#0.0");

					// Appends this send's count and the updated totals to the text that Sender
					// returned.
					result += "\n发送短信条数: " + countThisTime
							+ "\n今天发送的条数：" + COUNT_TODAY
							+ "\n本月发送的条数：" + COUNT_THIS_MONTH
							+ "\n迄今为止发送总条数: " + TOTAL_COUNT + ", 节约 " + df.format(TOTAL_COUNT * 0.1) + " 元";

					dialog.setMessage(result);
					// The builder is static and reused, so each FINISH resets its title, message
					// and button before showing a new dialog.
					dialog.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();

					sendButton.setClickable(true);
					break;
			}
		}
	}
}
