/*
 * Lets the user keep a list of contact names and phone numbers, loaded through Utils when the
 * screen opens and saved back when it closes. Each row is a two-key map in items, and
 * FilterAdapter draws it as a two-line entry. The Add button opens the system contact picker, and
 * onActivityResult appends the chosen number. When the contact has several numbers, the user picks
 * one in a dialog first, and a number already listed is never added twice. The field selection
 * holds the highlighted row index, or -1 for none, and is read by the click handlers, the Remove
 * button and getView alike.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.Contact;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity belongs to a feature that helps the user to filter certain phone numbers.
 *
 */
public class FilterActivity extends Activity {
	
	/**
	 * Keys of every item map; the adapter binds them in this order to text1 and text2 of the
	 * two-line row layout.
	 */
	private final static String FIELD_NAME = "name";
	private final static String FIELD_NUMBER = "number";
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final static int ACTION_PICK_CONTACT = 123123;
	
	private static final String LOG_TAG = FilterActivity.class.getName();
	
	private ListView filterList;
	private Button buttonAdd;
	private Button buttonRemove;
	private Button buttonDone;
	private ArrayList<Map<String,String>> items;
	private SimpleAdapter adapter;
    /**
     * Index into items of the highlighted row, or -1 when no row is highlighted; Remove acts only
     * on this index.
     */
    private int selection = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record_filter);
		setUIContent();
		// Must follow setUIContent, which creates items and the adapter that loadItems fills.
		loadItems();
	}
	
	@Override
    protected void onResume() {
		// Starts every resume with no highlighted row, including the return from the contact
		// picker.
		selection = -1;
		super.onResume();	
	}
	
	@Override
    protected void onPause() {
		super.onPause();
	}

	/**
	 * Fills UI elements and sets listeners for them.
	 */
	private void setUIContent() {
		filterList = (ListView)findViewById(R.id.filterListView);
		buttonAdd = (Button)findViewById(R.id.buttonAdd);
		buttonRemove = (Button)findViewById(R.id.buttonRemove);
		buttonDone = (Button)findViewById(R.id.buttonDone);
		final Activity activity = this;
		
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selection > -1) deselect(filterList.getChildAt(selection));
				// The picker opens only when Settings.isProVersion reports true or the list is
				// below the integer resource; e.g. with a limit of 3 and three rows already
				// listed, the alert is shown instead.
				if(Settings.isProVersion(getBaseContext()) || items.size()<getResources().getInteger(R.integer.max_filter_items_in_free_version) ) {
					addContact();
				}else{
					Settings.showNonFullVersionAlert(activity, R.string.text_filter_max_items);
				}
			}
		});

		buttonRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a selection the button does nothing; after removal the index is cleared
				// so it cannot point at a shifted or missing row.
				if (selection > -1) {
					deselect(filterList.getChildAt(selection));
					items.remove(selection);
					adapter.notifyDataSetChanged();
					selection = -1;
				}
			}
		});
		
		buttonDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAndLeave();
			}
		});
		
		// The adapter is given this same list, so any change to items followed by
		// notifyDataSetChanged shows up in the view.
		items = new ArrayList<Map<String,String>>();
		adapter = new FilterAdapter(this, items,
				android.R.layout.simple_list_item_2,
                new String[] {FIELD_NAME, FIELD_NUMBER},
                new int[] {android.R.id.text1, android.R.id.text2});
		
		filterList.setAdapter(adapter);
		filterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		filterList.setClickable(true);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Tapping the highlighted row again only clears it; tapping another row moves the
				// highlight. E.g. with selection 2, tapping row 2 sets -1, and tapping row 4
				// highlights it and sets 4.
				if (selection > -1) deselect(filterList.getChildAt(selection));
				if (selection != position){
					select(view);
					selection = position;
				}else{
					selection = -1;
				}
			}
		});
	}
	
	/**
	 * Saves the filter list.
	 */
	protected void saveItems(){
		// Rebuilds the saved list from items in display order, so rows removed on screen are
		// dropped from storage as well.
		SavedContacts sc = new SavedContacts();
		for (Map<String,String> item : items){
			sc.addContact(new Contact(item.get(FIELD_NAME),item.get(FIELD_NUMBER)));
		}
		Utils.saveFilteredNumbers(sc, this);
		// Stores the list size for statistics, writing 0 when SavedContacts reports no contacts.
		Settings.setIntPref("STATS_FILTER_SIZE", sc.hasContacts()?sc.getContacts().size():0, getBaseContext());
	}
    
	/**
	 * Loads the saved filter list.
	 */
    protected void loadItems(){
		// Appends every saved contact in stored order; when none are stored, items stays empty.
		SavedContacts sc = Utils.loadFilteredNumbers(this);
		if (sc.hasContacts()){
			for (Contact c : sc.getContacts()){
				items.add(createItem(c.getName(), c.getNumber()));
			}
		}
	}
    
    /**
     * A method for resetting the selected list item
     * @param view the previously selected list item
     */
	protected void deselect(View view) {
		// A null view, as when no child exists at that index, is skipped; otherwise the row is
		// reset to a transparent background with white text.
		if (view != null) {
			view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			((TextView)view.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(android.R.color.white));
			((TextView)view.findViewById(android.R.id.text2)).setTextColor(getResources().getColor(android.R.color.white));
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A method for highlighting the selected list item
	 * @param view the list item that should be highlighted
	 */
	protected void select(View view) {
		if (view != null) {
			// Changes only the background; the text colours are left as getView set them.
			view.setBackgroundColor(getResources().getColor(R.color.filter_item_highlight));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A method for creating a HashMap Object that is used as an item in the filter list
	 * @param name
	 * @param number
	 * @return HashMap
	 */
    private HashMap<String,String> createItem(String name, String number) {  
		HashMap<String,String> item = new HashMap<String,String>();  
		item.put(FIELD_NAME, name);  
		item.put(FIELD_NUMBER, number);  
		return item;  
	}
	
    /**
     * Launches the selection of contacts on the user's device.
     */
	private void addContact() {
		// ACTION_PICK on the contacts URI lets the user choose one contact, whose URI comes back
		// in data.getData().
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, ACTION_PICK_CONTACT);
	}

	@Override
	public void onBackPressed() {
		// Back saves the list and finishes instead of calling the default handler.
		saveAndLeave();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void saveAndLeave() {
		// Saving comes first so that finish never discards changes.
		saveItems();
		finish();
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);
	    // Only the picker's request code is handled, and a cancelled pick adds nothing.
	    switch (reqCode) {
	        case (ACTION_PICK_CONTACT) :
	            if (resultCode == Activity.RESULT_OK) {
	                Uri contactData = data.getData();
	                // The first row of the picked contact supplies its _ID, used for the phone
	                // lookup, and the display name stored with the number.
	                Cursor c =  managedQuery(contactData, null, null, null, null);
	                if (c.moveToFirst()) {
                    	final String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    	final String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	                	String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	                	// HAS_PHONE_NUMBER is read as a string and compared with "1"; any other
	                	// value shows the no-number alert.
	                	if (hasNumber.equalsIgnoreCase("1")) {
		                	// Fetches every phone row for this contact by matching CONTACT_ID
		                	// against the picked _ID.
		                	Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					                             ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null );
			                // With several rows the dialog takes the cursor and closes it when
			                // dismissed; otherwise the first row is read and closed here.
			                if (phones.getCount() > 1) {
			                	showNumberSelectionDialog(phones, name);
			                } else {
			                	phones.moveToFirst();
			                	String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			                	phones.close();
			                	// The same duplicate check as in the dialog.
			                	if (!isNumberInList(cNumber)) {
			                		items.add(createItem(name, cNumber));
			                		adapter.notifyDataSetChanged();
			                	} else {
			                		Toast.makeText(getBaseContext(), getString(R.string.text_toast_number_already_added), Toast.LENGTH_SHORT).show();
			                	}
			                }
	                	} else {
	                		// Shown for a contact that has no phone number.
	                		Utils.showSimpleAlertDialog(this, getString(R.string.text_filter_contact_has_no_number), getString(R.string.button_ok));
	                	}
	                }		                
	            }
	            break;
	    }
	}
	
	/**
	 * Shows an alert dialog for choosing the contact number if there is more than 1 number in the contacts list.
	 * @param phones - cursor that contains all contact numbers
	 * @param name - contact name
	 */
	private void showNumberSelectionDialog(final Cursor phones, final String name){
		// The dialog lists the cursor's NUMBER column with no row preselected (-1).
		AlertDialog.Builder builder = Utils.getDialogBuilder(this);
		builder.setSingleChoiceItems(phones, -1, ContactsContract.CommonDataKinds.Phone.NUMBER, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped entry's row position in the cursor.
				phones.moveToPosition(which);
				String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// A new number is added and the dialog closes; a duplicate shows a toast and
				// leaves the dialog open for another choice.
				if (!isNumberInList(cNumber)){
					items.add(createItem(name, cNumber));
	    			adapter.notifyDataSetChanged();
					dialog.cancel();
				}else{
					Toast.makeText(getBaseContext(),getString(R.string.text_toast_number_already_added), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setTitle(name);
		
		// The dialog lists the cursor, so it is closed only when the dialog goes.
		builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				phones.close();
			}
		});
	}
	
	/**
	 * Method that checks the list for duplicates.
	 * @param number the number you want to check for duplicates
	 * @return True - there is a duplicate, False - otherwise
	 */
	protected boolean isNumberInList(String number){
		// Scans every row with exact string equality, so the same number written in two formats
		// counts as two numbers.
		boolean found = false;
		for (Map<String, String> item : items){
			if (number.equals(item.get(FIELD_NUMBER))){
				found = true;
				break;
			}
		}
		return found;
	}
    
	/**
	 * Adapter that adds highlighting capabilities to the list.
	 */
	private class FilterAdapter extends SimpleAdapter {

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds name and number. Because row views are recycled, colours and
			// background are reset here before the highlight is applied to the row at selection.
			View view = super.getView(position, convertView, parent);

			((TextView)view.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(android.R.color.white));
			((TextView)view.findViewById(android.R.id.text2)).setTextColor(getResources().getColor(android.R.color.white));
			
			view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			// The highlight is set directly: select() would notify the adapter again from here.
			if (selection == position)
				view.setBackgroundColor(getResources().getColor(R.color.filter_item_highlight));
			return view;
		}
	}
}
