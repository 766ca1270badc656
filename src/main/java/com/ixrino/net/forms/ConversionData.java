/*
 * Builds the stats form about buying: the time of the first buy click, the purchase time, the
 * install time and the version code. Values are read when getFormData is called, and a time that
 * was never stored is sent as 0. setContext must come first, since both getters read the context.
 */
package com.ixrino.net.forms;

import android.content.Context;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * When the user first asked to buy and when the purchase came, against the install time.
 */
public class ConversionData implements IFormData {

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
		fields.add(new FormField(C.StatKey.FIRST_BUY_CLICK, String.valueOf(Settings.getLongPref(C.StatKey.FIRST_BUY_CLICK, 0L, context))));
		fields.add(new FormField(C.StatKey.PURCHASE_TIME, String.valueOf(Settings.getLongPref(C.StatKey.PURCHASE_TIME, 0L, context))));
		fields.add(new FormField(C.PrefKey.INSTALL_TIME_MILIS, String.valueOf(Utils.getFirstInstallTime(context))));
		fields.add(new FormField("VERSION", Utils.getVersionCode(context)));
		return fields;
	}
}
