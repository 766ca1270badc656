/*
 * Moves a chosen list of recordings into or out of the archive off the main thread through
 * RecordManager. It then reports the count to an optional listener and clears the cached call
 * lists when anything moved.
 */
package com.ixrino.calrec.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.ixrino.calrec.C;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.util.Cache;
import com.ixrino.calrec.util.RecordManager;

import java.util.List;

public class ArchiveTask extends AsyncTask<ArchiveParam, Void, Integer> {

    public interface OnArchiveFinishedListener {
        void onArchiveFinished(int result, List<Recording> recordings, boolean archive);
    }

    private ArchiveParam param;
    private OnArchiveFinishedListener listener;

    public void setListener(OnArchiveFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(ArchiveParam... params) {
        // Kept in a field because onPostExecute needs the same list, flag and context; only the
        // first parameter is used.
        param = params[0];

        RecordManager recManager = RecordManager.getInstance(param.context);

        // Stays 0 when no RecordManager is available or when archiving throws ServiceException,
        // which also skips the cache reset below.
        int result = 0;

        if (recManager == null) {
            return result;
        }

        try {
            result = recManager.archiveRecordings(param.archiveList, param.archive);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onArchiveFinished(result, param.archiveList, param.archive);
        }

        if (C.debugMode) {
            // The toast reads "to" when archive is true and "from" when it is false.
            Toast.makeText(param.context, "DBG:" + result + " records moved " + (param.archive ? "to" : "from") + " archive!", Toast.LENGTH_LONG).show();
        }
        // Both flag values are cleared for both the actual and the archived state, since moved
        // records leave one list and enter the other.
        if (result > 0) {
            // drop the cached record lists so they get reloaded
            Cache.invalidateList(true, Recording.TYPE_CALL, Recording.STATE_ACTUAL);
            Cache.invalidateList(false, Recording.TYPE_CALL, Recording.STATE_ACTUAL);
            Cache.invalidateList(true, Recording.TYPE_CALL, Recording.STATE_ARCHIVED);
            Cache.invalidateList(false, Recording.TYPE_CALL, Recording.STATE_ARCHIVED);
        }
    }
}
