package cn.ellarel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cn.ellarel.common.ChatObject;
import cn.ellarel.common.RecordObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessageHelper {
	
	public static final String THREAD_ID = "thread_id";	//Thread id
	public static final String PERSON = "person";		//Person id
	public static final String ADDRESS = "address";		//Phone/Email
	public static final String BODY = "body";			//Message body
	public static final String DATE = "date";			//Send date
	public static final String READ = "read";			//0=Unread 1=Read
	public static final String STATUS = "status";		//Message status
	public static final String TYPE = "type";			//1=Inbox 2=Sent
	public static final String _ID = "_id"; 			//Message id

	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	
	private static final String TAG = "MessageHelper";
	private static final String smsURI = "content://sms";
	
	public static int COPY_CONTACT = -10;
	public static String CURRENT_ADDRESS = "";
	public static String CURRENT_PHONE_NUMBER = "";
	public static String CURRENT_PERSON = "";
	public static int CURRENT_ID = 0;
	/**
	 * Shared formatter that getRecords uses to turn each row's millisecond date into text.
	 */
	public static SimpleDateFormat template = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	/**
	 * Replaced on every getChats call and holds up to the configured number of threads, most
	 * recently active first; it stays null until getChats first runs.
	 */
	public static ArrayList<ChatObject> recentContacts;
	
	/**
	 * Save sent message or unsent message into SMS database
	 * @param type Message type
	 * @param body Message body
	 * @param address Address(Phone / Email)
	 * @param status Message status
	 * @param read Read status
	 */
	public static void saveMessage(Context context, String address, int read, int status, int type, String body){
		try{
			// Null address or body becomes an empty string before it is stored.
			if(address == null){address = "";}
			if(body == null){body = "";}

			ContentValues values = new ContentValues();
			values.put(ADDRESS, address);
			// The stored date is the time of insertion, not a time passed in by the caller.
			values.put(DATE, System.currentTimeMillis());
			values.put(READ, read);
			values.put(STATUS, status);
			values.put(TYPE, type);
			values.put(BODY, body);
			
			context.getContentResolver().insert(Uri.parse(smsURI), values);
		}catch(Exception e){
			android.util.Log.e(TAG, e.getMessage(), e);
			// Passed on, so the sender reports the message as sent but not saved.
			throw new RuntimeException(e);
		}
	}
	
	public static ArrayList<ChatObject> getChats(Context context){
		try{
			String sortOrder = "date DESC";
			long time = System.currentTimeMillis();
			long day;
			try{
				day = Long.parseLong(SettingHelper.getMaxDay2Show());
			}catch(Exception e){
				android.util.Log.e(TAG, e.getMessage(), e);
				day = 10;
			}

			Cursor cr;
			// A window of 0 days drops the date filter, so every message is read.
			if(0 == day){
				cr = context.getContentResolver().query(
						Uri.parse(smsURI), 
						new String[]{THREAD_ID, ADDRESS, PERSON, BODY, READ}, 
						null, 
						null, 
						sortOrder);
			}else{
				// The cutoff is now minus the window in milliseconds; for 10 days that is now
				// minus 864,000,000.
				cr = context.getContentResolver().query(
						Uri.parse(smsURI), 
						new String[]{THREAD_ID, ADDRESS, PERSON, BODY, READ}, 
						"date>?", 
						new String[]{Long.toString(time - day * 24 * 60 * 60 * 1000)}, 
						sortOrder);
			}
			
			HashMap<Integer, ChatObject> chatsByThread=new HashMap<Integer, ChatObject>();
			ArrayList<ChatObject> result = new ArrayList<ChatObject>();
			recentContacts = new ArrayList<ChatObject>();
			int count = 0;
			// Rows arrive newest first, so the first row seen for a thread supplies the body kept
			// in its ChatObject, and later rows only fill gaps.
			if(cr != null && cr.moveToFirst()){
				do{
					int thread = cr.getInt(0);
					String address = (cr.getString(1)==null) ? "" : cr.getString(1);
					int person = cr.getInt(2);
					String body = (cr.getString(3)==null) ? "" : cr.getString(3);
					int read = cr.getInt(4);
					
					// An existing chat takes a later row's person id only while its own is 0, and
					// its address only while its own is empty.
					if(null != chatsByThread.get(thread)){
						if(0 == chatsByThread.get(thread).person && 0 != person){
							chatsByThread.get(thread).person = person;
						}
						
						if("".equals(chatsByThread.get(thread).address) && !"".equals(address)){
							chatsByThread.get(thread).address = address;
						}
						
						// If any message in the window is unread, the whole chat is marked unread.
						if(1 == chatsByThread.get(thread).isRead && 0 == read){
							chatsByThread.get(thread).isRead = read;
						}
					}else{
						ChatObject co = new ChatObject(thread, address, person, body, read);
						chatsByThread.put(thread, co);
						result.add(co);
						int maxSize;
						try{
							// The limit is read again for each new thread and falls back to 5 when
							// it does not parse.
							maxSize = Integer.parseInt(SettingHelper.getRecentContactsNumber());
						}catch(Exception e){
							maxSize = 5;
						}
						// Only the first maxSize threads met, which are the most recent ones, go
						// into recentContacts.
						if(count < maxSize){
							recentContacts.add(co);
							count++;
						}
					}
				}while(cr.moveToNext());
			}
			if(cr != null){cr.close();}

			return result;
		}catch(Exception e){
			android.util.Log.e(TAG, e.getMessage(), e);
		}

		// Any failure returns null, not an empty list, so callers must check for null.
		return null;
	}
	
	public static ArrayList<RecordObject> getRecords(Context context, int threadID){
		try{
			Cursor cr = context.getContentResolver().query(
					Uri.parse(smsURI), 
					new String[]{ADDRESS, PERSON, TYPE, DATE, BODY}, 
					"thread_id=?", 
					new String[]{Integer.toString(threadID)}, 
					"date ASC");
			
			ArrayList<RecordObject> ros=new ArrayList<RecordObject>();
			
			if(cr != null && cr.moveToFirst()){
				do{
					Date date = new Date(cr.getLong(3));
					// Each record holds the message type, the formatted date and the body, in that
					// order.
					RecordObject ro = new RecordObject(cr.getInt(2), 
													   template.format(date), 
													   cr.getString(4));
					
					ros.add(ro);
				}while(cr.moveToNext());
			}
			if(cr != null){cr.close();}
			
			return ros;
		}catch(Exception e){
			android.util.Log.e(TAG, e.getMessage(), e);
		}
		
		// As in getChats, a failure yields null.
		return null;
	}

	public static void setChatsRead(int ID, Context context) {
		try{
			ContentValues values = new ContentValues();
			values.put(READ, "1");
			long time = System.currentTimeMillis();
			long day;
			try{
				day = Long.parseLong(SettingHelper.getMaxDay2Show());
			}catch(Exception e){
				android.util.Log.e(TAG, e.getMessage(), e);
				day = 10;
			}
			// The same day window as getChats is used, so only the messages getChats can show are
			// marked read.
			if(0 == day){
				context.getContentResolver().update(
						Uri.parse(smsURI),
						values, 
						"thread_id=? and read=0",
						new String[]{Integer.toString(ID)});
			}else{
				context.getContentResolver().update(
						Uri.parse(smsURI),
						values, 
						"date>? and thread_id=? and read=0",
						new String[]{Long.toString(time - day * 24 * 60 * 60 * 1000), Integer.toString(ID)});
			}
		}catch(Exception e){
			android.util.Log.e(TAG, e.getMessage(), e);
		}
	}
}
