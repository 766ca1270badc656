/*
 * Binder handed to bound clients so they can reach the RecordService instance that created it
 * through getServiceInstance.
 */
package com.ixrino.calrec.service;

import android.os.Binder;

public class RecordServiceBinder extends Binder {

    private RecordService service;

    public interface NewRecordingListener {
        void onNewRecording();
    }

    public RecordServiceBinder(RecordService service) {
        this.service = service;
    }

    public RecordService getServiceInstance() {
        return this.service;
    }
}
