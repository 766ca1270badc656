/*
 * Forwards storage-loss broadcasts to a single listener. register subscribes it to unmount,
 * removal, bad removal and eject, and each broadcast passes its action string on. The listener can
 * be set before or after registering.
 */
package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the storage that holds the recordings is unmounted or removed.
 */
public class MediaChangeListener extends BroadcastReceiver {

	public interface OnMediaChangeListener {
		void onMediaChange(String action);
	}

	private OnMediaChangeListener listener;

	public void setOnMediaChangeListener(OnMediaChangeListener listener) {
		this.listener = listener;
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of them.
		filter.addDataScheme("file");
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before a listener is set are dropped.
		if (listener != null) {
			listener.onMediaChange(intent.getAction());
		}
	}
}
