package com.ixrino.calrec.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
    /*
     * Using this interface as a simple callback method, so that we receive the intent to our Activity,
     * which invoked us.
     */
    public interface OnIntentReceiver{
        public void onReceiveIntent(Intent intent);
    }
    private OnIntentReceiver receiver;

    /**
     * Every received broadcast is passed on unfiltered, so receiver must not be null.
     */
    public IntentReceiver(OnIntentReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiver.onReceiveIntent(intent);
    }
}
