/*
 * Bundles what ExportTask reads: the recordings to pack, the context and the listener. It also
 * holds an optional password that turns on AES encryption, and an optional zip name that is
 * otherwise built from the recording dates.
 */
package com.ixrino.calrec.task;

import android.content.Context;

import com.ixrino.calrec.bo.Recording;

import java.util.List;

public class ExportParam {
    List<Recording> recordingList;
    String password;
    Context context;
    ExportTask.OnExportFinishedListener listener;
    String filename;

    public ExportParam(List<Recording> recordingList, String password, String filename, Context context, ExportTask.OnExportFinishedListener listener) {
        this.recordingList = recordingList;
        this.password = password;
        this.context = context;
        this.listener = listener;
        this.filename = filename;
    }

}
