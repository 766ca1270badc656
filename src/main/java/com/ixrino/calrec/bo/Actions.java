/*
 * Holds string constants naming recording, service-state, archive, widget and purchase events.
 * Each value is prefixed with the package name, so these strings stay distinct from identically
 * named actions elsewhere.
 */
package com.ixrino.calrec.bo;

public class Actions {

    public static final String RECORD_BUTTON_PRESSED = "com.ixrino.calrec.bo.RECORD_BUTTON_PRESSED";

    public static final String RECORDING_STATE_CHANGE = "com.ixrino.calrec.bo.RECORDING_STATE_CHANGE";
    public static final String SERVICE_STATE_CHANGED = "com.ixrino.calrec.bo.SERVICE_STATE_CHANGED";

    public static final String RECORDING_RUNNING = "com.ixrino.calrec.bo.RECORDING_RUNNING";
    public static final String RECORDING_REQUEST = "com.ixrino.calrec.bo.RECORDING_REQUEST";
    public static final String RECORDING_RENAMED = "com.ixrino.calrec.bo.RECORDING_RENAMED";

    public static final String RECORDINGS_ARCHIVED = "com.ixrino.calrec.bo.RECORDINGS_ARCHIVED";
    public static final String RECORDING_UPDATED = "com.ixrino.calrec.bo.RECORDING_UPDATED";
    public static final String NEW_RECORDING_CREATED = "com.ixrino.calrec.bo.NEW_RECORDING_CREATED";
    public static final String ACTION_CLEARED = "com.ixrino.calrec.bo.ACTION_CLEARED";

    public static final String NEW_WIDGET_AUDIO_RECORD = "com.ixrino.calrec.bo.NEW_WIDGET_AUDIO_RECORD";
    public static final String REFRESH_WIDGETS = "com.ixrino.calrec.bo.REFRESH_WIDGETS";
    /**
     * The value carries an ACTION_ prefix that the constant's name lacks, so match against BUY_PRO
     * itself rather than a string built from its name.
     */
    public static final String BUY_PRO = "com.ixrino.calrec.bo.ACTION_BUY_PRO";
}
