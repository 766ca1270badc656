/*
 * Packs a list of recordings into a zip in the public Downloads directory off the main thread and
 * hands the file to a listener. doInBackground empties the app cache directory and copies each
 * recording there under a readable name, tracking the earliest and latest start time. It then
 * builds the archive name and writes an uncompressed zip, AES-encrypted when a password is given.
 * onPostExecute empties the cache directory again and passes the zip, or null, to the listener.
 */
package com.ixrino.calrec.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.calrec.R;
import com.ixrino.calrec.bo.Recording;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ExportTask extends AsyncTask<ExportParam, Void, File> {

    private static final String LOG_TAG = "ExportTask";

    public interface OnExportFinishedListener {
        void onExportFinished(File zipFile);
    }

    /**
     * Both fields are set in doInBackground and used in onPostExecute, so the task must be
     * executed with a parameter.
     */
    private OnExportFinishedListener listener;
    private File tempDir;


    @Override
    protected File doInBackground(ExportParam... params) {

        File zipFile = null;
        ExportParam param = params[0];
        Context context = param.context;
        List<Recording> recordingList = param.recordingList;
        listener = param.listener;


        try {
            tempDir = context.getCacheDir();
            Log.d(LOG_TAG, "temp directory: " + tempDir.getAbsolutePath() + ", has files:" + tempDir.listFiles().length);

            // Every entry in the cache directory is deleted first, so only this export's copies
            // are staged there.
            cleanDir(tempDir);

            Log.d(LOG_TAG, "temp directory cleaned: , has files:" + tempDir.listFiles().length);

            ArrayList<File> filesToAdd = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            Date d1 = new Date();
            Date d2 = new Date();
            // d1 and d2 end up as the earliest and the latest recording start; the first recording
            // seeds both.
            boolean firstCheckDone = false;

            for (Recording rec : recordingList) {
                Date d = new Date(rec.getRecordingStart());

                if (!firstCheckDone) {
                    d1 = d;
                    d2 = d;
                    firstCheckDone = true;
                } else {
                    if (d.before(d1)) {
                        d1 = d;
                    } else if (d.after(d2)) {
                        d2 = d;
                    }
                }

                // Each copy keeps its readable name as its entry name inside the zip.
                File filename = new File(tempDir, rec.getReadableAudioFileName(context));
                File source = new File(rec.getPathToRecord());

                copy(source, filename);

                filesToAdd.add(filename);
            }

            String zipFileName;

            if (TextUtils.isEmpty(param.filename)) {
                cal.setTimeInMillis(d1.getTime());
                // Calendar months start at 0, hence the +1, and fields are not zero-padded; the
                // name is the earliest start date, then the latest, then the file count with "x",
                // then the app name without spaces.
                zipFileName = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                cal.setTimeInMillis(d2.getTime());
                zipFileName += "_" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                zipFileName += "_" + filesToAdd.size() + "x_" + context.getString(R.string.app_name).replaceAll(" ", "");
            } else {
                zipFileName = param.filename;
            }

            // createTempFile inserts random digits between the name and ".zip", so an earlier
            // export is not overwritten; it also creates an empty file, deleted next so zip4j
            // builds a fresh archive at that path.
            zipFile = File.createTempFile(zipFileName, ".zip", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            if (zipFile.exists()) {
                zipFile.delete();
            }

            ZipFile myZipFile = new ZipFile(zipFile);

            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_STORE); // set compression method to store compression

            // Level 0 matches the store method, so the files are packed without compression.
            zipParameters.setCompressionLevel(0);

            // Only a non-empty password enables encryption, using AES with a 128-bit key.
            if (!TextUtils.isEmpty(param.password)) {
                zipParameters.setEncryptFiles(true);

                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
                zipParameters.setPassword(param.password);
            }

            Log.d(LOG_TAG, "Adding " + filesToAdd.size() + " files to zipFile:" + myZipFile.getFile().getAbsolutePath());

            myZipFile.createZipFile(filesToAdd, zipParameters);

        } catch (ZipException e) {
            e.printStackTrace();
            // A failed or partial archive is removed and no path is returned.
            zipFile.delete();
            zipFile = null;
        } catch (IOException e) {
            // An IOException is only logged; zipFile keeps whatever value it had at that point.
            e.printStackTrace();
        }

        // Null if an error came before createTempFile or zipping failed.
        return zipFile;
    }

    @Override
    protected void onPostExecute(File zipFile) {
        // Runs on the main thread after the background work; the staged copies are deleted here
        // whether or not the export succeeded.
        Log.d(LOG_TAG, "cleaning directory: " + tempDir.getAbsolutePath() + ", has files:" + tempDir.listFiles().length);
        cleanDir(tempDir);
        Log.d(LOG_TAG, "directory: " + tempDir.getAbsolutePath() + ", has files:" + tempDir.listFiles().length);

        if (listener != null) {
            listener.onExportFinished(zipFile);
        }
    }

    /**
     * Overwrites dst if it exists, copying in 1 KB chunks until the source returns no more bytes.
     */
    public void copy(File src, File dst) throws IOException {
        // Both streams are closed even when a read or write fails.
        try (InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Deletes each entry that dir lists; File.delete does not remove a non-empty subdirectory, so
     * such entries remain.
     */
    private void cleanDir(File dir) {
        File[] files = dir.listFiles();

        for(File file : files)
        {
            file.delete();
        }

    }
}
