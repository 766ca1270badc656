package com.ixrino.calrec.bo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.calrec.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * This class represents a recording of a single call. It is is used for passing incoming call info to the
 * Recorder service, work with Contacts, getting info for CallsList etc.
 *
 */
public class Recording implements Serializable {
	/**
	 * Changing this value makes previously serialized Recording instances fail to deserialize.
	 */
	private static final long serialVersionUID = -313821517059340689L;
	private static final String LOG_TAG = "com.ixrino.calrec.bo.Recording";
	
	public static final int TYPE_CALL = 0;
	public static final int TYPE_MANUAL = 1;
	
	public static final int STATE_ACTUAL = 1;
	public static final int STATE_ARCHIVED = 2;
	public static final int CALL_TYPE_INCOMING = 1;
	public static final int CALL_TYPE_OUTGOING = 2;

	private String callerNumber;
	private String name;
	private String pathToRecord;
	private String pathToMetadata;
	private String note;
	private Long recordingStart;
	private Long recordingEnd;
	/**
	 * 0 matches neither CALL_TYPE_INCOMING nor CALL_TYPE_OUTGOING, so it means the call type is
	 * not set.
	 */
	private int callType = 0;
	/**
	 * 0 means no contact; hasValidContact() only accepts ids above 0.
	 */
	private int contactId = 0;
	private Boolean onExternalStorage;
	private int recType = TYPE_CALL;
	private Boolean archived;
	private Boolean locked;
	
	public Recording() {}

	/**
	 * @param recType - type of the recording (call/manual recording)
	 */
	public Recording(int recType) {
		this.recType = recType;
	}

	/**
	 * Sets the number of the caller. Also tries to add the number to some existing contact and add contact info.
	 * @param callerNumber string with the number
	 * @param context required for retrieving contact info
	 */
	public void setCallerNumber(String callerNumber, Context context) {
		// The number is assigned before the contact lookup, which receives this whole object.
		this.callerNumber = callerNumber;
		Utils.addContactNameAndId(this, context);
	}
	
	/**
	 * Sets the number only. If you need to add contact info, use setCallerNumber(String callerNumber,
	 * Context context)
	 * @param callerNumber our number
	 */
	public void setCallerNumber(String callerNumber) {
		this.callerNumber = callerNumber;
	}
	
	/**
	 * You can  get the path of the actual recorded file.
	 * @return string with appropriate path to the recording 
	 */
	public String getPathToRecord() {
		return pathToRecord;
	}

	public void setPathToRecord(String pathToRecord) {
		this.pathToRecord = pathToRecord;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String callerName) {
		this.name = callerName;
	}
	
	public Long getRecordingStart() {
		return recordingStart;
	}

	public void setRecordingStart(Long recordingStart) {
		this.recordingStart = recordingStart;
	}

	public Long getRecordingEnd() {
		return recordingEnd;
	}

	public void setRecordingEnd(Long recordingEnd) {
		this.recordingEnd = recordingEnd;
	}

	/**
	 * @param context required for retrieving the contact info
	 * @return a contact thumbnail, if the Contact is valid, otherwise null
	 */
	public Bitmap getContactThumbnail(Context context) {
		InputStream is = Utils.getContactPhoto(this, context);
		return (is != null) ? BitmapFactory.decodeStream(is) : null;
	}
	
	public String getCallerNumber() {
		return callerNumber;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Rec|"+name+",");
		// Missing start or end times print as " ??? " instead of failing.
		buf.append(recordingStart != null ? Utils.getTimeLog(recordingStart, true) : " ??? ");
		buf.append("-");
		buf.append(recordingEnd != null ? Utils.getTimeLog(recordingEnd, false) : " ??? ");
		buf.append(" num.:"+callerNumber+ " file:" + pathToRecord );
		buf.append(note != null ? ", note:"+note : "");
		return buf.toString();
	}
	
	/**
	 * Makes sure the recording exists, and can be played.
	 * @return true if the file exists and is readable, otherwise false
	 */
	public boolean isPlayable() {
		// A null or empty path returns false without touching the file system.
		if (pathToRecord == null || pathToRecord.isEmpty())
			return false;
		File f = new File(pathToRecord);
		if(f.exists() && f.canRead())
			return true;
		return false;
	}
	
	/**
	 * Checks, whether the record is on external storage. Does NOT check perms, exist and canRead
	 * @return true if the path to the recorded file starts with the external storage directory 
	 * path, null if there is no path
	 */
	public Boolean isOnExternalStorage() {
		// Returns null, not false, when there is no path, so callers must handle three outcomes.
		if(TextUtils.isEmpty(pathToRecord))
			return null;
		String extDir = Environment.getExternalStorageDirectory().getPath();
		return pathToRecord.startsWith(extDir);
	}
	
	public CharSequence getDurationText(Context context){
		return Utils.getDurationText(recordingStart, recordingEnd, context);
	}
	
	public CharSequence getDurationTextShortHours(Context context){
		return Utils.getDurationText(recordingStart, recordingEnd, context, true);
	}
	
	public CharSequence getTime(Context context){
		return Utils.getTimeText(recordingStart, context);
	}

	public static Recording getTestRecording(Context ctx) {
		Recording r  = new Recording();
		r.setPathToRecord(Environment.getExternalStorageDirectory().getPath()
				+"/call_records/records/audioFile_test1317578399.3gp");
		r.setCallerNumber("+10000000000", ctx);
		// This gives a test duration of 82339 ms, about 1 min 22 s, ending at the current time.
		r.setRecordingStart(System.currentTimeMillis() - 82339);
		r.setRecordingEnd(System.currentTimeMillis());
		
		return r;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public CharSequence getDateAndTime(Context context) {
		return Utils.getDateAndTimeText(recordingStart, context);
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public int getContactId() {
		return contactId;
	}

	public Boolean getOnExternalStorage() {
		return onExternalStorage;
	}

	public void setOnExternalStorage(Boolean onExternalStorage) {
		this.onExternalStorage = onExternalStorage;
	}

	/**
	 * @return the pathToMetadata
	 */
	public String getPathToMetadata() {
		return pathToMetadata;
	}

	/**
	 * @param pathToMetadata the path to the metadata to set
	 */
	public void setPathToMetadata(String pathToMetadata) {
		this.pathToMetadata = pathToMetadata;
	}

	public boolean hasValidContact() {
		return contactId > 0;
	}
	
	public boolean hasNote() {
		return (note != null && !note.isEmpty());
	}

	/**
	 * 
	 * @return calculated duration of the recording in MILLISECONDS
	 */
	public int getDurationMilis(){
		// Both times must be set, because unboxing happens outside the try. Differences beyond
		// Integer.MAX_VALUE (about 24.8 days) fail to parse and return 0. For example, 82339 stays
		// 82339.
		long d = recordingEnd - recordingStart;
		try {
			return Integer.parseInt(""+d);
		} catch (Exception e){
			Log.e(LOG_TAG, "duration int parse error, source:"+d);
			return 0;
		}
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}
	
	@Override
	public boolean equals(Object otherRec) {
		if (otherRec == null) 
			return false;
		else if (! (otherRec instanceof Recording)) 
			return false;
		else {
			Recording rec = (Recording) otherRec;
			// Equality uses only the start time and the name; path, number and note are ignored.
			// This instance must have both fields set.
			if (recordingStart.equals(rec.getRecordingStart()) 
					&&  name.equals(rec.getName()))
				return true;
			return false;
		}
	}

	/**
	 * Serves for determining the instance of Manual Recording (IE. Not assigned to call record).
	 * @return true, if the record is manual recording.
	 */
	public boolean isAudioRecord() {
		return recType == TYPE_MANUAL;
	}

	/**
	 * @return true, if the record is instance of phone call recording
	 */
	public boolean isCallRecord() {
		return recType == TYPE_CALL;
	}
	
	public int getRecType() {
		return recType;
	}

	/**
	 * gets the current archivation state of the recording
	 * @return STATE_ACTUAL if record is active, otherwise STATE_ARCHIVED
	 */
	public int getState() {
		// An archived flag that was never set counts as STATE_ACTUAL.
		return getArchived() ? STATE_ARCHIVED : STATE_ACTUAL;
	}

	/**
	 * sets the type of Recording
	 * @param pRecType TYPE_CALL or TYPE_MANUAL
	 */
	public void setRecType(int pRecType) {
		this.recType = pRecType;
	}

	/**
	 * Checks whether the record is archived.
	 * @return true, if the recording is archived
	 */
	public boolean getArchived() {
		// null is treated as not archived.
		return archived == null ? false : archived.booleanValue();
	}

	/**
	 * Sets the flag Archived.
	 * @param archived see {@link #getArchived()}
	 */
	public void setArchived(Boolean archived) {
		this.archived = archived;
	}
	
	/** Locked flag cannot be changed by the user
	 * See {@link #isLocked()}
	 * @param locked
	 */
	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * Sometimes we might need to temporarily disallow editing the recording
	 * @return true if the locked flag has been set, otherwise false
	 */
	public Boolean isLocked() {
		// null is treated as unlocked.
		return locked != null ? locked.booleanValue() : false;
	}

	/**
	 * @param context
	 * @return a sensible filename built from the date, caller and duration of the recording
	 */
	public String getReadableAudioFileName(Context context) {
		// This needs a start time, a caller number and a path containing '.'. Fields are not
		// zero-padded: a start of 2 Oct 2011 14:05:09 gives
		// "2011-10-2_14.5.9_<name>_<number>_<duration>.3gp".
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getRecordingStart());
		
		StringBuilder sb = new StringBuilder();
		sb.append(c.get(Calendar.YEAR));
		sb.append("-"+(c.get(Calendar.MONTH)+1));	//0-based
		sb.append("-"+c.get(Calendar.DAY_OF_MONTH));
		sb.append("_"+c.get(Calendar.HOUR_OF_DAY));
		sb.append("."+c.get(Calendar.MINUTE));
		sb.append("."+c.get(Calendar.SECOND));
		sb.append("_"+getName());
		// When the name equals the number, the number is written only once.
		sb.append(getCallerNumber().equals(getName()) ? "" : "_"+getCallerNumber());	//no duplicates when unknown
		sb.append("_"+getDurationTextShortHours(context));
		// The substring keeps its leading dot, so this produces "..3gp"; the ".." replacement
		// below collapses it to ".3gp".
		sb.append("."+getPathToRecord().substring(getPathToRecord().lastIndexOf('.')));	//append file ext.
		
		// Any ':' in the duration text is removed as well.
		return sb.toString()
				.replace("..", ".").replace(":", "").replace("\\", "").replace("/", "")
				.replace("*", "").replace("?", "").replace("\"", "").replace("<", "")
				.replace(">", "").replace("|", "");	//cannot have these chars in filename
	}
}
