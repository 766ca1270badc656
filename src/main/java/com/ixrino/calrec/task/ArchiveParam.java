/*
 * Carries the context, the recordings and the direction flag that ArchiveTask reads in the
 * background.
 */
package com.ixrino.calrec.task;

import android.content.Context;

import com.ixrino.calrec.bo.Recording;

import java.util.List;

public class ArchiveParam {
    public Context context;
    public List<Recording> archiveList;
    public Boolean archive;
}
