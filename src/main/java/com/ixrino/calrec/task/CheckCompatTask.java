/*
 * Checks whether this device appears in a downloaded list of devices, and if so selects the
 * VOICE_CALL recording source. doInBackground needs a network connection and downloads the list
 * into the cache directory. It then looks for a line "MANUFACTURER,MODEL" matching this device,
 * deletes the file and returns one of three result codes. onPostExecute applies the result to
 * preferences on the main thread and records the check time unless the check failed.
 */
package com.ixrino.calrec.task;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class CheckCompatTask extends AsyncTask<Context, Void, Integer> {

    private static final String LOG_TAG = "com.ixrino.calrec.Task.CheckCompatTask";

    private static final String TEMP_FILE_CSV = "as4.csv";

    /**
     * Result codes: the device is listed, the device is not listed, or the download or parsing
     * failed.
     */
    public static final int RESULT_VOICE_CALL      = 108;
    public static final int RESULT_UNKNOWN         = 109;
    public static final int RESULT_FAILURE         = 110;

    /**
     * Set in doInBackground and read again in onPostExecute, so the task must be executed with a
     * context.
     */
    private Context context;


    @Override
    protected Integer doInBackground(Context... params) {
        context = params[0];

        // Without a connection nothing is downloaded, and the FAILURE result leaves the check
        // timestamp unchanged.
        if (!Utils.isInternetConnection(context)) {
            return RESULT_FAILURE;
        }

        debugLog("DownloadFileFromURL task starts");

        int resultState;
        String DestinationForFile;

        try {
            debugLog("Creating connection");

            // URL of the VOICE-DB csv file listing compatible devices
            URL url = new URL(context.getString(R.string.url_compat_list));
            URLConnection conection = url.openConnection();
            conection.connect();

            debugLog("connected");


            // A fixed name in the cache directory, overwritten on each run.
            DestinationForFile = context.getCacheDir() + "/" + TEMP_FILE_CSV;

            // download the file; both streams are closed even when a read fails
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    OutputStream output = new FileOutputStream(DestinationForFile)) {

                byte data[] = new byte[1024];

                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
            }


            debugLog("Closed buffers and streams.");

        } catch (Exception e) {
            // Any error while connecting or downloading ends the task with FAILURE before the file
            // is parsed.
            Log.e("Error: ", e.getMessage(), e);

            return RESULT_FAILURE;
        }

        File csvDb = new File(DestinationForFile);

        try {
            if (checkDeviceCompatible(csvDb)) {
                resultState = RESULT_VOICE_CALL;
            } else {
                resultState = RESULT_UNKNOWN;
            }
        } catch (IOException e) {
            resultState = RESULT_FAILURE;
            Log.e(LOG_TAG, "CSV-DB processing failed", e);
        }

        // The file is deleted whether or not a match was found.
        boolean result = csvDb.delete();
        debugLog("csvDb file deleted = " + result);

        return resultState;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == RESULT_VOICE_CALL) {
            // When FAILED_AUDIOSOURCE holds anything but its default value, the saved record
            // source is left unchanged.
            Boolean hasFailedAudioSources = (Settings.getIntPref("FAILED_AUDIOSOURCE", C.DefValue.FAILED_AUDIOSOURCE, context) != C.DefValue.FAILED_AUDIOSOURCE);
            if (!hasFailedAudioSources) {
                // Stored as a string: VOICE_CALL is 4, so RECORD_SOURCE becomes "4".
                Settings.setStringPref("RECORD_SOURCE", Integer.toString(MediaRecorder.AudioSource.VOICE_CALL), context);
            }
            if (C.debugMode) {
                Toast.makeText(context, "CheckCompatTask finished - VOICE_CALL audiosource set", Toast.LENGTH_LONG).show();
            }
        } else {
            if (C.debugMode) {
                Toast.makeText(context, "CheckCompatTask finished, result: " + (result == RESULT_FAILURE ? "FAILURE" : "UNKNOWN"), Toast.LENGTH_LONG).show();
            }
        }

        //only update timestamp if the check didn't fail
        if (result != RESULT_FAILURE) {
            Settings.setLongPref("COMPATIBILITY_CHECK_TIMESTAMP", System.currentTimeMillis(), context);
        }
    }

    /**
     * Reads every line of the CSV into a set and reports whether one line exactly equals
     * "MANUFACTURER,MODEL" for this build; case, spacing and column count must all match.
     */
    private boolean checkDeviceCompatible(File csvFile) throws IOException {
        boolean voiceCallCompatible = false;

        debugLog("checkDeviceCompatible.. processing the file: " + csvFile.getAbsolutePath());

        FileReader fr = new FileReader(csvFile.getAbsolutePath());
        BufferedReader textReader = new BufferedReader(fr);


        Set<String> phoneSet = new HashSet<String>();
        String csvLine;
        // Duplicate lines collapse in the set; an empty file yields false.
        while ((csvLine = textReader.readLine()) != null) {
            phoneSet.add(csvLine);
        }

        textReader.close();

        String thisDevice = Build.MANUFACTURER + "," + Build.MODEL;

        voiceCallCompatible = phoneSet.contains(thisDevice);

        debugLog("File processed, returning: " + voiceCallCompatible);

        return voiceCallCompatible;
    }


    private void debugLog(String log) {
        if (C.debugMode) {
            Log.d(LOG_TAG, log);
        }
    }
}
