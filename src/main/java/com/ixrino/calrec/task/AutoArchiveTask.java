/*
 * Archives call recordings older than a configured number of days, off the main thread.
 * isArchivingNeeded decides from AUTO_ARCHIVE_DAYS and LAST_ARCHIVING whether a run is due.
 * doInBackground fetches the records before the cutoff, archives them and stamps LAST_ARCHIVING.
 * onPostExecute reports the count, and when anything moved it clears the cached call lists and
 * broadcasts RECORDING_UPDATED.
 */
package com.ixrino.calrec.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixrino.calrec.C;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.util.Cache;
import com.ixrino.calrec.util.RecordManager;

import java.util.List;

public class AutoArchiveTask extends AsyncTask<Context, Void, Integer> {

    public interface OnAutoArchiveFinishedListener {
        void onArchiveFinished(int result);
    }

    /**
     * 86,400,000 ms; the int product fits before it is widened to long.
     */
    private static final long DAY_MILIS = 1000*60*60*24;

    private OnAutoArchiveFinishedListener listener;

    private Context context;

    public void setListener(OnAutoArchiveFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Context... params) {
        context = params[0];

        RecordManager recManager = RecordManager.getInstance(context);

        int result = 0;

        if (recManager == null) {
            return result;
        }

        // The preference holds a decimal string; Integer.valueOf throws NumberFormatException for
        // anything else.
        String archive_days = Settings.getStringPref("AUTO_ARCHIVE_DAYS", "0", context);

        // Example: "30" gives a cutoff 30 × 86,400,000 = 2,592,000,000 ms before now; the default
        // "0" puts the cutoff at the current time.
        long compareTimestamp = System.currentTimeMillis() - DAY_MILIS * Integer.valueOf(archive_days);

        try {
            List<Recording> autoArchiveList = recManager.getCallRecordsBefore(compareTimestamp);
            recManager.archiveRecordings(autoArchiveList, true);
            // Counts the records found rather than using the value archiveRecordings returns.
            result = autoArchiveList.size();

            // Only reached when both calls succeed, so a failed run leaves the previous timestamp
            // unchanged.
            Settings.setLongPref("LAST_ARCHIVING", System.currentTimeMillis(), context);
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onArchiveFinished(result);
        }
        if (C.debugMode) {
            Toast.makeText(context, result + " records moved to archive!", Toast.LENGTH_LONG).show();
        }
        if (result > 0) {
            // drop the cached record lists so they get reloaded
            Cache.invalidateList(true, Recording.TYPE_CALL, Recording.STATE_ACTUAL);
            Cache.invalidateList(false, Recording.TYPE_CALL, Recording.STATE_ACTUAL);
            Cache.invalidateList(true, Recording.TYPE_CALL, Recording.STATE_ARCHIVED);
            Cache.invalidateList(false, Recording.TYPE_CALL, Recording.STATE_ARCHIVED);
            Intent intent = new Intent(Actions.RECORDING_UPDATED);
            context.sendBroadcast(intent);
        }
    }

    public static boolean isArchivingNeeded(Context context) {
        String archive_days = Settings.getStringPref("AUTO_ARCHIVE_DAYS", "0", context);

        long lastArchiving = Settings.getLongPref("LAST_ARCHIVING", 0, context);

        // Due only when a positive day count is set and either no run was recorded or the last one
        // is more than a day old.
        return (Integer.valueOf(archive_days) > 0) && (lastArchiving == 0 || (lastArchiving + DAY_MILIS) < System.currentTimeMillis());
    }
}
