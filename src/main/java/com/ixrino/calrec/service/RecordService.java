/*
 * Runs in the background to record phone calls and short audio notes, reacting to call-state
 * callbacks from the telephony system, to shake events and to record-request callbacks. A
 * PhoneStateListener stores each new call state in the static lastCallState and, per call, either
 * schedules a delayed recording start (record-all mode, or a number found in filterContacts) or
 * arms shake detection and a press-to-record button or notification. Starting and stopping go
 * through startRecording and stopRecording, which update the static serviceState, post
 * notifications and send broadcasts. When the call goes idle, onCallFinish stops any recording,
 * may open the newest one in a player and resets the per-call fields. Because serviceState is
 * static, other components can query isRunning, isRecording, isRecordingCall and isRecordingAudio
 * without binding.
 */
package com.ixrino.calrec.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.PlayerActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Actions;
import com.ixrino.calrec.bo.Contact;
import com.ixrino.calrec.bo.Extras;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.bo.ServiceException;
import com.ixrino.calrec.bo.ShakeState;
import com.ixrino.calrec.listener.OutgoingCallListener;
import com.ixrino.calrec.listener.RecordingRequestListener;
import com.ixrino.calrec.listener.ShakeListener;
import com.ixrino.calrec.task.AutoArchiveTask;
import com.ixrino.calrec.task.CheckCompatTask;
import com.ixrino.calrec.task.ProcessOldArchivedTask;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Recorder;
import com.ixrino.calrec.util.StatSender;
import com.ixrino.calrec.util.Utils;
import com.ixrino.net.forms.ConversionData;
import com.ixrino.net.forms.IFormData;
import com.ixrino.net.forms.UsageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives callbacks from the phone state listener, ShakeListener and RecordingRequestListener;
 * all recording state lives in the fields below and in the static serviceState.
 */
public class RecordService extends Service implements ShakeListener.OnShakeListener,
		RecordingRequestListener.OnRecorderRequestListener {
	
	/**
	 * Action of the press-to-record notification built in showRecordPopup; its PendingIntent sends
	 * it back to onStartCommand.
	 */
	public static final String ACTION_RECORD_FROM_STATUSBAR = "ACTION_RECORD_FROM_STATUSBAR";
	public static final String ACTION_RECORDING_ON = "ACTION_RECORDING_ON";
	public static final String ACTION_RECORDING_DELETED = "ACTION_RECORDING_DELETED";
	public static final String ACTION_POPUP = "ACTION_POPUP";
	
	/**
	 * Numbers that are recorded automatically. The field is static so setAlwaysRecordContacts can
	 * replace the set from outside the instance; isNumberFiltered reads it on every check.
	 */
	private static SavedContacts filterContacts;
	
	private static final int NOTIF_RECORD = 51085;
	private static final int NOTIF_PRESS_START = 61085;
	/**
	 * The service states are ordered so range checks work: isRunning means above 0,
	 * isRecordingCall means 20 up to but not including 30, and isRecordingAudio means exactly 30.
	 */
	private static final int STATE_STOPPED = 0;
	private static final int STATE_RUNNING = 10;
	private static final int STATE_RECORDING_CALL_SHAKE = 20;
	private static final int STATE_RECORDING_CALL_AUTO = 21;
	private static final int STATE_RECORDING_CALL_ALL = 22;	
	private static final int STATE_RECORDING_AUDIO = 30;
	/**
	 * Extra call state on top of the TelephonyManager values (idle 0, ringing 1, off-hook 2).
	 * onOutCall sets it so that isCallActive counts a dialed call as active.
	 */
	private static final int CALL_STATE_OUTCALL = 4;
	
	private static final int SHOW_LASTREC_SMART = 0;
	private static final int SHOW_LASTREC_ALWAYS = 1;
	private static final int SHOW_LASTREC_NEVER = 2;

	/**
	 * Vibrator patterns: alternating off and on durations in milliseconds, starting with an
	 * initial delay. Each is played once, because repeat is -1.
	 */
	private static final long[] VIBE_START_REC = new long[]{100,80,50,80};
	private static final long[] VIBE_START_REC_MANUAL = new long[]{100,80};
	private static final long[] VIBE_END_REC = new long[]{50,130,200,130};
	private static final long[] VIBE_ERROR = new long[]{0,20,50,20,50,20,50,20,50,20};
	
	/**
	 * Event codes pick the broadcast extra and the notification text. Only
	 * EVENT_REC_STARTED_MANUAL makes startRecording record an audio note instead of a call.
	 */
	private static final int EVENT_REC_STARTED = 1;
	private static final int EVENT_REC_FINISHED = 2;
	private static final int EVENT_REC_STARTED_AUTO = 11;
	private static final int EVENT_REC_STARTED_MANUAL = 1111;
	private static final int EVENT_REC_FINISHED_MANUAL = 22;
	private static final int EVENT_REC_STARTED_ALL = 111;
	private static final int EVENT_SERVICE_STATE_CHANGED = 108;
	
	private static int serviceState = STATE_STOPPED;
	private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;

	public static final String LOG_TAG = "RecordService";

	private TelephonyManager telephonyManager;
	private ShakeListener shakeListener;
	private RecordingRequestListener recordingRequestListener;
	private RecordServiceBinder binder;
	private NotificationManager notifManager;
	private CountDownTimer startRecTimer;
	private CountDownTimer removeNotificationTimer;
	private CountDownTimer showRecordButtonTimer;
	private CountDownTimer showRecordTimer;
	private CountDownTimer checkCallStateTimer;
	private CountDownTimer delayedNotifTimer;
	private String intentAction;
	private String currentCallNumber;
	private PhoneStateListener callListener;
	private Recorder callRecorder;
	private RecordManager recordManager;
	/**
	 * Tracks whether the next shake should start or stop a recording. It is reset to awaiting
	 * start at the end of each call.
	 */
	private ShakeState shakeState = new ShakeState();
	/**
	 * Recordings saved during the current call, newest first, so index 0 is the latest. The list
	 * is cleared in onCallFinish.
	 */
	private List<Recording> lastCallRecordings = new ArrayList<Recording>();
	private Vibrator vibe;
	private int currentState;
	/**
	 * Set while a shake is being handled. See onShake for how a shake that neither starts nor
	 * stops a recording leaves it set.
	 */
	private boolean processingShake = false;
	private int currentCallType = 0;
	
	@Override
	public void onCreate() {
		
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(this);
		
		recordingRequestListener = new RecordingRequestListener(this);
		recordingRequestListener.setOnRecorderRequestListener(this);
		recordingRequestListener.listen();

		notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		binder = new RecordServiceBinder(this);
		vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		callRecorder = Recorder.getInstance(this);
		recordManager = RecordManager.getInstance(this);
		// Loads the saved numbers before the call listener is registered, so the first state
		// callback can already match a number.
		setAlwaysRecordContacts(Utils.loadFilteredNumbers(this));
		// the timers first: the call listener gets the current state as soon as it listens
		initTimers();
		initCallListener();
		super.onCreate();
		
		
		// check for compatibility if needed (at most every two weeks)
		long lastCheckTime = Settings.getLongPref("COMPATIBILITY_CHECK_TIMESTAMP", 0L, this);
		// The period is 14 days. The check is skipped when the source is already VOICE_CALL.
		if (!isRecordingSourceUplinkDownlink() && System.currentTimeMillis() > lastCheckTime+C.DefValue.COMPAT_CHECK_PERIOD) {
			// The compatibility task is started again on each create until the check timestamp
			// preference moves past the period.
			debugLog("starting CheckCompatTask");
			CheckCompatTask task = new CheckCompatTask();
			task.execute(this);
		}
		// The one-time task runs on every create for as long as the OLD_ARCHIVED_PROCESSED
		// preference is still false.
		boolean oldArchivedProcessed = Settings.getBooleanPref("OLD_ARCHIVED_PROCESSED", false, this);
		if (!oldArchivedProcessed) {
			debugLog("starting ProcessOldArchivedTask");
			ProcessOldArchivedTask processOldArchivedTask = new ProcessOldArchivedTask();
			processOldArchivedTask.execute(this);
		}
	}
	
	/**
	 * Builds the two fixed timers. Both are reused through start and cancel rather than being
	 * recreated.
	 */
	private void initTimers() {
		// remove last notification
		removeNotificationTimer = new CountDownTimer(5000, 5000) {
			@Override public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				cancelNotification(NOTIF_RECORD);
			}
		};
		
		// check if shake detection could stop
		checkCallStateTimer = new CountDownTimer(4000, 1000) {
			@Override public void onTick(long millisUntilFinished) {
				stopShakeRecordsIfNeeded();
			}
			
			@Override
			public void onFinish() {
				stopShakeRecordsIfNeeded();
			}
		};
	}
	
	/**
	 * Does nothing unless the telephony manager reports idle. When it is idle, it removes the
	 * press-to-record notification and, if shakes are enabled, stops the shake listener and resets
	 * shakeState.
	 */
	private void stopShakeRecordsIfNeeded() {
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			cancelNotification(NOTIF_PRESS_START);
			if (shakeDetectionEnabled()) {
				shakeListener.stopListening();
				shakeState.idle();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	debugLog("onStartCommand!");
		setRunning(true);
		if (intent != null) {
			intentAction = intent.getAction();
			if (intentAction != null && (
					intentAction.equals(ACTION_RECORD_FROM_STATUSBAR) || 
					intentAction.equals(Actions.RECORD_BUTTON_PRESSED)
					) && isCallActive()) {
				// start record on press
				Utils.addCount("STATS_REC_BTN_CLICKS", getBaseContext());
				cancelNotification(NOTIF_PRESS_START);
				hideRecordButton();
				// Advancing the shake state after a successful start means the next shake stops
				// this recording instead of starting another.
				if (startRecording(EVENT_REC_STARTED) && shakeDetectionEnabled())
					shakeState.nextState();
			}
		}
		// Sent on every start command, so listeners can refresh the running state.
		announceEvent(EVENT_SERVICE_STATE_CHANGED, null);
		sendStatsIfNeeded();
		return START_STICKY;
	}
	
	/**
	 * RECORD_SOURCE stores a MediaRecorder.AudioSource constant as a string, with MIC as the
	 * default. This returns true only when it equals VOICE_CALL.
	 */
	private boolean isRecordingSourceUplinkDownlink() {
		String recordingSource = Settings.getStringPref("RECORD_SOURCE", String.valueOf(MediaRecorder.AudioSource.MIC), this);
		return recordingSource.equals(String.valueOf(MediaRecorder.AudioSource.VOICE_CALL));
	}
	
	/**
	 * Also counts CALL_STATE_OUTCALL, so a record press right after dialing works before the
	 * off-hook callback arrives.
	 */
	private boolean isCallActive() {
		return lastCallState == TelephonyManager.CALL_STATE_OFFHOOK ||
				lastCallState == TelephonyManager.CALL_STATE_RINGING ||
				lastCallState == CALL_STATE_OUTCALL;
	}
	
	private void sendStatsIfNeeded() {
		boolean usageStatsSent = Settings.getBooleanPref("STATS_SENT", false, this);
		boolean conversionStatsSent = Settings.getBooleanPref("STATS_CONVERSION_SENT", false, this);
		long statsHarvestStart = Settings.getLongPref("STATS_HARVEST_START_MILIS", 0L, this);
		long conversionTime = Settings.getLongPref("PURCHASE_TIME", 0L, this);
		// The first run only stores the harvest start. Usage stats go out once more than
		// STATS_USAGE_PERIOD_MILIS (5 days) have passed since then. Conversion stats go out once a
		// purchase time is stored. Both need a connection.
		if (statsHarvestStart == 0) {
			Settings.setLongPref("STATS_HARVEST_START_MILIS", System.currentTimeMillis(), this);
		} else {
			// 5 days
			if (Utils.isInternetConnection(getBaseContext())) {
				// For example, with STATS_SENT still false and a start command arriving after the
				// period has passed since the harvest start, the usage form is sent and the worker
				// thread then sets STATS_SENT, so later starts skip it.
				if (!usageStatsSent && 
					System.currentTimeMillis()-statsHarvestStart > C.DefValue.STATS_USAGE_PERIOD_MILIS) {
					sendStats("STATS_SENT", new UsageData());
				}
				if (!conversionStatsSent && conversionTime != 0) {
					sendStats("STATS_CONVERSION_SENT", new ConversionData());
				}
			}
		}
	}
	
	/**
	 * Runs the send on a new thread. The flag is saved only after sendOnce returns without
	 * throwing, and Looper.loop then keeps the prepared thread alive.
	 */
	private void sendStats(final String sentFlagPrefKey, final IFormData formData) {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Looper.prepare();
				formData.setContext(getBaseContext());
				StatSender.getInstance().sendOnce(formData.getFormUrl(), formData.getFormData());
				Settings.setBooleanPref(sentFlagPrefKey, true, getBaseContext());
				Looper.loop();
			}
		});
		thread.start();
	}

	/**
	 * Enables the OutgoingCallListener component in the package manager (onDestroy disables it
	 * again) and registers the call-state listener.
	 */
	private void initCallListener() {
		// activate call listener
		ComponentName component = new ComponentName(this, OutgoingCallListener.class);
		getPackageManager().setComponentEnabledSetting(
				component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
				);
		callListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				debugLog("Call state changed! incoming: "+incomingNumber+" , state:"+state);
				// Stored before the switch, so isCallActive and onStartRecRequest always see the
				// latest state.
				lastCallState = state;
			    switch(state){
					case TelephonyManager.CALL_STATE_RINGING:
						// stop recording temporary audio recording, if needed
						cancelAudioRecordingIfNeeded();
						// A ringing call that arrives while a recording awaits its stop shake does
						// not overwrite the number and type of the call in progress.
						if (!shakeState.isAwaitingStop()) {
							currentCallNumber = incomingNumber;
							currentCallType = CallLog.Calls.INCOMING_TYPE;
							// activate shake event listener
							if (!recordAllMode())
								startRecAndDetect();
						}
						// add stats
						Utils.addCount("STATS_IN_CALLS", getBaseContext());
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						//A call is dialing, active or on hold
			    		debugLog("Current number:"+currentCallNumber);
			    		debugLog("Incoming number:"+incomingNumber);
			    		// A null number at off-hook means no ringing came first, so the call is
			    		// outgoing and its number is taken from OutgoingCallListener.
			    		if (currentCallNumber == null) {
			    			String outNumber = OutgoingCallListener.getOutNumber();
			    			debugLog("Current number null, onOutCall called with:"+outNumber);
			    			onOutCall(outNumber);
			    		} else if (currentCallType == CallLog.Calls.INCOMING_TYPE && !recordAllMode()) {
			    		} else  {
			    			// Reached when the number is already known and the call is outgoing,
			    			// or incoming in record-all mode, where the ringing case skipped
			    			// startRecAndDetect.
			    			startRecAndDetect();
			    		}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						// call ended
						if (!recordAllMode()) {
							shakeListener.stopListening();
							shakeState.idle();
						}
						if (recordButtonEnabled()) {
							hideRecordButton();
						}
						// For outgoing calls the number may never have been set, so the number
						// seen by OutgoingCallListener is used when the recording is saved.
						if (currentCallNumber == null)  {
							currentCallNumber = OutgoingCallListener.getOutNumber();
						}
						// Whether the number is filtered decides whether smart mode opens the
						// player for the recording.
						onCallFinish(isNumberFiltered(currentCallNumber));
						checkCallStateTimer.start();
						boolean stoppedButtonService = hideRecordButton();
						debugLog("stopped buttonService.. :"+stoppedButtonService);
				        break;
			    }
			}
		};
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Chooses how the current call is recorded. Record-all mode and filtered numbers both start a
	 * call recording after the resource delay, with different notification texts. Any other call
	 * only arms shake detection and the record button, each according to its preference.
	 */
	private void startRecAndDetect() {
		if (recordAllMode()) {
			startRecordingWithDelay(EVENT_REC_STARTED_ALL);
		} else if (isNumberFiltered(currentCallNumber)) {
			startRecordingWithDelay(EVENT_REC_STARTED_AUTO);
		} else {
			if (shakeDetectionEnabled()) {
				// start listening for shakes
				listenToShakes();
				shakeState.awaitStart();
			}
			if (recordButtonEnabled()) {
				debugLog("rec.button enabled, showing..");
				showRecordButton();
			}
		}
	}
	
	/**
	 * Starts the shake listener only if it is not already running. A ServiceException is turned
	 * into an error notification carrying its user message.
	 */
	protected void listenToShakes() {
		if (!shakeListener.isListening()) {
			try {
				shakeListener.listen();
			} catch (ServiceException e) {
    			showErrorNotification(e.getUserMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onShake() {
		if (processingShake) {
			processingShake = false;
			return;
		}
		processingShake = true;
		currentState = shakeState.getState();
		switch (currentState) {
		case ShakeState.AWAITING_START:
			// The start pattern plays before the attempt. If the start fails, the error pattern
			// follows.
			vibe.vibrate(VIBE_START_REC, -1);
			if (startRecording(EVENT_REC_STARTED)) {
				shakeState.nextState();
				processingShake = false;
				Utils.addCount("STATS_SHAKES_TO_RECORD_CT", getBaseContext());
			} else {
				vibe.vibrate(VIBE_ERROR, -1);
			}
			break;
		case ShakeState.AWAITING_STOP:
			vibe.vibrate(VIBE_END_REC, -1);
			// A stop shake with no recording running only vibrates; the shake state does not
			// advance.
			if (callRecorder.isRecording()) {
				stopRecording(EVENT_REC_FINISHED_MANUAL);
				shakeState.nextState();
				processingShake = false;
				showStatusNotification(EVENT_REC_FINISHED);
			}
			break;
		}
	}

	/**
	 * Waits R.integer.start_recording_delay milliseconds and then starts a call recording. The
	 * timer is kept in startRecTimer so onCallFinish can cancel a start that is still pending.
	 */
	private void startRecordingWithDelay(final int eventType) {
		final int delay = getResources().getInteger(R.integer.start_recording_delay);
		startRecTimer = new CountDownTimer(delay, delay) {
			@Override public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				startRecording(eventType);
			}
		};
		startRecTimer.start();
	}
	
	/**
	 * Returns true only when a new recording actually began. If one is already running, it returns
	 * false without a broadcast. A failed start broadcasts RECORDING_ERROR, and a ServiceException
	 * shows an error notification. For example, EVENT_REC_STARTED_MANUAL records audio and sets
	 * state 30, while any other event records the call and sets state 21.
	 */
	private boolean startRecording(int eventType) {
		boolean recording = callRecorder.isRecording();
		try {
			if (!recording) {
				boolean started;
				if (eventType == EVENT_REC_STARTED_MANUAL) {
					started = callRecorder.startAudioRecording();
					if (started)
						serviceState = STATE_RECORDING_AUDIO;
				} else {
					started = callRecorder.startRecording();
					if (started)
						serviceState = STATE_RECORDING_CALL_AUTO;
				}
				if (started) {	
					showStatusNotification(eventType);
					announceEvent(eventType, eventType == EVENT_REC_STARTED_MANUAL ? Extras.RECORDING_AUDIO_STATE_STARTED : Extras.RECORDING_CALL_STATE_STARTED);
					return started;
				} else {
					announceEvent(eventType, Extras.RECORDING_ERROR);
				}
			}
		} catch (ServiceException e) {
			e.printStackTrace();
			showErrorNotification(e.getUserMessage());
		}
		return false;
	}
	
	/**
	 * Only the state-change and service-state events produce a broadcast. The auto and record-all
	 * start codes match no case, so nothing is sent for them.
	 */
	private void announceEvent(int eventType, String extra) {
		Intent announcement = null;
		switch (eventType) {
		case EVENT_REC_STARTED:
		case EVENT_REC_FINISHED:
			announcement = new Intent(Actions.RECORDING_STATE_CHANGE);
			announcement.putExtra(Extras.RECORDING_STATE, extra);
			break;
		case EVENT_REC_STARTED_MANUAL:
		case EVENT_REC_FINISHED_MANUAL:
			announcement = new Intent(Actions.RECORDING_STATE_CHANGE);
			announcement.putExtra(Extras.RECORDING_STATE, extra);
			break;
		case EVENT_SERVICE_STATE_CHANGED:
			announcement = new Intent(Actions.SERVICE_STATE_CHANGED);
			break;
		}

		if (announcement != null)
			sendBroadcast(announcement);
	}
		
	@SuppressWarnings("deprecation")
	private void showStatusNotification(int eventType) {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 64);
		removeNotificationTimer.cancel();
		if (delayedNotifTimer != null)
			delayedNotifTimer.cancel();
		Notification not;
		switch (eventType) {
		case EVENT_REC_STARTED:
		case EVENT_REC_STARTED_MANUAL:
			not = new Notification(R.drawable.notif_default, getString(R.string.text_notif_rec_started), System.currentTimeMillis());
			not.setLatestEventInfo(this, getString(R.string.text_notif_rec_started), getString(R.string.text_notif_rec_started), pi);
			cancelNotification(NOTIF_PRESS_START);
			break;
		case EVENT_REC_FINISHED:
		case EVENT_REC_FINISHED_MANUAL:
			not = new Notification(R.drawable.notif_default, getString(R.string.text_notif_rec_finished), System.currentTimeMillis());
			not.setLatestEventInfo(this, getString(R.string.text_notif_rec_finished), getString(R.string.text_notif_rec_finished), pi);
			break;
		case EVENT_REC_STARTED_AUTO:
			not = new Notification(R.drawable.notif_default, getString(R.string.text_notif_rec_started_auto), System.currentTimeMillis());
			not.setLatestEventInfo(this, getString(R.string.text_notif_rec_started_auto), getString(R.string.text_notif_rec_started_auto), pi);
			cancelNotification(NOTIF_PRESS_START);
			break;
		case EVENT_REC_STARTED_ALL:
			not = new Notification(R.drawable.notif_default, getString(R.string.text_notif_rec_started_all), System.currentTimeMillis());
			not.setLatestEventInfo(this, getString(R.string.text_notif_rec_started_all), getString(R.string.text_notif_rec_started_all), pi);
			cancelNotification(NOTIF_PRESS_START);
			break;
		// Any other event code shows nothing and leaves the removal timer cancelled.
		default: return;
		}
    	not.flags = Notification.FLAG_AUTO_CANCEL;
		showDelayedNotification(not, NOTIF_RECORD, 550);
		if (eventType == EVENT_REC_FINISHED || eventType == EVENT_REC_FINISHED_MANUAL) {
			removeNotificationTimer.start();
		}
	}
	
	/**
	 * Posts the notification under the given id once the delay has passed. Only the last pending
	 * timer is kept in delayedNotifTimer, so only that one can be cancelled by
	 * showStatusNotification.
	 */
	private void showDelayedNotification(final Notification not, final int id, final long delay) {
		delayedNotifTimer = new CountDownTimer(delay, delay) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
		    	notifManager.notify(id, not);
			}
		};
		delayedNotifTimer.start();
	}

	private void cancelNotification(int notify) {
		notifManager.cancel(notify);
	}
	
	/**
	 * Ends the per-call cycle. It stops and saves a running recording, may open the newest
	 * recording, then resets the number, the recording list and the shake state for the next call.
	 */
	private void onCallFinish(boolean wasNumberFiltered) {
		// A delayed start still pending when the call ends must not record after it.
		if (startRecTimer != null)
			startRecTimer.cancel();
		if (callRecorder.isRecording()) {
			stopRecording(EVENT_REC_FINISHED);
			showStatusNotification(EVENT_REC_FINISHED);
		}
		if (!lastCallRecordings.isEmpty()) {
			int showLast = getShowLastMode();
			// Because && binds tighter than ||, the player opens in always mode, or in smart mode
			// only for a number that is not filtered and when record-all is off.
			if (showLast == SHOW_LASTREC_ALWAYS || 
				showLast == SHOW_LASTREC_SMART && 
				!wasNumberFiltered && !recordAllMode()) {
				showJustRecorded(lastCallRecordings.get(0));
			}
		}
		currentCallNumber = null;
		lastCallRecordings.clear();
		shakeState.awaitStart();
		// Auto-archiving is checked after every call, but only for the pro version.
		if (Utils.isProVersion(this) && AutoArchiveTask.isArchivingNeeded(this)) {
			AutoArchiveTask task = new AutoArchiveTask();
			task.execute(this);
		}
	}

	private void stopRecording(int eventType) {
		// serviceState drops to running before the stop, so the service no longer reports
		// recording even if the stop throws. On a ServiceException nothing is added to
		// lastCallRecordings and nothing is broadcast.
		debugLog("stopping recording. currentCallNumber:"+currentCallNumber);
		Recording recording;
		try {
			serviceState = STATE_RUNNING;
			recording = callRecorder.stopRecording();
			// Tags the recording with the number and type of the current call before its metadata
			// is saved.
			recording.setCallerNumber(currentCallNumber, this);
			recording.setCallType(currentCallType);
	   		recordManager.saveRecordingMetadata(recording);
		} catch (ServiceException e) {
			Log.e(LOG_TAG, e.getUserMessage());
			showErrorNotification(e.getUserMessage());
			return;
		}
		// Inserted at the front, so index 0 always holds the most recent recording.
		lastCallRecordings.add(0, recording);
		announceEvent(eventType, eventType == EVENT_REC_FINISHED_MANUAL ? Extras.RECORDING_AUDIO_STATE_STOPPED : Extras.RECORDING_CALL_STATE_STOPPED);
		Intent intent = new Intent(Actions.NEW_RECORDING_CREATED);
		intent.putExtra(Extras.RECORDING, recording);
		sendBroadcast(intent);
	}
	
	/**
	 * Stops an audio note when a call rings or is dialed. Clearing the list keeps the note from
	 * being opened as the call's recording in onCallFinish.
	 */
	protected void cancelAudioRecordingIfNeeded() {
		if (isRecordingAudio()) {
			stopRecording(EVENT_REC_FINISHED_MANUAL);
			cancelNotification(NOTIF_RECORD);
			lastCallRecordings.clear();
		}
	}

	/**
	 * Public so it can be called from outside the service as well as from the off-hook case. It
	 * records the number and outgoing type, sets up recording or detection, and marks the call as
	 * active.
	 */
	public void onOutCall(String outgoingNumber) {
		cancelAudioRecordingIfNeeded();
		debugLog("onOutCall: "+outgoingNumber);
		this.currentCallNumber = outgoingNumber;
		currentCallType = CallLog.Calls.OUTGOING_TYPE;
		startRecAndDetect();
		checkCallStateTimer.start();
		// Set after startRecAndDetect, so isCallActive treats the dialed call as active until the
		// listener reports a real state.
		lastCallState = CALL_STATE_OUTCALL;
		Utils.addCount("STATS_OUT_CALLS", getBaseContext());
	}

	/**
	 * In the pro version it cancels a pending button timer and stops RecordButtonService,
	 * returning the result of stopService. Otherwise it removes the press-to-record notification
	 * and returns true.
	 */
	private boolean hideRecordButton() {
		if (Utils.isProVersion(this)) {
			if (showRecordButtonTimer != null)
				showRecordButtonTimer.cancel();
			return stopService(new Intent(getBaseContext(), RecordButtonService.class));
		} else {
			notifManager.cancel(NOTIF_PRESS_START);
			return true;
		}
	}
	
	private void showRecordButton() {
		showRecordButton(0);
	}

	/**
	 * A delay of 0 shows the popup at once, which is what the only caller passes. A positive delay
	 * creates the timer once and then reuses it, so its first delay stays fixed.
	 */
	private void showRecordButton(long driveOver) {
		debugLog("> showRecordButton");
		if (driveOver > 0) {
			if (showRecordButtonTimer == null) {
				showRecordButtonTimer = new CountDownTimer(driveOver, driveOver) {
					@Override
					public void onTick(long millisUntilFinished) {}
					
					@Override
					public void onFinish() {
						Log.d(LOG_TAG, "starting recordbuttonservice!");
						showRecordPopup();
					}
				};
			}
			showRecordButtonTimer.start();
		} else {
			Log.d(LOG_TAG, "starting recordbuttonservice!");
			showRecordPopup();
		}
	}

	/**
	 * The pro version starts the floating RecordButtonService and adds a notification only when
	 * shakes are enabled. Other versions always post a notification whose text depends on the
	 * shake setting, after a 1000 ms delay.
	 */
	private void showRecordPopup() {
		String notifText = null;
		String notifContent = null;
		if (Utils.isProVersion(this)) {
			startService(new Intent(getBaseContext(), RecordButtonService.class));
			if (shakeDetectionEnabled()) {
				notifText = getString(R.string.text_notif_rec_shake_popup);
				notifContent = getString(R.string.text_notif_rec_shake_popup_content);
			}
		} else {
			boolean shakesEnabled = shakeDetectionEnabled();
			notifText = getString(shakesEnabled ? R.string.text_notif_rec_shake_popup : R.string.text_notif_rec_popup);
			notifContent = getString(shakesEnabled ? R.string.text_notif_rec_shake_popup_content : R.string.text_notif_rec_popup_content);
		}
		if (notifText != null && notifContent != null) {
			Notification recordNotification = new Notification(R.drawable.notif_default, 
					notifText, System.currentTimeMillis());
	    	// Tapping the notification delivers ACTION_RECORD_FROM_STATUSBAR to onStartCommand,
	    	// which starts recording only while a call is active.
	    	Intent intent = new Intent(ACTION_RECORD_FROM_STATUSBAR, null, this, RecordService.class);
	    	PendingIntent pendIntent = PendingIntent.getService(this, 0, intent, 0);
	    	recordNotification.setLatestEventInfo(this, notifText, notifContent, pendIntent);
	    	showDelayedNotification(recordNotification, NOTIF_PRESS_START, 1000);
		}
	}

	/**
	 * Opens PlayerActivity for the recording after 1300 ms. FLAG_ACTIVITY_NEW_TASK is required
	 * when an activity is started from a service context.
	 */
	public void showJustRecorded(final Recording recording) {
		showRecordTimer = new CountDownTimer(1300, 1300) {
			@Override
			public void onTick(long millisUntilFinished) {
				// nothing to do
			}

			@Override
			public void onFinish() {
				Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra(Extras.RECORDING, recording);
				startActivity(intent);
			}
		};
		showRecordTimer.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		setRunning(false);
		serviceState = STATE_STOPPED;
		shakeListener.stopListening();
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		recordingRequestListener.stopListening();
		
		// disable call listener
		ComponentName component = new ComponentName(this, OutgoingCallListener.class);
		getPackageManager().setComponentEnabledSetting(
				component, 
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
				PackageManager.DONT_KILL_APP);

		announceEvent(EVENT_SERVICE_STATE_CHANGED, null);
		super.onDestroy();
	}
	
	public ShakeListener getShakeListener() {
		return shakeListener;
	}
	
	@SuppressWarnings("deprecation")
	private void showErrorNotification(String userMessage) {
		Notification not = new Notification(R.drawable.notif_default, "Shake Records error", System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 64);
		not.flags = Notification.FLAG_AUTO_CANCEL;
		not.setLatestEventInfo(this, "ShakeRecords Error", userMessage, contentIntent);
		notifManager.notify(EVENT_SERVICE_STATE_CHANGED, not);
	}

	/**
	 * The preferences are read on every call, so a change takes effect at the next check. The
	 * defaults are record-all off, record button on and shakes on.
	 */
	private boolean recordAllMode() {
		return Settings.getBooleanPref("RECORD_ALL", false, this);
	}
	
	private boolean recordButtonEnabled() {
		return Settings.getBooleanPref("SHOW_RECORD_BUTTON", true, this);
	}

	private boolean shakeDetectionEnabled() {
		return Settings.getBooleanPref("ENABLE_SHAKES", true, this);
	}
	
	/**
	 * Moves the older ALWAYS_SHOW_LAST boolean to SHOW_RECORDING_MODE "1", which equals
	 * SHOW_LASTREC_ALWAYS, and removes it so this runs once. Integer.parseInt throws on a stored
	 * value that is not a number.
	 */
	private int getShowLastMode() {
		boolean showAlways = Settings.getBooleanPref("ALWAYS_SHOW_LAST", 
				false, 
				this);
		if (showAlways) {
			Settings.removeSharedPreference("ALWAYS_SHOW_LAST", this);
			Settings.setStringPref("SHOW_RECORDING_MODE", "1", this);
		}
		return Integer.parseInt(Settings.getStringPref("SHOW_RECORDING_MODE", 
				C.DefValue.SHOW_RECORDING_MODE_DEFAULT, 
				this));
	}

	public static boolean isRunning() {
		return serviceState > STATE_STOPPED;
	}
	
	/**
	 * True for states above 20, meaning 21, 22 and 30; audio notes count as recording.
	 */
	public static boolean isRecording() {
		return serviceState > STATE_RECORDING_CALL_SHAKE;
	}
	
	private static void setRunning(boolean b) {
		// A start command while recording keeps the recording state.
		serviceState = b ? Math.max(serviceState, STATE_RUNNING) : STATE_STOPPED;
	}
	
	/**
	 * Removes spaces from both numbers and then needs an exact match, so "12 34" matches a saved
	 * "1234". A null number or an empty contact set gives false.
	 */
	private boolean isNumberFiltered(String number) {
		if (number != null) {
			boolean result = false;
			number = number.replace(" ", "");
			if (filterContacts != null && filterContacts.hasContacts()) {
				for (Contact contact : filterContacts.getContacts()) {
					String savedNum = contact.getNumber().replace(" ", "");
					if (savedNum.equals(number)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		return false;
	}
	
	@SuppressWarnings("unused")
	private void activateSpeaker() {
	    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	    audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(true);
	}
	
	@SuppressWarnings("unused")
	private void deactivateSpeaker() {
	    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	    audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public static void setAlwaysRecordContacts(SavedContacts alwaysRecord) {
		filterContacts = alwaysRecord;
	}

	@Override
	public void onStartRecRequest() {
		if (!isRecordingCall() && lastCallState <= TelephonyManager.CALL_STATE_IDLE) {
			vibe.vibrate(VIBE_START_REC_MANUAL, -1);
			startRecording(EVENT_REC_STARTED_MANUAL);
		} else {
			Toast.makeText(this, getString(R.string.text_audionote_not_possible), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStopRecRequest() {
		vibe.vibrate(VIBE_START_REC_MANUAL, -1);
		stopRecording(EVENT_REC_FINISHED_MANUAL);
		showStatusNotification(EVENT_REC_FINISHED_MANUAL);
	}
	
	/**
	 * True for the call states 20, 21 and 22, and false for audio notes (30).
	 */
	public static boolean isRecordingCall() {
		return serviceState >= STATE_RECORDING_CALL_SHAKE
				&& serviceState < STATE_RECORDING_AUDIO;
	}

	public static boolean isRecordingAudio() {
		return serviceState == STATE_RECORDING_AUDIO;
	}
	
	/**
	 * Logs only when C.debugMode is set.
	 */
	void debugLog(String text) {
		if (C.debugMode)
			Log.d(LOG_TAG, text);
	}
}
