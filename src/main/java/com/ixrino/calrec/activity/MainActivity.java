/*
 * Shows the recordings of one of three views (calls, archive or audio notes) and acts on them.
 * onCreate starts the recording service and sends a first-time user to setup instead of this
 * screen. Otherwise it registers a receiver for recording broadcasts and fills the list.
 * loadRecordings replaces the whole adapter whenever the view, the pro state or the stored records
 * change, so every action reads the current adapter field. Select mode feeds delete, archive or
 * restore, and export, and each of these ends by removing rows or reloading. onResume refreshes
 * the pro flag and may ask for the PIN, measured from the time onPause stamps.
 */
package com.ixrino.calrec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.bo.IListObserver;
import com.ixrino.calrec.bo.RecordListAdapter;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.listener.IntentReceiver;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.task.ArchiveParam;
import com.ixrino.calrec.task.ArchiveTask;
import com.ixrino.calrec.task.ExportParam;
import com.ixrino.calrec.task.ExportTask;
import com.ixrino.calrec.util.PinDialog;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the call recordings newest first, with search, sorting, select mode, the archive
 * and the audio notes views.
 */
public class MainActivity extends Activity implements IListObserver, IntentReceiver.OnIntentReceiver,
		ArchiveTask.OnArchiveFinishedListener, ExportTask.OnExportFinishedListener {

	/**
	 * Passed to Utils.goToMarket when a BUY_PRO intent arrives.
	 */
	private static final String UNLOCKER_PACKAGE = "com.ixrino.calrec.pro";
	/**
	 * Leaving the app for longer than this locks it again.
	 */
	private static final long PIN_LOCK_DELAY_MILIS = 3000;

	/**
	 * The value of view chooses which RecordManager list loadRecordings reads; onBackPressed
	 * returns to VIEW_CALLS from the other two.
	 */
	private static final int VIEW_CALLS = 0;
	private static final int VIEW_ARCHIVE = 1;
	private static final int VIEW_NOTES = 2;

	private ListView listRecordings;
	private TextView textCount;
	private TextView textEmpty;
	private TextView textChecked;
	private EditText editSearch;
	private View layoutChecks;
	/**
	 * Replaced on every loadRecordings, so code must read this field each time rather than keep an
	 * older instance.
	 */
	private RecordListAdapter adapter;
	private RecordManager recordManager;
	private IntentReceiver recordingsReceiver;
	/**
	 * Set when the export starts and hidden in onExportFinished.
	 */
	private AlertDialog exportProgress;
	private int view = VIEW_CALLS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started before the setup check, so the service is running even on the first run, when
		// this activity finishes at once.
		startService(new Intent(this, RecordService.class));
		// The intro runs once; with EXTRA_FIRST_RUN it opens this screen again when it ends.
		if (!Settings.getBooleanPref("SETUP_FINISHED", false, this)) {
			Intent setup = new Intent(this, SetupActivity.class);
			setup.putExtra(SetupActivity.EXTRA_FIRST_RUN, true);
			startActivity(setup);
			// The return comes before setContentView, so no view field or receiver is set on this
			// path; onDestroy's null check covers it.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		listRecordings = (ListView) findViewById(R.id.listRecordings);
		textCount = (TextView) findViewById(R.id.textCount);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		textChecked = (TextView) findViewById(R.id.textChecked);
		layoutChecks = findViewById(R.id.layoutChecks);
		editSearch = (EditText) findViewById(R.id.editSearch);
		recordManager = RecordManager.getInstance(this);
		setUIActions();
		// Counted only on a fresh start, not when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			Utils.addAppStart(this);
		}

		// Registered here and unregistered in onDestroy, so broadcasts keep updating the list
		// while the activity is paused.
		recordingsReceiver = new IntentReceiver(this);
		IntentFilter filter = new IntentFilter(Actions.NEW_RECORDING_CREATED);
		filter.addAction(Actions.RECORDING_UPDATED);
		filter.addAction(Actions.RECORDING_RENAMED);
		registerReceiver(recordingsReceiver, filter);

		loadRecordings();
		// Runs after loadRecordings because the widget path needs the adapter.
		handleIntent(getIntent());
	}

	private void setUIActions() {
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters whatever adapter is current; loadRecordings clears the text after
				// setting the new adapter, so the new list starts unfiltered.
				adapter.filterRecords(s.toString());
			}
		});
		findViewById(R.id.buttonCheckAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes checkAll true, while the menu's select item passes false.
				showChecks(true);
			}
		});
		findViewById(R.id.buttonChecksDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideChecks();
			}
		});
		findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		findViewById(R.id.buttonArchive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				archiveChecked();
			}
		});
		findViewById(R.id.buttonExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askExport();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for later reads.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Actions.BUY_PRO.equals(action)) {
			// Only the first buy click's time is stored; later clicks leave it unchanged.
			if (Settings.getLongPref("FIRST_BUY_CLICK", 0L, this) == 0) {
				Settings.setLongPref("FIRST_BUY_CLICK", System.currentTimeMillis(), this);
			}
			Utils.goToMarket(UNLOCKER_PACKAGE, this);
		} else if (Actions.NEW_WIDGET_AUDIO_RECORD.equals(action)) {
			showView(VIEW_NOTES);
			Recording note = (Recording) intent.getSerializableExtra(Extras.RECORDING);
			if (note != null) {
				// The row of the note is found by its start time in the freshly loaded notes list.
				adapter.showPlayer(note, adapter.getRecordingByStart(note.getRecordingStart()));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pro comes only from the unlocker app
		boolean pro = Utils.isUnlockerInstalled(this);
		// the list's search reads the pro state once, so a change builds it again
		boolean proChanged = pro != Settings.isProVersion(this);
		Settings.setBooleanPref("IS_PRO", pro, this);
		// PURCHASE_TIME is set the first time pro is seen and never overwritten here.
		if (pro && Settings.getLongPref("PURCHASE_TIME", 0L, this) == 0) {
			Settings.setLongPref("PURCHASE_TIME", System.currentTimeMillis(), this);
		}
		// Reloads only on a pro change or when Utils reports a recent deletion, so an ordinary
		// resume keeps the search text and sort.
		if (proChanged || Utils.wasRecordingRecentlyDeleted(this)) {
			loadRecordings();
		}
		// Asks for the PIN only for pro users who turned the lock on and set a PIN, and only after
		// more than PIN_LOCK_DELAY_MILIS since the last pause. For example, a pause at t followed
		// by a resume at t+2000 skips the dialog, while a resume at t+3001 shows it.
		if (pro && Settings.getBooleanPref("APP_PIN_LOCKED", false, this) && Utils.isPINSet(this)
				&& Settings.getLongPref("LAST_APP_RESUMED_MILIS", 0L, this) + PIN_LOCK_DELAY_MILIS < System.currentTimeMillis()) {
			new PinDialog(this, new PinDialog.OnPinResultListener() {
				@Override
				public void onCorrectAction() {
					// A correct PIN restamps the time, so quick later resumes don't ask again.
					Utils.setLastResumedNow(MainActivity.this);
				}

				@Override
				public void onFailure() {
				}

				@Override
				public void onCancel() {
					// Cancelling closes the screen, so the list stays hidden without the PIN.
					finish();
				}
			}).setDontDismissOnFailure().showPinConfirmation();
		} else {
			// The tip appears only when no PIN dialog is shown.
			Utils.showTip(this);
		}
	}

	@Override
	protected void onPause() {
		// The time that onResume's lock check measures from.
		Utils.setLastResumedNow(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate ended early for setup.
		if (recordingsReceiver != null) {
			unregisterReceiver(recordingsReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves select mode, then returns to the calls view, and only then leaves the
		// screen; adapter is null if onCreate went to setup.
		if (adapter != null && adapter.isShowingCheckboxes()) {
			hideChecks();
		} else if (view != VIEW_CALLS) {
			showView(VIEW_CALLS);
		} else {
			super.onBackPressed();
		}
	}

	private void showView(int newView) {
		view = newView;
		// Select mode is dropped on the old adapter before the list is rebuilt, so checks never
		// carry over to another view.
		hideChecks();
		setTitle(view == VIEW_ARCHIVE ? R.string.menu_archive : view == VIEW_NOTES ? R.string.menu_notes : R.string.app_name);
		((TextView) findViewById(R.id.buttonArchive)).setText(view == VIEW_ARCHIVE ? R.string.button_restore : R.string.menu_archive);
		loadRecordings();
	}

	private void loadRecordings() {
		List<Recording> recordings = new ArrayList<Recording>();
		// On a ServiceException the user gets a notification and the view shows an empty list.
		try {
			if (view == VIEW_ARCHIVE) {
				recordings.addAll(recordManager.getAllAvailableArchivedRecords());
			} else if (view == VIEW_NOTES) {
				recordings.addAll(recordManager.getAllAvailableManualRecords());
			} else {
				recordings.addAll(recordManager.getAllAvailableRecords());
			}
		} catch (ServiceException e) {
			Utils.showErrorNotification(this, e.getUserMessage());
		}
		// A new adapter each time, so the filter, sort and checks of the old one are lost.
		adapter = new RecordListAdapter(this, R.layout.list_item_recording, recordings);
		// The adapter notifies its observers from the first sort on.
		adapter.registerObserver(this);
		adapter.sortByTime(true);
		listRecordings.setAdapter(adapter);
		editSearch.setText("");
		// Called directly so the count and empty text match the new list whether or not an
		// observer call came.
		onItemCountChange(adapter.getCount());
	}

	@Override
	public void onItemCountChange(int size) {
		// size is the number of rows the adapter holds; the byte total is asked of RecordManager
		// on every call.
		textCount.setText(getString(R.string.text_recordings_count, size,
				Utils.humanReadableByteCount(recordManager.getAllRecordingsSize())));
		textEmpty.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedItemsChange(int size) {
		textChecked.setText(getString(R.string.text_checked_count, size));
	}

	private void showChecks(boolean checkAll) {
		adapter.showChecks(checkAll);
		// Redraws the rows so their checkboxes appear or disappear.
		adapter.notifyDataSetChanged();
		layoutChecks.setVisibility(View.VISIBLE);
	}

	private void hideChecks() {
		adapter.hideChecks();
		adapter.notifyDataSetChanged();
		layoutChecks.setVisibility(View.GONE);
	}

	/**
	 * Drops only the given rows instead of reloading, which keeps the current search text and
	 * sort.
	 */
	private void afterRemoval(List<Recording> removed) {
		adapter.removeAll(removed);
		hideChecks();
		onItemCountChange(adapter.getCount());
	}

	private void confirmDelete() {
		final List<Recording> checked = adapter.getCheckedRecordings();
		// Nothing checked means no dialog.
		if (checked.isEmpty()) {
			return;
		}
		Utils.showSimpleAlertDialog(this, getString(R.string.dialog_delete_recordings, checked.size()), getString(R.string.button_postive),
				null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// On failure the list is reloaded from RecordManager rather than
							// assumed to be unchanged.
							recordManager.deleteRecordings(checked);
							afterRemoval(checked);
						} catch (ServiceException e) {
							Utils.showErrorNotification(MainActivity.this, e.getUserMessage());
							hideChecks();
							loadRecordings();
						}
					}
				}, getString(R.string.button_cancel));
	}

	private void archiveChecked() {
		// Free users get the pro alert instead, before any checked rows are read.
		if (!Utils.isProVersion(this)) {
			Settings.showNonFullVersionAlertWithTitle(this, R.string.pro_archive);
			return;
		}
		ArchiveParam param = new ArchiveParam();
		param.context = this;
		param.archiveList = adapter.getCheckedRecordings();
		// the archive view restores what is checked
		param.archive = view != VIEW_ARCHIVE;
		ArchiveTask task = new ArchiveTask();
		task.setListener(this);
		task.execute(param);
	}

	@Override
	public void onArchiveFinished(int result, List<Recording> recordings, boolean archive) {
		// A non-zero result removes the rows the task handled; zero rebuilds the list from
		// storage.
		if (result != 0) {
			afterRemoval(recordings);
		} else {
			hideChecks();
			loadRecordings();
		}
	}

	private void askExport() {
		if (!Utils.isProVersion(this)) {
			Settings.showNonFullVersionAlertWithTitle(this, R.string.pro_export);
			return;
		}
		final List<Recording> checked = adapter.getCheckedRecordings();
		if (checked.isEmpty()) {
			return;
		}
		final View form = getLayoutInflater().inflate(R.layout.dialog_export, null);
		Utils.showSimpleAlertDialog(this, null, getString(R.string.pro_export), getString(R.string.pro_export),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText) form.findViewById(R.id.editExportName)).getText().toString();
						String password = ((EditText) form.findViewById(R.id.editExportPassword)).getText().toString();
						// the zip's name goes to File.createTempFile, which wants three characters
						if (!TextUtils.isEmpty(name) && name.length() < 3) {
							Toast.makeText(MainActivity.this, R.string.text_toast_export_name_short, Toast.LENGTH_SHORT).show();
							return;
						}
						// The progress dialog stays until onExportFinished; this activity is
						// passed to the task twice, as its context and as its listener.
						exportProgress = Utils.showProgressBarDialog(getString(R.string.pro_export), MainActivity.this);
						new ExportTask().execute(new ExportParam(checked, password, name, MainActivity.this, MainActivity.this));
					}
				}, getString(R.string.button_cancel), form);
	}

	@Override
	public void onExportFinished(File zipFile) {
		Utils.hideProgressBarDialog(exportProgress);
		hideChecks();
		// Success is judged by the file existing, so both a null result and a missing file end in
		// the error notification.
		if (zipFile != null && zipFile.exists()) {
			Utils.showSimpleAlertDialog(this, getString(R.string.text_export_done, zipFile.getAbsolutePath()), getString(R.string.button_ok));
		} else {
			Utils.showErrorNotification(this, getString(R.string.text_export_failed));
		}
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		String action = intent.getAction();
		Recording recording = (Recording) intent.getSerializableExtra(Extras.RECORDING);
		// -1 when the sender gave no position.
		int position = intent.getIntExtra(Extras.RECORDING_POSITION, -1);
		if (Actions.RECORDING_RENAMED.equals(action)) {
			if (position < 0) {
				// A rename without a position finds its row by the recording's start time, with 0
				// when that extra is absent.
				position = adapter.getRecordingByStart(intent.getLongExtra(Extras.RECORDING_STARTMILIS, 0L));
			}
			// Out-of-range positions are ignored and leave the list untouched.
			if (position >= 0 && position < adapter.getCount()) {
				adapter.getRecording(position).setName(intent.getStringExtra(Extras.RECORDING_NEWNAME));
				adapter.notifyDataSetChanged();
			}
		} else if (Actions.RECORDING_UPDATED.equals(action) && recording != null
				&& position >= 0 && position < adapter.getCount()) {
			adapter.getList().set(position, recording);
			adapter.notifyDataSetChanged();
		} else {
			// a new recording, or an update of no known row such as auto-archiving
			loadRecordings();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The buy item shows only for free users, judged when the menu is built.
		menu.findItem(R.id.menu_pro).setVisible(!Utils.isProVersion(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sort_time:
			adapter.sortByTime(true);
			return true;
		case R.id.menu_sort_name:
			adapter.sortByName(true);
			return true;
		case R.id.menu_sort_length:
			adapter.sortByLength(false);
			return true;
		case R.id.menu_select:
			showChecks(false);
			return true;
		case R.id.menu_calls:
			showView(VIEW_CALLS);
			return true;
		case R.id.menu_archive:
			showView(VIEW_ARCHIVE);
			return true;
		case R.id.menu_notes:
			showView(VIEW_NOTES);
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_pro:
			Utils.purchasePro(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
