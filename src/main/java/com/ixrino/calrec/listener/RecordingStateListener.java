package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * This is actually a wrapper for a BroadcastReceiver, which has the sole purpose of listening to recording
 * state changes.<br>
 * The OnRecorderStateListener should be attached, using it's setter, the listener is then invoked on every
 * change of recording.<br>
 * The message delivered is key'ed by "com.ixrino.calrec.bo.EXTRA_REC_STATE"
 *
 */
public class RecordingStateListener extends BroadcastReceiver {

	private OnRecorderStateListener onRecStateListener;
	
	public interface OnRecorderStateListener {
		void onRecordingStateChanged(String state);
	}

	public void setOnRecorderStateListener(OnRecorderStateListener listener) {
		this.onRecStateListener = listener;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().isEmpty())
			return;
		// Broadcasts that arrive before a listener is attached are dropped.
		if (intent.getAction().equals("com.ixrino.calrec.bo.RECORDING_STATE_CHANGE") 
				&& onRecStateListener != null) {
			// Without the state extra the listener is not called. If the extra exists but is not a
			// String, null is passed.
			if (intent.hasExtra("com.ixrino.calrec.bo.EXTRA_REC_STATE"))
				onRecStateListener.onRecordingStateChanged(intent.getStringExtra("com.ixrino.calrec.bo.EXTRA_REC_STATE")); 
		}
	}
}
