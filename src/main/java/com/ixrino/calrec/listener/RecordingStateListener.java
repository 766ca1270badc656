package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;

/**
 * 
 * This is actually a wrapper for a BroadcastReceiver, which has the sole purpose of listening to recording
 * state changes.<br>
 * The OnRecorderStateListener should be attached, using it's setter, the listener is then invoked on every
 * change of recording.<br>
 * The message delivered is key'ed by {@link Extras#RECORDING_STATE}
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
		if (intent.getAction().equals(Actions.RECORDING_STATE_CHANGE) 
				&& onRecStateListener != null) {
			// Without the state extra the listener is not called. If the extra exists but is not a
			// String, null is passed.
			if (intent.hasExtra(Extras.RECORDING_STATE))
				onRecStateListener.onRecordingStateChanged(intent.getStringExtra(Extras.RECORDING_STATE)); 
		}
	}
}
