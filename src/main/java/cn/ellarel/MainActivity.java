/*
 * Hosts three tabs, in this order: chats, message compose and contacts, tagged "0", "1" and "2".
 * Settings and the checker are initialized before the tabs are added. The TabHost is kept
 * statically so other activities can switch tabs.
 */
package cn.ellarel;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import cn.ellarel.common.Checker;
import cn.ellarel.helper.SettingHelper;

public class MainActivity extends TabActivity {
	/**
	 * Null until initView runs; ContactActivity checks it for null before switching tabs.
	 */
	private static  TabHost mTabHost = null;
	// Tabs Instance
	public static ChatsActivity chatsActivity 	  	= null;
	
	public static final TabHost getTabHostInstance(){
		return mTabHost;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// initialize setting options
		SettingHelper settingHelper = SettingHelper.getInstance();
		settingHelper.init(this);
		
		// initialize checker
		Checker checker = Checker.getInstance();
		checker.init(this);
		// Runs after both inits, so any tab activity started here finds settings initialized.
		initView();
	}
	
	private void initView(){
		mTabHost = getTabHost();
		// Tab for Records  
		Intent recordsIntent = new Intent(this, ChatsActivity.class);
		TabSpec recordsSpec = mTabHost.newTabSpec("0")
		.setIndicator(getString(R.string.tab1),  
				  getResources().getDrawable(R.drawable.dialog))  
		.setContent(recordsIntent);  
		// Tab for Message 
		Intent messageIntent = new Intent(this, ComposeActivity.class);  
		TabSpec messageSpec = mTabHost.newTabSpec("1")
		.setIndicator(getString(R.string.tab2), 
			  	getResources().getDrawable(R.drawable.ic_menu_send))
		.setContent(messageIntent);  
		// Tab for Contact
		Intent contactIntent = new Intent(this, ContactActivity.class);  
		TabSpec contactSpec = mTabHost.newTabSpec("2")
		.setIndicator(getString(R.string.tab3), 
			  	getResources().getDrawable(R.drawable.large_tiles))
		.setContent(contactIntent);
		// Adding all TabSpec to TabHost 
		mTabHost.addTab(recordsSpec);
		mTabHost.addTab(messageSpec);
		// Tab indices follow this add order, so index 1 is the compose tab.
		mTabHost.addTab(contactSpec);
	}
	
}
