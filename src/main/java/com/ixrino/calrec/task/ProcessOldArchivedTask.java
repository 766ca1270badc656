/*
 * Archives again the recordings that RecordManager reports as old archived ones, off the main
 * thread, and then sets the OLD_ARCHIVED_PROCESSED preference.
 */
package com.ixrino.calrec.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.util.RecordManager;

import java.util.List;

public class ProcessOldArchivedTask extends AsyncTask<Context,Void, Void> {

    private static final String LOG_TAG = "ProcessOldArchivedTask";

    @Override
    protected Void doInBackground(Context... params) {
        try {
            // Runs only when exactly one Context is passed; otherwise nothing happens and the flag
            // stays unset.
            if (params != null && params.length == 1) {
                RecordManager recordManager = RecordManager.getInstance(params[0]);

                List<Recording> archivedRecordings = recordManager.getOldArchivedRecords();

                recordManager.archiveRecordings(archivedRecordings, true);

                // Skipped when either RecordManager call throws ServiceException, so the flag is
                // not set after a failure.
                Settings.setBooleanPref("OLD_ARCHIVED_PROCESSED", true, params[0]);

                Log.d(LOG_TAG, "Recordings processed. Count: " + archivedRecordings.size());
            }
        } catch (ServiceException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        }

        return null;
    }
}
