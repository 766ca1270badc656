/*
 * Stores the number of each new outgoing call from the system broadcast in a static field;
 * getOutNumber hands it out once and clears it, so reads before the next call get null.
 */
package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixrino.calrec.C;

public class OutgoingCallListener extends BroadcastReceiver {

	public final static String LOG_TAG = "OutgoingCallListener";
	public final static String ACTION_OUTGOING_CALL = "com.ixrino.calrec.listener.OutgoingCallListener.ACTION_OUTGOING_CALL";
	public static String outNumber;
	public static String tempNumber;
	
	public void onReceive(Context context, Intent intent) {
		debugLog("onReceive, action:"+intent.getAction());
		if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			 // A newer call overwrites any number not yet read through getOutNumber.
			 outNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		} 
	}
	
	/**
	 * @return the outNumber, set to null upon calling.
	 */
	public static String getOutNumber() {
		// Copied before clearing so this call still returns the value.
		tempNumber = outNumber;
		outNumber = null;
		return tempNumber;
	}
	
	void debugLog(String logMsg) {
		if(C.debugMode)
			Log.d(LOG_TAG, logMsg);
	}

}
