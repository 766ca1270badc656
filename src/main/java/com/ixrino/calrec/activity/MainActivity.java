package com.ixrino.calrec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.IListObserver;
import com.ixrino.calrec.bo.RecordListAdapter;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the call recordings, newest first.
 */
public class MainActivity extends Activity implements IListObserver {

	private ListView listRecordings;
	private TextView textCount;
	private TextView textEmpty;
	private RecordListAdapter adapter;
	private RecordManager recordManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, RecordService.class));
		// The intro runs once; with EXTRA_FIRST_RUN it opens this screen again when it ends.
		if (!Settings.getBooleanPref("SETUP_FINISHED", false, this)) {
			Intent setup = new Intent(this, SetupActivity.class);
			setup.putExtra(SetupActivity.EXTRA_FIRST_RUN, true);
			startActivity(setup);
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		listRecordings = (ListView) findViewById(R.id.listRecordings);
		textCount = (TextView) findViewById(R.id.textCount);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		recordManager = RecordManager.getInstance(this);
		loadRecordings();
	}

	private void loadRecordings() {
		List<Recording> recordings = new ArrayList<Recording>();
		try {
			recordings.addAll(recordManager.getAllAvailableRecords());
		} catch (ServiceException e) {
			Utils.showErrorNotification(this, e.getUserMessage());
		}
		adapter = new RecordListAdapter(this, R.layout.list_item_recording, recordings);
		// The adapter notifies its observers from the first sort on.
		adapter.registerObserver(this);
		adapter.sortByTime(true);
		listRecordings.setAdapter(adapter);
		onItemCountChange(adapter.getCount());
	}

	@Override
	public void onItemCountChange(int size) {
		textCount.setText(getString(R.string.text_recordings_count, size,
				Utils.humanReadableByteCount(recordManager.getAllRecordingsSize())));
		textEmpty.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedItemsChange(int size) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_pro).setVisible(!Utils.isProVersion(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
