/*
 * Shows the SMS conversation list as a tab and turns a tapped row into shared selection state for
 * the rest of the app. onCreate publishes this instance through MainActivity.chatsActivity,
 * registers a content observer on the SMS provider and builds the list through initChats, which
 * reloads conversations from MessageHelper and installs a fresh adapter. The adapter puts a fixed
 * compose row first, so list position p maps to listItem index p - 1. A click writes the chosen
 * thread, person, phone and address into static MessageHelper fields and then switches the tab
 * host to tab 1.
 */
package cn.ellarel;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ellarel.common.ChatObject;
import cn.ellarel.helper.MessageHelper;
import cn.ellarel.helper.SettingHelper;
import cn.ellarel.helper.StringHelper;

import java.util.ArrayList;

public class ChatsActivity extends BaseActivity {

    private ListView listView;

    /**
     * Conversations in display order, replaced as a whole by initChats; the adapter and the click
     * listener read it at position - 1.
     */
    private ArrayList<ChatObject> listItem;

    private ChatContent content;

    /**
     * chatObject, phone, body, isRead and name are scratch values overwritten by every getView
     * call for a conversation row; they carry nothing from one row to the next.
     */
    private ChatObject chatObject;

    private String phone;

    private String body;

    private int isRead;

    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.chatsActivity = this;
        this.setContentView(R.layout.tab_chats);
        listView = (ListView) this.findViewById(R.id.chatsView);
        // The Handler is created on the thread running onCreate, so observer callbacks, and the
        // list rebuild they trigger, are delivered on that thread.
        content = new ChatContent(new Handler());
        // The observer watches the SMS provider and its descendants (true) until onDestroy. Any
        // change there rebuilds the whole list through initChats.
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, content);
        initListeners();
        initChats();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(content);
    }

    private void initListeners() {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Row 0 is the compose row: CURRENT_ID 0 marks no thread, and the other
                    // CURRENT_ fields keep whatever values they held before.
                    if (position == 0) {
                        MessageHelper.CURRENT_ID = 0;
                    } else {
                        MessageHelper.CURRENT_ID = listItem.get(position - 1).threadId;
                        // The name lookup tries the contact id first and falls back to the address
                        // after StringHelper.removeUselessNumber; if both miss, the person becomes
                        // an empty string.
                        String tempPerson = SettingHelper.ID_TO_NAME
                                .get(listItem.get(position - 1).person);
                        if (tempPerson == null || tempPerson.equals("")) {
                            tempPerson = SettingHelper.PHONE_TO_NAME
                                    .get(StringHelper
                                            .removeUselessNumber(listItem
                                                    .get(position - 1).address));
                        }
                        MessageHelper.CURRENT_PERSON = (tempPerson == null ? ""
                                : tempPerson);
                        MessageHelper.CURRENT_PHONE_NUMBER = listItem
                                .get(position - 1).address;
                        // Built as person(address) with a trailing comma; for an unmatched sender
                        // with address A the value is "(A),".
                        MessageHelper.CURRENT_ADDRESS = MessageHelper.CURRENT_PERSON
                                + "(" + listItem.get(position - 1).address
                                + ")" + ",";
                        // 判断是否需要将短信标为已读
                        if (SettingHelper.getSMSSetReadStatus()
                                && listItem.get(position - 1).isRead == 0) {
                            // Only threads with isRead 0 are marked, and only while the
                            // read-status setting is on.
                            MessageHelper.setChatsRead(
                                    listItem.get(position - 1).threadId,
                                    ChatsActivity.this);
                        }
                    }
                    // The tab switch happens for both the compose row and a conversation, after
                    // the static fields are set, so tab 1 sees the new selection; a null tab host
                    // skips the switch.
                    TabHost mTabHost = MainActivity.getTabHostInstance();
                    if (mTabHost != null)
                        mTabHost.setCurrentTab(1);
                }
            });
        }
    }

    public void initChats() {
        // Called from onCreate and from every observer change; a new adapter replaces the old one
        // instead of being notified, so the whole list is rebuilt from the reloaded data.
        listItem = MessageHelper.getChats(ChatsActivity.this);
        ChatsAdapter adapter = new ChatsAdapter(this);
        listView.setAdapter(adapter);
    }

    class ChatContent extends ContentObserver {

        public ChatContent(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            initChats();
        }

    }

    private class ChatsAdapter extends BaseAdapter {

        private Context mContext;

        private LayoutInflater mInflater;

        public ChatsAdapter(Context context) {
            mContext = context;
            // 得到一个LayoutInflater实例
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        // 抽象方法，必须覆写！
        @Override
        public int getCount() {
            // One extra row for the compose entry at position 0, so an empty conversation list
            // still shows that row.
            return listItem.size() + 1;
        }

        // 抽象方法，必须覆写！
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a ChatObject.
            return position;
        }

        // 抽象方法，必须覆写！
        @Override
        public long getItemId(int position) {
            return position;
        }

        // 抽象方法，必须覆写！
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chatsitem, parent,
                        false);
                holder = new ViewHolder();
                // 使用一个自定义的ViewHolder保存View
                holder.text1 = (TextView) convertView
                        .findViewById(R.id.chatName);
                holder.text2 = (TextView) convertView
                        .findViewById(R.id.chatInfo);
                convertView.setTag(holder);
            } else {
                // 使用一个自定义的ViewHolder保存View
                holder = (ViewHolder) convertView.getTag();
            }

            // Backgrounds are set on every bind, including the transparent reset for read rows,
            // because a recycled view keeps the color of the row it showed before.
            if (position == 0) {
                holder.text1.setText("新建短信");
                holder.text2.setText("撰写新信息");
                holder.text1.setBackgroundColor(0x60606060);
                holder.text2.setBackgroundColor(0x60606060);
            } else {
                chatObject = listItem.get(position - 1);
                phone = chatObject.address;
                body = chatObject.body;
                isRead = chatObject.isRead;
                // Same lookup as the click listener: contact id first, then the normalized
                // address, with nulls turned into empty strings so the labels never show null.
                name = SettingHelper.ID_TO_NAME.get(chatObject.person);
                if (name == null || name.equals("")) {
                    name = SettingHelper.PHONE_TO_NAME.get(StringHelper
                            .removeUselessNumber(chatObject.address));
                }
                if (name == null)
                    name = "";
                if (phone == null)
                    phone = "";
                if (body == null)
                    body = "";
                holder.text1.setText(name + " (" + phone + ")");
                holder.text2.setText("最新消息: " + body);
                // isRead 0 counts as unread and gets the highlight; any other value is drawn as
                // read.
                if (isRead == 0) {
                    holder.text1.setBackgroundColor(0x80BFBFBF);
                    holder.text2.setBackgroundColor(0x80BFBFBF);
                } else {
                    holder.text1.setBackgroundColor(0x00000000);
                    holder.text2.setBackgroundColor(0x00000000);
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView text1;

            TextView text2;
        }

    }
}
