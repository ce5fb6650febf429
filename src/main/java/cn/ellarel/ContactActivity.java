/*
 * Shows the stored contacts as a multiple-choice list, filtered by the text field, and acts on the
 * checked entries. Each filter change runs findContacts, which collects the checked entries
 * through getContactsSelected and puts them first in a rebuilt list. It then appends matching
 * contacts that are not already checked and re-checks the leading rows. The OK button passes the
 * checked entries to the compose tab through static MessageHelper fields. The add-friend button
 * sends their numbers on a background thread.
 */
package cn.ellarel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import cn.ellarel.common.Sender;
import cn.ellarel.helper.MessageHelper;
import cn.ellarel.helper.SettingHelper;
import cn.ellarel.helper.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactActivity extends BaseActivity{
	/**
	 * Static and null until the first findContacts; while it is null, the handlers and
	 * getContactsSelected do not read the checks.
	 */
	private static ListAdapter adapter = null;
	// views
	private ListView contactListView;
	private EditText	phoneEText;
	private Button		buttonOK;
	private Button		buttonAddFriend;
	// model
	private ArrayList<String> 	contactsList;
	/**
	 * Display strings checked at the last getContactsSelected call, each mapped to true; the key
	 * is the whole display text, including any status prefix.
	 */
	private HashMap<String,Boolean>	isSelected;
	
	public ContactActivity(){
		contactsList 	= new ArrayList<String>();
		isSelected		= new HashMap<String,Boolean>();
	}
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_contacts);
        initView();
        initListeners();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// With the list emptied, the getContactsSelected call inside findContacts sees no rows, so
    	// earlier checks are dropped; setText also fires the watcher, which rebuilds the list
    	// before the call below.
    	contactsList.clear();
    	phoneEText.setText("");
        findContacts("");
    }
    
    private void initView(){
    	contactListView = (ListView)findViewById(R.id.contactsView);
        phoneEText		= (EditText)findViewById(R.id.phoneEText2);
        buttonOK		= (Button)findViewById(R.id.contacts_ok);
        buttonAddFriend = (Button)findViewById(R.id.contacts_add_friend);
        contactsList.clear();
        findContacts("");
    }
    
    private void initListeners(){
        // Add changed listener to EditText
        if(phoneEText != null){
        	phoneEText.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit re-filters, and a blank field lists every contact.
					String currentReceivers = phoneEText.getText().toString();
			    	findContacts(currentReceivers);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
        		
        	});
        }
        
        // add listener on "ok" button
        if(buttonOK != null){
        	buttonOK.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(adapter != null && contactListView != null){
						MessageHelper.CURRENT_ID = MessageHelper.COPY_CONTACT;
						String copyContact = "";
						ArrayList<String> 	newContacts = getContactsSelected();
						int	length = newContacts.size();
						for(int i = 0; i < length; i++){
							String temp = StringHelper.removePersonStatus(newContacts.get(i)); 
							// Each entry gets a trailing comma, so two checked contacts give
							// "first,second,".
							copyContact += temp + ",";
						}
						MessageHelper.CURRENT_ADDRESS = copyContact;
					}
					TabHost mTabHost = MainActivity.getTabHostInstance();
					if(mTabHost != null){
						// Index 1 is the compose tab in MainActivity's add order; the switch
						// happens even when no list was built.
						mTabHost.setCurrentTab(1);
					}
				}
        		
        	});
        }
        
        // add listener on "add friend" button
        if(buttonAddFriend != null){
        	buttonAddFriend.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String 						addFriend = "";
					ArrayList<String> 	newContacts = getContactsSelected();
					int	length = newContacts.size();
					for(int i = 0; i < length; i++){
						addFriend += StringHelper.getPureNumber(newContacts.get(i)) + ",";
					}
					// With nothing checked the string stays empty and no command is sent.
					if(addFriend == null || addFriend.length() == 0){
						return ;
					}
					final String finalAddFriend = addFriend;
					
					// build background thread
					new Thread(){
						// Runs off the UI thread, and the result is never reported back; the toast
						// below shows at once.
						public void run(){
							String myPhone 		= SettingHelper.getPhoneNumber();
							String pw			= SettingHelper.getFetionPassword();
							Sender.sendCmd(myPhone, pw, finalAddFriend, SettingHelper.CMD_ADD_FRIEND);
						}
					}.start();
					
					// hint
					String temp = getString(R.string.info_add_friend);
					temp += "\n号码为:\n" + addFriend;
					Toast toast = Toast.makeText(getApplicationContext(),  
							temp, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);  
							toast.show(); 
				}
        		
        	});
        }
    }
    
    /**
     * Returns the checked rows in list order and, as a side effect, rebuilds isSelected from them,
     * which findContacts relies on. Checked positions past contactsList.size() are ignored.
     */
    private ArrayList<String> getContactsSelected(){
    	ArrayList<String> newContacts = new ArrayList<String>();
    	isSelected.clear();
    	if(contactsList == null || adapter == null || contactListView == null){
    		return new ArrayList<String>();
    	} 
		SparseBooleanArray sba = contactListView.getCheckedItemPositions();
		int	length = contactsList.size();
		for(int i = 0; i < length; i++){
			if (sba.get(i)) {  
		         String currentContact = contactsList.get(i);
		         newContacts.add(currentContact);
		         isSelected.put(currentContact, true);
		    }
		}
    	return newContacts;
    }
	
	/**
	 * A settings row matches when the filter is blank, when containChars accepts field 2, or when
	 * field 3 (the number) contains the filter; it is shown as an optional status prefix plus
	 * name(number).
	 */
	private void findContacts(String lastNumber){
		// bakcup old selected contacts
		contactsList = getContactsSelected();
		
		final int originalLength	= contactsList.size();		
		int length		= SettingHelper.ID_NAME_PHONE.size();
		// A null filter counts as blank, so the checks below never see null.
		boolean star 	= (lastNumber == null || lastNumber.trim().equals(""))?true:false;
		for(int i = 0; i < length; i++){
			if(star || StringHelper.containChars(SettingHelper.ID_NAME_PHONE.get(i)[2],lastNumber) 
					|| SettingHelper.ID_NAME_PHONE.get(i)[3].indexOf(lastNumber) > -1){
				String currentNumber = SettingHelper.ID_NAME_PHONE.get(i)[3];
				String currentContact = "";
				if(SettingHelper.getContactFriendStatus()){
					currentContact		+= SettingHelper.getPersonStatus(currentNumber);
				}
				currentContact		+= SettingHelper.ID_NAME_PHONE.get(i)[1]
							+"("+SettingHelper.ID_NAME_PHONE.get(i)[3]+")";	
				// Leaves out a contact already kept from the checked set.
				if(isSelected.get(currentContact) == null 
						|| !isSelected.get(currentContact)){
					contactsList.add(currentContact);
				}				
			}
		}
		
		adapter = new ArrayAdapter<String>(this,   
	    	   android.R.layout.simple_list_item_multiple_choice,contactsList);  
		// 将数据加载到ListView中  
		contactListView.setAdapter(adapter);
		
		contactListView.setItemsCanFocus(false);
		contactListView.setChoiceMode(  
                ListView.CHOICE_MODE_MULTIPLE);  
		
		// The old picks sit at the front, so re-checking positions 0 to originalLength-1 restores
		// them; with two picked, rows 0 and 1 are checked and the matches follow unchecked.
		for(int i = 0; i < originalLength; i++){
			contactListView.setItemChecked(i, true);
		}
	}
}
