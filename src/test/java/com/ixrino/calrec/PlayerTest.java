/*
 * Covers PlayerActivity opened from a tapped list row: play, pause and seek, renaming, deleting, a
 * missing file, pro-only notes and fullscreen lock, PIN-locked rows and removed storage. saveOne
 * stores one 45-second call by Anna and registers a MediaPlayer create listener, so player holds
 * the last player created and stays null if none was. tapRow builds a MainActivity, clicks its
 * first row and returns the intent it started, which tests pass to a new PlayerActivity.
 * ShadowEqualizerBands is installed for every test through @Config.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.PlayerActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.util.RecordManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@Config(shadows = ShadowEqualizerBands.class)
public class PlayerTest extends AppTest {

	/**
	 * Set by the create listener; stays null when the activity creates no player.
	 */
	private MediaPlayer player;
	private Recording recording;

	@Before
	public void saveOne() throws Exception {
		// Marks setup finished so MainActivity shows the list instead of the setup screen.
		Settings.setBooleanPref("SETUP_FINISHED", true, app);
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		recording = saveRecording(Recording.TYPE_CALL, "+333", "Anna", System.currentTimeMillis() - 60000, 45000);
	}

	private Intent tapRow() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listRecordings);
		// Building the row and clicking it runs the row's click handler; the next started activity
		// is then the player intent, or null if nothing was started.
		list.getAdapter().getView(0, null, list).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapOnARowPlaysPausesAndSeeks() {
		Intent open = tapRow();
		assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();

		assertEquals("Anna", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
		// Playback starts as soon as the player opens.
		assertTrue(player.isPlaying());
		activity.findViewById(R.id.button_play).performClick();
		assertFalse(player.isPlaying());
		activity.findViewById(R.id.button_play).performClick();
		assertTrue(player.isPlaying());

		SeekBar seekBar = activity.findViewById(R.id.seekBar);
		// The bar's range is 60000, and the seek target of 30000 lies inside it.
		assertEquals(60000, seekBar.getMax());
		seekBar.setProgress(30000);
		// setProgress involves no touch, so the stop-tracking call is made by hand; the player's
		// position then equals the bar's progress.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getCurrentPosition());
	}

	@Test
	public void renamesAndDeletes() throws Exception {
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, tapRow()).setup().get();
		// Tapping the name opens the rename dialog; confirming saves the new name in the store and
		// shows it as the title.
		activity.findViewById(R.id.text_name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("Boss");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Boss", RecordManager.getInstance(app).getAllAvailableRecords().get(0).getName());
		assertEquals("Boss", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());

		// A confirmed delete finishes the activity, removes the file and empties the store.
		activity.findViewById(R.id.button_del).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(new File(recording.getPathToRecord()).exists());
		assertTrue(RecordManager.getInstance(app).getAllAvailableRecords().isEmpty());
	}

	@Test
	public void aDeleteThatFailsShowsWhy() {
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, tapRow()).setup().get();
		// The file is removed after the player has opened, so the delete fails, the activity stays
		// open and a dialog gives the reason.
		new File(recording.getPathToRecord()).delete();
		activity.findViewById(R.id.button_del).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.exc_cannot_delete_recording_notvalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aMissingRecordingFileIsReportedAndLeadsBackToTheList() {
		Intent open = tapRow();
		// The file is removed between the tap and the player's creation.
		new File(recording.getPathToRecord()).delete();
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
		assertEquals(app.getString(R.string.text_record_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No MediaPlayer is created for a missing file.
		assertNull(player);
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog finishes the player and leads back to the list.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void proSavesANoteOnPauseAndLocksInFullscreen() throws Exception {
		installUnlocker();
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, tapRow()).setup();
		PlayerActivity activity = controller.get();
		// For pro the text bar becomes visible.
		activity.findViewById(R.id.button_show_textbar).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rellayout_textbar).getVisibility());
		((EditText) activity.findViewById(R.id.edit_text)).setText("call back on Monday");
		// Pausing saves the note to the store and sends RECORDING_UPDATED as the first broadcast.
		controller.pause();
		assertEquals("call back on Monday", RecordManager.getInstance(app).getAllAvailableRecords().get(0).getNote());
		assertEquals("com.ixrino.calrec.bo.RECORDING_UPDATED", shadowOf(app).getBroadcastIntents().get(0).getAction());
		controller.resume();

		// Fullscreen is stored as a preference and the lock button appears; clicking it saves the
		// locked flag.
		activity.findViewById(R.id.image_fulscreen).performClick();
		assertTrue(Settings.getBooleanPref("PLAYER_FULLSCREEN", false, app));
		ImageButton lock = activity.findViewById(R.id.button_lock);
		assertNotNull(lock);
		lock.performClick();
		assertTrue(RecordManager.getInstance(app).getAllAvailableRecords().get(0).isLocked());
	}

	@Test
	public void freeUserGetsNoNotesAndNoFullscreen() {
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, tapRow()).setup().get();
		// For free users the text bar stays hidden and the full-version message is shown.
		activity.findViewById(R.id.button_show_textbar).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.rellayout_textbar).getVisibility());
		assertEquals(app.getString(R.string.text_feature_only_in_full_version),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		activity.findViewById(R.id.image_fulscreen).performClick();
		// Fullscreen does not switch on for free users, so the lock button is absent.
		assertNull(activity.findViewById(R.id.button_lock));
	}

	@Test
	public void aLockedRowAsksThePinAndRefusesAWrongOne() throws Exception {
		installUnlocker();
		// Stored as the String hashCode of "1234", as the PIN dialog expects.
		Settings.setStringPref("PIN", String.valueOf("1234".hashCode()), app);
		recording.setLocked(true);
		// The locked flag is saved so the list sees it when the activity opens.
		RecordManager.getInstance(app).updateRecordingMetadata(recording);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listRecordings);
		// Tapping a locked row asks for the PIN instead of opening the player.
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pin.findViewById(R.id.editTextC)).setText("9999");
		pin.findViewById(R.id.buttonSave).performClick();
		assertEquals(app.getString(R.string.toast_incorrect_pin), ShadowToast.getTextOfLatestToast());
		// A wrong PIN shows the toast and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		// A second tap is needed for a new PIN dialog; the right PIN then opens the player.
		list.getAdapter().getView(0, null, list).performClick();
		pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pin.findViewById(R.id.editTextC)).setText("1234");
		pin.findViewById(R.id.buttonSave).performClick();
		assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removedStorageClosesThePlayer() {
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, tapRow()).setup().get();
		// A media-unmounted broadcast for the storage closes the open player.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
