package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Extras;

/**
 * 
 * This is actually a wrapper for a BroadcastReceiver, which has the sole purpose of listening to requests
 * to start or stop an audio recording.
 * The OnRecorderRequestListener should be attached, using it's setter, the listener is then invoked on every
 * start or stop request.<br>
 * Use {@link #listen()} whenever you want to start listening for these messages
 *
 */
public class RecordingRequestListener extends BroadcastReceiver {

	private Context ctx;
	private OnRecorderRequestListener onRecListener;
	
	public interface OnRecorderRequestListener {
		void onStartRecRequest();
		void onStopRecRequest();
	}

	/**
	 * 
	 * @param context
	 */
	public RecordingRequestListener(Context context) {
		this.ctx = context;
	}

	public void setOnRecorderRequestListener(OnRecorderRequestListener listener) {
		this.onRecListener = listener;
	}
	
	public void listen() {
		IntentFilter stateFilter = new IntentFilter(Actions.RECORDING_REQUEST);
		// From API 33 the flag keeps broadcasts from other apps out; older versions lack this
		// overload, so there the app's own signature permission does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ctx.registerReceiver(this, stateFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(this, stateFilter, "com.ixrino.calrec.permission.RECORDING_REQUEST", null);
	}

	public void stopListening() {
		// Must follow a listen() call on the same context; Android rejects unregistering a
		// receiver that is not registered.
		ctx.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Broadcasts with an empty action are ignored.
		if (intent.getAction().isEmpty())
			return;
		if (intent.getAction().equals(Actions.RECORDING_REQUEST) && onRecListener != null) {
			// Only the presence of an extra counts, not its value. An intent carrying both extras
			// is treated as a start request.
			if (intent.hasExtra(Extras.AUDIOREC_START))
				onRecListener.onStartRecRequest();
			else if(intent.hasExtra(Extras.AUDIOREC_STOP))
				onRecListener.onStopRecRequest();
		}
	}
}
