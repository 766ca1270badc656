/*
 * Backs the recordings list. It binds each Recording to a row showing a contact thumbnail, call
 * direction, lock, note and an age-colored date, and sends taps to the player, passing through PIN
 * dialogs for locked items. items is the list in use: getCount, getItem and getView read it, and
 * sorting, text filtering, audio-only filtering and removal all rewrite it in place and then
 * notify the view. The inner filter keeps unfilteredItems as the base for empty or restarted
 * searches, so update or filterAudioRecords must refresh it after the list changes. Check mode
 * keeps a flag per position, and observers added through registerObserver hear check and count
 * changes.
 */
package com.ixrino.calrec.bo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.PlayerActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.util.PinDialog;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RecordListAdapter extends ArrayAdapter<Recording> implements View.OnCreateContextMenuListener, ListAdapter, Filterable, IListChangesNotifier {

	public static final String LOG_TAG = RecordListAdapter.class.getSimpleName();

	// Level of time in the past up to which items are highlighted as recently
	// recorded
	private static final long SEVEN_DAYS_MILIS = 7 * 24 * 60 * 60 * 1000;
	/*
	 * Holder elements for the list row
	 */
	private ImageView imageCallType;
	private ImageView imageContact;
	private TextView textName;
	private TextView textDateTime;
	private TextView textDuration;
	private TextView textIntStorage;
	
	private ImageView imageNote;
	public static final String ACTION_ITEM_CLICK = "ACTION_ITEM_CLICK";

	/*
	 * The variables to be used in the adapter
	 */
	private List<Recording> items;
	/**
	 * Scratch list that filterAudioRecords and update rebuild from items; it is created on first
	 * use.
	 */
	private List<Recording> tempItems;
	/**
	 * Copy of items taken by filterRecords on the calling thread; the filter narrows from it when
	 * the new search contains the previous one.
	 */
	private List<Recording> filteredItems;
	/**
	 * Base list for empty searches and restarted scans. The RecordingsFilter constructor creates
	 * it, and only update, filterAudioRecords and the remove methods change it.
	 */
	private List<Recording> unfilteredItems;
	private RecordingsFilter recFilter;

	private boolean showChecks = false;
	/**
	 * One flag per position, built by showChecks; rows past its size read as unchecked.
	 */
	private ArrayList<Boolean> itemsChecked;
	/**
	 * Rounded call thumbnails keyed by contact id, so rows for the same contact reuse one bitmap.
	 */
	private SparseArray<Bitmap> contactBitmaps;
	private Bitmap contactBmp;
	private Bitmap roundedBmp;

	private LayoutInflater layoutInflater;
	private Activity activity;
	private Comparator<Recording> comparatorByTime;
	private Comparator<Recording> comparatorByName;
	private AlertDialog pinDialog;

	/**
	 * Time of the last empty-search toast; 0 lets the first one show at once.
	 */
	private long lastToastShowedMilis;

	/*
	 * The set of observers for events on the list
	 */
	private Set<IListObserver> observers;

	/**
	 * Keeps the given list as the list in use. The filter is built only after items is set,
	 * because its constructor copies items into unfilteredItems.
	 */
	public RecordListAdapter(Activity activity, int textViewResourceId, List<Recording> recordings) {
		super(activity, textViewResourceId, recordings);
		this.items = recordings;
		this.activity = activity;
		contactBitmaps = new SparseArray<Bitmap>(recordings != null ? recordings.size() : 0);
		this.recFilter = new RecordingsFilter();
		lastToastShowedMilis = 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A fresh row is inflated and its views are looked up once into a ViewHolder stored as the
		// tag; recycled rows reuse it.
		if (v == null) {
			layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.list_item_recording, null);

			holder = new ViewHolder();
			holder.imageCallType = (ImageView) v.findViewById(R.id.image_calltype);
			holder.imageContact = (ImageView) v.findViewById(R.id.image_contact);
			holder.imageNote = (ImageView) v.findViewById(R.id.image_note);
			holder.textName = (TextView) v.findViewById(R.id.text_name);
			holder.textDateTime = (TextView) v.findViewById(R.id.text_datetime);
			holder.textDuration = (TextView) v.findViewById(R.id.text_duration);
			holder.textIntStorage = (TextView) v.findViewById(R.id.textSearch);
			holder.imageLock = (ImageView) v.findViewById(R.id.image_lock);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The position indexes items, the list in use, which after setList is no longer the
		// constructor's list.
		final Recording r = items.get(position);
		holder.textName.setText(r.getName());

		holder.textDateTime.setText(r.getDateAndTime(activity));
		holder.textDuration.setText(r.getDurationTextShortHours(activity));

		// Only rounded thumbnails of call recordings are cached by contact id. Other rows query
		// the thumbnail again on every bind. A recycled row shows the call type again until a
		// non-call recording hides it.
		holder.imageCallType.setVisibility(View.VISIBLE);
		if (contactBitmaps.get(r.getContactId()) != null) {
			holder.imageContact.setImageBitmap(contactBitmaps.get(r.getContactId()));
		} else {
			contactBmp = r.getContactThumbnail(activity);
			if (r.getRecType() == Recording.TYPE_CALL) {
				if (contactBmp != null) {
					roundedBmp = Utils.getRoundedCornerBitmap(contactBmp);
					holder.imageContact.setImageBitmap(roundedBmp);
					contactBitmaps.put(r.getContactId(), roundedBmp);
				} else {
					holder.imageContact.setImageResource(R.drawable.rec_item);
				}
			} else {
				holder.imageContact.setImageResource(R.drawable.audio_item);
				holder.imageCallType.setVisibility(View.GONE);
			}
		}
		// An incoming call shows the incoming icon, and any other value shows the outgoing one.
		if (r.getCallType() == Recording.CALL_TYPE_INCOMING) {
			holder.imageCallType.setImageResource(android.R.drawable.sym_call_incoming);
		} else {
			holder.imageCallType.setImageResource(android.R.drawable.sym_call_outgoing);
		}

		holder.imageLock.setVisibility(r.isLocked() ? View.VISIBLE : View.GONE);
		
		// The note icon needs both the pro check and a note; otherwise it is hidden so a recycled
		// row does not keep it.
		if (Utils.isProVersion(activity) && r.hasNote() ) {
			holder.imageNote.setVisibility(View.VISIBLE);
		} else {
			holder.imageNote.setVisibility(View.GONE);
		}

		v.findViewById(R.id.rellayout_list_item).setBackgroundResource(R.drawable.list_selector);

		// An unlocked recording opens the player. A locked one in the pro version asks for the
		// PIN, first letting the user set one when none exists; otherwise the full-version alert
		// is shown.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!r.isLocked()) {
					showPlayer(r, position);
				} else {
					if (Utils.isProVersion(activity)) {
						if(Utils.isPINSet(activity)) {
							showEnterPINDialog(r, position);
						} else {
							new PinDialog(activity, new PinDialog.OnPinResultListener() {
								
								@Override
								public void onFailure() {
									
								}
								
								@Override
								public void onCorrectAction() {
									showEnterPINDialog(r, position);
								}
								
								@Override
								public void onCancel() {
									
								}
							}).showSetPin();
						}
					} else {
						Settings.showNonFullVersionAlertWithTitle(activity, R.string.menu_record_pin_unlock);
					}
				}
			}
		});
		v.setOnCreateContextMenuListener(this);

		// Because the listener is attached before setChecked, a bind that changes the box state
		// also runs it, writing the same flag back and notifying observers.
		final CheckBox cBox = (CheckBox) v.findViewById(R.id.checkBox);
		if (showChecks) {
			cBox.setVisibility(View.VISIBLE);
			cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Rows added after showChecks get their slots when they are first checked or
					// unchecked.
					while (itemsChecked.size() <= position)
						itemsChecked.add(false);
					itemsChecked.set(position, isChecked);
					notifyChecksChanged(getCheckedItemsCount());
				}

			});

			// With no flags, or a position past the end, the box shows unchecked.
			cBox.setChecked(itemsChecked.size() > 0 ? (itemsChecked.size() > position ? itemsChecked.get(position)
					: false) : false);
		} else {
			cBox.setVisibility(View.INVISIBLE);
		}

		holder.textIntStorage.setVisibility(r.isOnExternalStorage() ? View.GONE : View.VISIBLE);

		v.setContentDescription(activity.getString(R.string.desc_item) + " " + r.getName());

		
		// The date color reflects age only in the pro version; other builds always use the older
		// color.
		if(Settings.isProVersion(activity)) {
			holder.textDateTime.setTextColor(activity.getResources().getColor(getColorIdByAge(r.getRecordingStart())));
		} else {
			holder.textDateTime.setTextColor(activity.getResources().getColor(R.color.rec_item_older));
		}
		return v;

	}
	
	/**
	 * Asks for the existing PIN and opens the player only after a correct entry; failure and
	 * cancel do nothing.
	 */
	private void showEnterPINDialog(final Recording r, final int position) {
		new PinDialog(activity, new PinDialog.OnPinResultListener() {
			
			@Override
			public void onFailure() {
				
			}
			
			@Override
			public void onCorrectAction() {
				showPlayer(r, position);
			}
			
			@Override
			public void onCancel() {
				
			}
		}).showPinConfirmation();
	}

	@Override
	public void clear() {
		items.clear();
		super.clear();
	}

	/**
	 * Sorts the list in use, which setList may have replaced, not the constructor's list.
	 */
	@Override
	public void sort(Comparator<? super Recording> comparator) {
		Collections.sort(items, comparator);
		notifyDataSetChanged();
	}

	/**
	 * A date from today uses the today color. Otherwise a start less than 7 days (604,800,000 ms)
	 * back is last week, and less than 14 days back is two weeks. For example, a recording from 3
	 * days ago gets last week, one from 10 days ago two weeks, and one from 20 days ago the older
	 * color.
	 */
	private int getColorIdByAge(long recordingStart) {
		int colorId = R.color.rec_item_older;

		if (DateUtils.isToday(recordingStart)) {
			colorId = R.color.rec_item_today;
		} else if (recordingStart + SEVEN_DAYS_MILIS > System.currentTimeMillis()) {
			colorId = R.color.rec_item_last_week;
		} else if ( 2 * SEVEN_DAYS_MILIS + recordingStart > System.currentTimeMillis()) {
			colorId = R.color.rec_item_two_weeks;
		}
		return colorId;
	}

	public void sortByTime(boolean newestFirst) {
		sort(getComparatorByTime(newestFirst));
	}

	public void sortByName(boolean fromAToZ) {
		sort(getComparatorByName(fromAToZ));
	}

	public void sortByLength(boolean shortestFirst) {
		sort(getComparatorByLength(shortestFirst));
	}

	/**
	 * Keeps only audio records, shows them newest first, and resets unfilteredItems to that set so
	 * that clearing the search later does not bring back call recordings. tempItems holds the
	 * matches because items is cleared before it is refilled.
	 */
	public void filterAudioRecords() {
		if (tempItems != null) {
			tempItems.clear();
		} else {
			tempItems = new ArrayList<Recording>(items.size());
		}
		for (Recording r : items) {
			if (r.isAudioRecord()) {
				tempItems.add(r);
			}
		}
		items.clear();
		items.addAll(tempItems);
		sortByTime(true);
		notifyDataSetChanged();

		unfilteredItems.clear();
		unfilteredItems.addAll(items);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * With newestFirst, the later start sorts first: starts 200 and 100 compare to -1, so 200
	 * comes first. Otherwise the earlier start leads. Equal starts give 0, and each call replaces
	 * comparatorByTime.
	 */
	private Comparator<Recording> getComparatorByTime(final boolean newestFirst) {
		comparatorByTime = new Comparator<Recording>() {

			@Override
			public int compare(Recording lhs, Recording rhs) {
				long timeDiff = lhs.getRecordingStart() - rhs.getRecordingStart();
				int value = -1;
				if (newestFirst) {
					if (timeDiff <= 0) {
						value = timeDiff < 0 ? 1 : 0;
					}
				} else {
					if (timeDiff >= 0) {
						value = timeDiff > 0 ? 1 : 0;
					}
				}

				return value;
			}
		};
		return comparatorByTime;
	}

	/**
	 * Compares names ignoring case; descending order swaps the operands instead of negating the
	 * result.
	 */
	private Comparator<Recording> getComparatorByName(final boolean fromAtoZ) {
		comparatorByName = new Comparator<Recording>() {

			@Override
			public int compare(Recording lhs, Recording rhs) {
				if (fromAtoZ) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				} else {
					return rhs.getName().compareToIgnoreCase(lhs.getName());
				}
			}

		};
		return comparatorByName;
	}
	
	/**
	 * Orders by duration in milliseconds. With shortestFirst, durations 5000 and 9000 give -1, so
	 * the 5000 ms one comes first; equal durations give 0.
	 */
	private Comparator<Recording> getComparatorByLength(final boolean shortestFirst) {
		comparatorByName = new Comparator<Recording>() {

			@Override
			public int compare(Recording lhs, Recording rhs) {
				if (shortestFirst) {
					if(lhs.getDurationMilis() >= rhs.getDurationMilis()) {
						return lhs.getDurationMilis() > rhs.getDurationMilis() ? 1 : 0;
					}
				} else {
					if(lhs.getDurationMilis() <= rhs.getDurationMilis()) {
						return lhs.getDurationMilis() < rhs.getDurationMilis() ? 1 : 0;
					}
				}
				
				return -1;
			}

		};
		return comparatorByName;
	}

	/**
	 * Saves the tapped position under LAST_RECLIST_POSITION, then starts PlayerActivity in play
	 * mode with the recording and its position as extras.
	 */
	public void showPlayer(Recording recording, int position) {
		Settings.setIntPref("LAST_RECLIST_POSITION", position, activity);
		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Extras.RECORDING, recording);
		intent.putExtra(Extras.RECORDING_POSITION, position);
		intent.putExtra(Extras.ACTION_TYPE, PlayerActivity.ACTION_PLAY);
		activity.startActivity(intent);

	}

	/**
	 * Turns check mode on and rebuilds one flag per current item, all set to checkAll, then
	 * reports the count: all items or 0. Rows take the new state when they are next bound.
	 */
	public void showChecks(boolean checkAll) {
		showChecks = true;
		itemsChecked = new ArrayList<Boolean>(items.size());
		for (int i = 0; i < items.size(); i++) {
			itemsChecked.add(i, checkAll);
		}
		if (checkAll) {
			notifyChecksChanged(itemsChecked.size());
		} else {
			notifyChecksChanged(0);
		}
	}

	/**
	 * Only hides the boxes on later binds; the flags in itemsChecked stay until showChecks
	 * rebuilds them.
	 */
	public void hideChecks() {
		showChecks = false;
	}

	public boolean isShowingCheckboxes() {
		return showChecks;
	}

	/**
	 * Reads each box by binding a fresh row for every position with no parent, so while checks are
	 * shown the result follows itemsChecked.
	 */
	public List<Recording> getCheckedRecordings() {
		List<Recording> checkedItems = new ArrayList<Recording>();
		for (int i = 0; i < this.getCount(); i++) {
			CheckBox cbox = (CheckBox) getView(i, null, null).findViewById(R.id.checkBox);
			if (cbox.isChecked()) {
				checkedItems.add(items.get(i));
			}
		}
		return checkedItems;
	}

	/**
	 * Counts the true flags; before showChecks has run the count is 0.
	 */
	public int getCheckedItemsCount() {
		int count = 0;
		if (itemsChecked != null) {
			for (Boolean b : itemsChecked) {
				if (b != null && b) {
					count++;
				}
			}
		}
		return count;
	}

	public List<Recording> getList() {
		return items;
	}

	/**
	 * Replaces only the list in use. It leaves the adapter's own list and unfilteredItems as they
	 * are and does not notify the view, so update is needed before searches use the new content.
	 */
	public void setList(List<Recording> items) {
		this.items = items;
	}

	/**
	 * Snapshots the list in use into tempItems and unfilteredItems, so an empty search afterwards
	 * restores exactly this content.
	 */
	public void update() {
		if (this.tempItems != null) {
			tempItems.clear();
		} else {
			tempItems = new ArrayList<Recording>(items.size());
		}
		tempItems.addAll(items);

		unfilteredItems.clear();
		unfilteredItems.addAll(items);
	}

	public Recording getRecording(int position) {
		return items.get(position);
	}

	/**
	 * Copies the current list for narrowing, then runs the filter. Filter does the matching on a
	 * worker thread and calls the listener on the UI thread with the number of matches. An empty
	 * result shows a toast at most once every 2000 ms, and every result goes to observers as the
	 * new item count.
	 */
	public void filterRecords(String searchString) {
		filteredItems = new ArrayList<Recording>(items.size());
		filteredItems.addAll(items);
		getFilter().filter(searchString, new Filter.FilterListener() {

			@Override
			public void onFilterComplete(int count) {
				if (count == 0 && System.currentTimeMillis() - lastToastShowedMilis > 2000) {
					Toast.makeText(activity, activity.getString(R.string.text_toast_search_empty), Toast.LENGTH_SHORT).show();
					lastToastShowedMilis = System.currentTimeMillis();
				}
				notifyItemCountChanged(count);
			}
		});
	}

	@Override
	public void remove(Recording object) {
		items.remove(object);
		recFilter.remove(object);
		super.remove(object);
		notifyDataSetChanged();
	}

	/**
	 * Removes from the list in use and from the filter base list, without calling the superclass.
	 */
	public void removeAll(List<Recording> list) {
		items.removeAll(list);
		recFilter.removeAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Matches the search without regard to case against the name, the caller number and, in the
	 * pro version, the note.
	 */
	private class RecordingsFilter extends Filter {

		private String lastSearch = "";
		/**
		 * Read once when the filter is built, so a later change of version status does not reach
		 * note search.
		 */
		private boolean isFullVersion = Utils.isProVersion(getContext());

		public RecordingsFilter() {
			unfilteredItems = new ArrayList<Recording>(items != null ? items.size() : 0);
			if (items != null) {
				unfilteredItems.addAll(items);
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// An empty or null search returns the base list itself, not a copy.
			if (constraint == null || constraint.length() == 0) {
				results.values = unfilteredItems;
				results.count = unfilteredItems.size();
			} else {
				List<Recording> filteredList = new ArrayList<Recording>();
				// a search that does not contain the last one must start again from all items
				boolean biggerSearch = !constraint.toString().contains(lastSearch);
				String searchString = constraint.toString().toUpperCase();
				boolean searchInNote = true;
				// A search containing the last one only narrows the items copied on the UI thread
				// when it was asked for. For example, "ab" after "a" scans what "a" left, and "a"
				// after "ab" or "b" after "a" rescans unfilteredItems.
				for (Recording rec : biggerSearch ? unfilteredItems : filteredItems) {
					boolean fits = rec.getName().toUpperCase(Locale.getDefault()).contains(searchString);
					if (!fits) {
						// Caller numbers are compared with the uppercased search as it stands,
						// which matters only when the search holds letters.
						if(!TextUtils.isEmpty(rec.getCallerNumber())) {
							fits = rec.getCallerNumber().contains(searchString);
						}
						if(!fits && searchInNote && isFullVersion && rec.hasNote()) {
							fits = rec.getNote().toUpperCase(Locale.getDefault()).contains(searchString);
						}
					}
					if (fits) {
						filteredList.add(rec);
					}
				}
				results.values = filteredList;
				results.count = filteredList.size();

			}
			// Remembering the constraint lets the next call choose between narrowing and
			// rescanning.
			lastSearch = constraint == null ? "" : constraint.toString();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread: the list in use is refilled in place with the matches, so the
			// adapter keeps the same reference.
			items.clear();
			if (results != null && results.values != null) {
				for (Recording rec : (List<Recording>) results.values) {
					items.add(rec);
				}
			}
			notifyDataSetChanged();
			// Clearing the search also restores newest-first order, whatever sort was active
			// before.
			if (constraint == null || constraint.length() == 0) {
				sortByTime(true);
			}
		}

		/**
		 * Keeps the base list in step with removals from the list in use.
		 */
		public void remove(Recording recording) {
			if (unfilteredItems != null) {
				unfilteredItems.remove(recording);
			}
		}

		public void removeAll(List<Recording> list) {
			if (unfilteredItems != null) {
				unfilteredItems.removeAll(list);
			}

		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Recording getItem(int position) {
		return items.get(position);
	}

	@Override
	public Filter getFilter() {
		return recFilter;
	}

	/**
	 * Returns the index of the first item whose start equals start exactly, or -1.
	 */
	public int getRecordingByStart(long start) {
		int idx = 0;
		for (Recording item : items) {
			if (item.getRecordingStart() == start) {
				return idx;
			}

			idx++;
		}

		return -1;
	}

	/**
	 * The latest started item of recType, or null when there is none.
	 */
	public Recording getLastRecording(int recType) {
		Recording rec = null;
		for (Recording item : items) {
			// With equal starts, the strict comparison keeps the item that comes earlier in the
			// list.
			if (item.getRecType() == recType && (rec == null || item.getRecordingStart() > rec.getRecordingStart())) {
				rec = item;
			}
		}
		return rec;
	}

	/*
	 * Static nested class for the view holder elements to minimise the calls to
	 * findViewById
	 */
	static class ViewHolder {

		View itemLayout;

		ImageView imageCallType;
		ImageView imageContact;
		ImageView imageNote;
		TextView textName;
		TextView textDateTime;
		TextView textDuration;
		TextView textIntStorage;
		ImageView imageLock;

	}

	/**
	 * The checks count change is notified to all registered observers. The
	 * observers must register themselves in order to receive notification
	 * when it changes
	 * 
	 * @param checksCount
	 *            the number of items that are currently checked
	 */
	@Override
	public void notifyChecksChanged(int checksCount) {
		// observers is created only by registerObserver, so at least one registration must come
		// before any notification.
		for (IListObserver observer : this.observers) {
			observer.onCheckedItemsChange(checksCount);
		}
	}

	@Override
	public void notifyItemCountChanged(int itemCount) {
		for (IListObserver observer : this.observers) {
			observer.onItemCountChange(itemCount);
		}
	}

	/**
	 * The method with which observers must register themselves in order to
	 * receive notification when the checks count on this list changes
	 * 
	 * @param observer
	 *            the IListObserver to be notified when checks count changes
	 * 
	 */
	@Override
	public void registerObserver(IListObserver observer) {
		// Created on the first registration; the HashSet ignores an observer added twice.
		if (this.observers == null) {
			observers = new HashSet<IListObserver>();
		}
		this.observers.add(observer);
	}

}
