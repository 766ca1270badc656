/*
 * Drives RecordService through the phone events a device would send: call state changes through
 * call(), outgoing call and recording request broadcasts, accelerometer events, and the start
 * commands the notification and floating button send. Recording state is read from RecordService's
 * static flags. Saved calls come from calls() and notifications are looked up by id; these helpers
 * are inherited along with start() and controller. Broadcasts sent to app reach their receivers
 * only after the main looper is idled, which is why every send is followed by an idle. Tests
 * configured with ShadowDeviceMediaRecorder use a recorder that fails at prepare or stop.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixrino.calrec.activity.PlayerActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Contact;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.service.RecordButtonService;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * RecordService as the phone drives it: call states, the outgoing call broadcast, shakes, the
 * record notification and the always-record list.
 */
public class ServiceTest extends PhoneTest {

	@Test
	public void theRecordNotificationRecordsAnIncomingCallAndThePlayerShowsIt() throws Exception {
		start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		// Ringing only puts up the notification that offers shake recording; nothing records until
		// the call is off hook and the record command arrives.
		assertEquals(app.getString(R.string.text_notif_rec_shake_popup), notification(61085).tickerText.toString());
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		// The notification's record action reaches the service as a start command carrying
		// ACTION_RECORD_FROM_STATUSBAR; startCommand(0, 2) passes flags 0 and start id 2.
		controller.withIntent(new Intent(RecordService.ACTION_RECORD_FROM_STATUSBAR)).startCommand(0, 2);
		assertTrue(RecordService.isRecordingCall());
		assertTrue(broadcast("com.ixrino.calrec.bo.RECORDING_STATE_CHANGE", "com.ixrino.calrec.bo.RECORDING_CALL_STATE_STARTED"));

		// Going idle ends the call. The recording is saved with the name Eve found for +555 and
		// the incoming type learned from the ringing state, and then the player opens.
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, calls().size());
		assertEquals("Eve", calls().get(0).getName());
		assertEquals(CallLog.Calls.INCOMING_TYPE, calls().get(0).getCallType());
		assertTrue(broadcast("com.ixrino.calrec.bo.NEW_RECORDING_CREATED", null));
		assertEquals(app.getString(R.string.text_notif_rec_finished), notification(51085).tickerText.toString());
		assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShakeDuringACallRecordsIt() throws Exception {
		start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Eight accelerometer readings of (25, 5, 3), each 30 ms apart, make up one shake. A
		// single recording starts, and the STATS_SHAKES_TO_RECORD_CT counter rises by exactly one.
		for (int i = 0; i < 8; i++) {
			SystemClock.sleep(30);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 25f, 5f, 3f }).build());
		}
		assertTrue(RecordService.isRecordingCall());
		assertEquals(1, Settings.getIntPref("STATS_SHAKES_TO_RECORD_CT", 0, app));
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, calls().size());
	}

	@Test
	public void theFirstShakeOfTheNextCallRecordsAfterAShakeStop() throws Exception {
		RecordService service = start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		// Calling onShake directly skips the sensor. The first shake starts recording and the
		// second stops it; in the next call, the first shake must start recording again rather
		// than leave it stopped.
		service.onShake();
		assertTrue(RecordService.isRecordingCall());
		service.onShake();
		assertFalse(RecordService.isRecording());
		call(TelephonyManager.CALL_STATE_IDLE, null);
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		service.onShake();
		assertTrue(RecordService.isRecordingCall());
	}

	@Test
	public void aShakeWhileNoCallAwaitsOneRecordsNothing() throws Exception {
		// With no call ringing or off hook, a shake starts nothing and saves nothing.
		start().onShake();
		assertFalse(RecordService.isRecording());
		assertTrue(calls().isEmpty());
	}

	@Test
	public void anAlwaysRecordNumberRecordsByItselfAfterTheAppStartsAgain() throws Exception {
		SavedContacts always = new SavedContacts();
		always.addContact(new Contact("Eve", "+555"));
		Utils.saveFilteredNumbers(always, app);
		// a new process: the service learns the list from the saved preference
		RecordService.setAlwaysRecordContacts(null);
		start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		// An always-record number starts recording while the call is still ringing, with the
		// automatic-start ticker, without waiting for off hook.
		assertTrue(RecordService.isRecordingCall());
		assertEquals(app.getString(R.string.text_notif_rec_started_auto), notification(51085).tickerText.toString());
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, calls().size());
		// the smart mode shows no player for a number recorded by itself
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void recordAllModeRecordsADialledCall() throws Exception {
		Settings.setBooleanPref("IS_PRO", true, app);
		Settings.setBooleanPref("RECORD_ALL", true, app);
		start();
		// The dialled number arrives only in the outgoing call broadcast, because the off hook
		// state below carries none. The saved number +888 and the outgoing type must therefore
		// come from that broadcast, which the idle delivers.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+888"));
		shadowOf(Looper.getMainLooper()).idle();
		call(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertTrue(RecordService.isRecordingCall());
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("+888", calls().get(0).getCallerNumber());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, calls().get(0).getCallType());
	}

	@Test
	public void proArchivesOldCallsAfterACallWhenDue() throws Exception {
		Settings.setBooleanPref("IS_PRO", true, app);
		Settings.setStringPref("AUTO_ARCHIVE_DAYS", "7", app);
		// The call is ten days old against a seven-day limit. Once the next recorded call ends, it
		// is moved to the archive, only the new call stays in the list, and RECORDING_UPDATED is
		// broadcast.
		saveRecording(Recording.TYPE_CALL, "+111", "Old", System.currentTimeMillis() - 10 * 86400000L, 1000);
		start();
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		controller.withIntent(new Intent(RecordService.ACTION_RECORD_FROM_STATUSBAR)).startCommand(0, 2);
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("Old", RecordManager.getInstance(app).getAllAvailableArchivedRecords().get(0).getName());
		assertEquals(1, calls().size());
		assertTrue(broadcast("com.ixrino.calrec.bo.RECORDING_UPDATED", null));
	}

	@Test
	public void anAudioNoteAskedForDuringACallIsRefused() {
		start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		// An audio note asked for while a call rings is refused with a toast, and nothing starts
		// recording.
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.RECORDING_REQUEST").putExtra("com.ixrino.calrec.bo.EXTRA_AUDIOREC_START", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.text_audionote_not_possible), ShadowToast.getTextOfLatestToast());
		assertFalse(RecordService.isRecordingAudio());
	}

	@Test
	public void anAudioNoteKeepsRecordingThroughAnotherStartAndACallStopsIt() throws Exception {
		start();
		audioNote("com.ixrino.calrec.bo.EXTRA_AUDIOREC_START");
		// A second plain start command keeps the note going. The ringing call below then stops the
		// note, and no call recording is saved.
		controller.startCommand(0, 2);
		assertTrue(RecordService.isRecordingAudio());
		call(TelephonyManager.CALL_STATE_RINGING, "+123");
		assertFalse(RecordService.isRecording());
		assertTrue(calls().isEmpty());
	}

	@Test
	public void anAlwaysRecordCallThatEndsBeforeTheStartDelayRecordsNothing() throws Exception {
		SavedContacts always = new SavedContacts();
		always.addContact(new Contact("Eve", "+555"));
		Utils.saveFilteredNumbers(always, app);
		start();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing is set directly and the looper runs for only 500 ms, shorter than the start
		// delay for an always-record call. Ending the call then leaves nothing recording and
		// nothing saved.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+555");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(RecordService.isRecording());
		assertTrue(calls().isEmpty());
	}

	@Test
	@Config(shadows = ShadowDeviceMediaRecorder.class)
	public void aRefusedVoiceCallSourceRecordsFromTheMicAndGivesTheCallVolumeBack() throws Exception {
		// ShadowDeviceMediaRecorder refuses the VOICE_CALL source at prepare. The service must
		// release that recorder, record from MIC and store MIC as the new source. The call volume
		// is set to 2 before the call, and with MAXIMIZE_CALL_VOLUME on it must read 2 again after
		// the call ends.
		Settings.setStringPref("RECORD_SOURCE", String.valueOf(MediaRecorder.AudioSource.VOICE_CALL), app);
		Settings.setBooleanPref("MAXIMIZE_CALL_VOLUME", true, app);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		start();
		call(TelephonyManager.CALL_STATE_OFFHOOK, "+555");
		controller.withIntent(new Intent(RecordService.ACTION_RECORD_FROM_STATUSBAR)).startCommand(0, 2);
		assertTrue(RecordService.isRecordingCall());
		assertEquals(String.valueOf(MediaRecorder.AudioSource.MIC), Settings.getStringPref("RECORD_SOURCE", null, app));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowDeviceMediaRecorder.refused.getState());
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, calls().size());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	@Config(shadows = ShadowDeviceMediaRecorder.class)
	public void anAudioNoteWhoseStopFailsLeavesTheRecorderFreeForTheNext() {
		start();
		audioNote("com.ixrino.calrec.bo.EXTRA_AUDIOREC_START");
		// noAudio makes stop throw, as the recorder does when it heard nothing. The finally resets
		// the static flag so that later tests do not inherit it. The next start must still
		// succeed.
		ShadowDeviceMediaRecorder.noAudio = true;
		try {
			audioNote("com.ixrino.calrec.bo.EXTRA_AUDIOREC_STOP");
		} finally {
			ShadowDeviceMediaRecorder.noAudio = false;
		}
		assertFalse(RecordService.isRecording());
		audioNote("com.ixrino.calrec.bo.EXTRA_AUDIOREC_START");
		assertTrue(RecordService.isRecordingAudio());
	}

	/**
	 * Sends a RECORDING_REQUEST broadcast with the given extra set to true, then idles the looper
	 * so the service's receiver handles it before the next assertion.
	 */
	private void audioNote(String request) {
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.RECORDING_REQUEST").putExtra(request, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartReArchivesRecordingsOfTheOldArchive() throws Exception {
		// The recording is marked archived through the plain metadata update, as the old archive
		// stored it. The first start must move it so that its metadata path ends in .arc, and it
		// must set OLD_ARCHIVED_PROCESSED.
		Recording saved = saveRecording(Recording.TYPE_CALL, "+111", "Kept", System.currentTimeMillis() - 86400000L, 1000);
		saved.setArchived(true);
		RecordManager.getInstance(app).updateRecordingMetadata(saved);
		start();
		List<Recording> archived = RecordManager.getInstance(app).getAllAvailableArchivedRecords();
		assertEquals(1, archived.size());
		assertTrue(archived.get(0).getPathToMetadata().endsWith(".arc"));
		assertTrue(Settings.getBooleanPref("OLD_ARCHIVED_PROCESSED", false, app));
	}

	@Test
	public void proShowsAFloatingButtonThatRecordsOnTapKeepsItsPlaceAndGoes() throws Exception {
		Settings.setBooleanPref("IS_PRO", true, app);
		start();
		call(TelephonyManager.CALL_STATE_RINGING, "+555");
		// Several services may be started on ringing, so the loop skips queued intents until the
		// one for RecordButtonService. That service is then built by hand, because Robolectric
		// only records started services and does not run them.
		Intent show = shadowOf(app).getNextStartedService();
		while (!show.getComponent().getClassName().equals(RecordButtonService.class.getName())) {
			show = shadowOf(app).getNextStartedService();
		}
		RecordButtonService buttonService = Robolectric.buildService(RecordButtonService.class, show).create().get();
		View button = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);

		// A drag from (10, 110) to (60, 150) stores REC_BUTTON_X 50 and REC_BUTTON_Y 140. It does
		// not count as a tap, so nothing records.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 110, 0));
		Thread.sleep(200);
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 150, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 150, 0));
		assertEquals(50f, Settings.getFloatPref("REC_BUTTON_X", 0, app), 0.1f);
		assertEquals(140f, Settings.getFloatPref("REC_BUTTON_Y", 0, app), 0.1f);
		assertFalse(RecordService.isRecording());

		// A down and an up at the same spot is a tap: the button starts RecordService with
		// ACTION_RECORD_FROM_STATUSBAR, which the test passes on as a start command. Once
		// recording begins, the button service stops itself.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 150, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 150, 0));
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals(RecordService.ACTION_RECORD_FROM_STATUSBAR, tap.getAction());
		controller.withIntent(tap).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RecordService.isRecordingCall());
		assertTrue(shadowOf(buttonService).isStoppedBySelf());
	}
}
