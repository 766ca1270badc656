/*
 * Names the keys and values for extra data items: the recording, its start time, list position,
 * new name, amplitude, state and error. It also covers audio-recording start and stop, call and
 * audio state values, an archived count and popup click or hide events.
 */
package com.ixrino.calrec.bo;

public class Extras {

    public static final String ACTION_TYPE = "com.ixrino.calrec.bo.EXTRA_ACTION_TYPE";
    public static final String RECORDING = "com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING";
    public static final String RECORDING_STARTMILIS = "com.ixrino.calrec.bo.EXTRA_RECORDING_STARTMILIS";
    public static final String RECORDING_POSITION = "com.ixrino.calrec.bo.EXTRA_RECORDING_POSITION";
    public static final String RECORDING_NEWNAME = "com.ixrino.calrec.bo.EXTRA_RECORDING_NEWNAME";
    public static final String AMPLITUDE = "com.ixrino.calrec.bo.EXTRA_AMPLITUDE";
    public static final String RECORDING_STATE = "com.ixrino.calrec.bo.EXTRA_REC_STATE";
    public static final String RECORDING_ERROR = "com.ixrino.calrec.bo.RECORDING_ERROR";
    public static final String AUDIOREC_START = "com.ixrino.calrec.bo.EXTRA_AUDIOREC_START";
    public static final String AUDIOREC_STOP = "com.ixrino.calrec.bo.EXTRA_AUDIOREC_STOP";
    public static final String RECORDING_CALL_STATE_STARTED = "com.ixrino.calrec.bo.RECORDING_CALL_STATE_STARTED";
    public static final String RECORDING_CALL_STATE_STOPPED = "com.ixrino.calrec.bo.RECORDING_CALL_STATE_STOPPED";
    /**
     * Several values differ from their names; this one holds RECORDING_STATE_STARTED, and
     * RECORDING repeats the package prefix. Refer to the constants instead of rebuilding the
     * strings.
     */
    public static final String RECORDING_AUDIO_STATE_STARTED = "com.ixrino.calrec.bo.RECORDING_STATE_STARTED";
    public static final String RECORDING_AUDIO_STATE_STOPPED = "com.ixrino.calrec.bo.RECORDING_STATE_STOPPED";
    public static final String ARCHIVED_COUNT = "com.ixrino.calrec.bo.ARCHIVED_COUNT";
    /**
     * These two values use an ACTION_ prefix rather than EXTRA_.
     */
    public static final String POPUP_CLICKED = "com.ixrino.calrec.bo.ACTION_POPUP_CLICKED";
    public static final String POPUP_HIDDEN = "com.ixrino.calrec.bo.ACTION_POPUP_HIDDEN";
}
