/*
 * Collects usage counters stored as int preferences into fields for the stats form. getFormData
 * reads each fixed counter, then one counter per value of the recordSourceValues array. It then
 * adds the CPU core count and the version code. Counters that were never written are sent as 0.
 * setContext must be called before either getter.
 */
package com.ixrino.net.forms;

import android.content.Context;

import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The usage counters that the app gathers, sent once after the harvest period.
 */
public class UsageData implements IFormData {

	private static final String[] COUNTERS = { "STATS_CALIBRATED_AMPLITUDE", "STATS_CALIBRATIONS_SUCCESS_CT",
			"STATS_FILTER_SIZE", "STATS_REC_BTN_CLICKS", "STATS_SHAKES_TO_RECORD_CT", "STATS_IN_CALLS",
			"STATS_OUT_CALLS", "STATS_AUDIONOTES", "STATS_UPLINK_DOWNLINK_OK", "APP_START_COUNT" };

	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public String getFormUrl() {
		return context.getString(R.string.url_stats_form);
	}

	@Override
	public List<FormField> getFormData() {
		List<FormField> fields = new ArrayList<FormField>();
		for (String key : COUNTERS) {
			fields.add(new FormField(key, String.valueOf(Settings.getIntPref(key, 0, context))));
		}
		// Recorder counts each audio source that worked under its own key.
		for (String source : context.getResources().getStringArray(R.array.recordSourceValues)) {
			// For example, a source value of 1 gives the key STATS_AUDIOSOURCE1.
			String key = "STATS_AUDIOSOURCE" + source;
			fields.add(new FormField(key, String.valueOf(Settings.getIntPref(key, 0, context))));
		}
		fields.add(new FormField("NUM_CPU_CORES", String.valueOf(Utils.getNumCores(context))));
		fields.add(new FormField("VERSION", Utils.getVersionCode(context)));
		return fields;
	}
}
