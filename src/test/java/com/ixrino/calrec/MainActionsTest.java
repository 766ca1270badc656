/*
 * Drives MainActivity under Robolectric against three saved call recordings to check search,
 * sorting, multi-select delete, archive, export, audio notes, list updates sent by broadcast, the
 * PIN lock, buying pro and the start tip. The @Before method saves Anna, Cleo and Ben with starts
 * 3000, 2000 and 1000 seconds ago, so newest-first order is Ben, Cleo, Anna. By length the order
 * is Anna (120 s), Ben (60 s), Cleo (10 s). Each test calls open() before anything else, because
 * the helpers name, count, check, press and lastDialogMessage read the fields it sets. Pro-only
 * paths call installUnlocker and then open the activity again.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.PlayerActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.activity.WhatsNewActivity;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.util.RecordManager;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActionsTest extends AppTest {

	/**
	 * Saved recordings kept so tests can check their files, compare their start times and send
	 * them in broadcasts.
	 */
	private Recording anna, ben, cleo;
	/**
	 * Kept so tests can pause, resume and deliver new intents to the activity that open() built.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * The listRecordings view of the current activity; its adapter holds the order, filter and
	 * count that every check reads.
	 */
	private ListView list;

	@Before
	public void threeCalls() throws Exception {
		// Without this flag MainActivity hands over to SetupActivity and finishes, as the
		// first-run test in MainListTest shows, so no list would be shown.
		Settings.setBooleanPref("SETUP_FINISHED", true, app);
		// One clock reading for all three keeps the gaps exact: Anna 3000000 ms ago, Cleo 2000000
		// and Ben 1000000, with lengths of 120000, 10000 and 60000 ms.
		long now = System.currentTimeMillis();
		anna = saveRecording(Recording.TYPE_CALL, "+111", "Anna", now - 3000000, 120000);
		cleo = saveRecording(Recording.TYPE_CALL, "+333", "Cleo", now - 2000000, 10000);
		ben = saveRecording(Recording.TYPE_CALL, "+222", "Ben", now - 1000000, 60000);
	}

	/**
	 * Every call replaces controller, main and list, so a second open() after installUnlocker
	 * leaves the earlier activity behind.
	 */
	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = main.findViewById(R.id.listRecordings);
	}

	private String name(int position) {
		// Reads the Recording from the adapter rather than from a row view, so the result follows
		// the adapter's current sort and search.
		return ((Recording) list.getAdapter().getItem(position)).getName();
	}

	private String count() {
		return ((TextView) main.findViewById(R.id.textCount)).getText().toString();
	}

	/**
	 * Selection mode is turned on through the menu first, then each position's row is built fresh
	 * and its checkbox ticked. Positions are in the current order, so check(0, 2) in newest-first
	 * order picks Ben and Anna.
	 */
	private void check(int... positions) {
		shadowOf(main).clickMenuItem(R.id.menu_select);
		for (int position : positions) {
			((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox)).setChecked(true);
		}
	}

	/**
	 * Idles the main looper after the click so work posted by the dialog runs before the next
	 * assertion.
	 */
	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void searchesByNameAndNumberAndSaysWhenNothingMatches() throws Exception {
		open();
		((EditText) main.findViewById(R.id.editSearch)).setText("cle");
		// The list is not filtered within setText, so the test waits until the adapter shows the
		// expected count.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Cleo", name(0));
		// The count text starts with the number of rows shown, here the single match.
		assertTrue(count().startsWith("1 recordings"));
		// another word of the same length searches all the recordings again
		((EditText) main.findViewById(R.id.editSearch)).setText("ben");
		// The name is part of the wait because "cle" and "ben" both leave one row; a count-only
		// condition would already hold before the new search took effect.
		idleUntil(() -> list.getAdapter().getCount() == 1 && "Ben".equals(name(0)));
		assertEquals("Ben", name(0));
		// a new search starts from a cleared box, as one types it
		((EditText) main.findViewById(R.id.editSearch)).setText("");
		idleUntil(() -> list.getAdapter().getCount() == 3);
		((EditText) main.findViewById(R.id.editSearch)).setText("+222");
		// "+222" matches only Ben's number, so search covers numbers as well as names.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Ben", name(0));

		((EditText) main.findViewById(R.id.editSearch)).setText("zzz");
		idleUntil(() -> list.getAdapter().getCount() == 0);
		// When nothing matches, a toast and the empty-list text are both shown.
		assertEquals(app.getString(R.string.text_toast_search_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textEmpty).getVisibility());
	}

	@Test
	public void sortsByTimeNameAndLength() {
		open();
		// Default order is newest first; Ben started 1000 seconds ago.
		assertEquals("Ben", name(0));
		shadowOf(main).clickMenuItem(R.id.menu_sort_name);
		// Name order ascending: Anna, Ben, Cleo.
		assertEquals("Anna", name(0));
		assertEquals("Cleo", name(2));
		shadowOf(main).clickMenuItem(R.id.menu_sort_length);
		// Length order longest first: Anna 120000, Ben 60000, Cleo 10000 ms, the same ends as name
		// order.
		assertEquals("Anna", name(0));
		assertEquals("Cleo", name(2));
		shadowOf(main).clickMenuItem(R.id.menu_sort_time);
		assertEquals("Ben", name(0));
	}

	@Test
	public void deletesTheCheckedAfterConfirmation() throws Exception {
		open();
		// Newest-first positions 0 and 2 are Ben and Anna.
		check(0, 2);
		assertEquals("2 selected", ((TextView) main.findViewById(R.id.textChecked)).getText().toString());
		main.findViewById(R.id.buttonDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Only Cleo is left, both deleted files are gone, the selection bar is hidden and the
		// count reads 1.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cleo", name(0));
		assertFalse(new File(ben.getPathToRecord()).exists());
		assertFalse(new File(anna.getPathToRecord()).exists());
		assertEquals(View.GONE, main.findViewById(R.id.layoutChecks).getVisibility());
		assertTrue(count().startsWith("1 recordings"));
	}

	@Test
	public void aDeleteThatFailsShowsItsMessageAndKeepsWhatIsLeft() throws Exception {
		open();
		// Positions 0 and 1 are Ben and Cleo.
		check(0, 1);
		// Ben's file is removed beforehand so its delete fails while Cleo's succeeds.
		new File(ben.getPathToRecord()).delete();
		main.findViewById(R.id.buttonDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The message begins with the failure text followed by the number of failed recordings,
		// here 1.
		assertTrue(lastDialogMessage().startsWith(app.getString(R.string.exc_cannot_delete_some_recordings) + " 1 "));
		// Only the unchecked Anna stays; Ben's row, whose delete failed, is dropped from the list
		// too.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Anna", name(0));
	}

	@Test
	public void archiveIsRefusedForFreeAndMovesBothWaysForPro() throws Exception {
		open();
		// In the free version the archive button shows the full-version message and leaves all
		// three rows.
		check(0);
		main.findViewById(R.id.buttonArchive).performClick();
		assertEquals(app.getString(R.string.text_feature_only_in_full_version), lastDialogMessage());
		assertEquals(3, list.getAdapter().getCount());

		installUnlocker();
		open();
		// Ben and Cleo are archived, leaving Anna; the store's available records then count only
		// that one.
		check(0, 1);
		main.findViewById(R.id.buttonArchive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, RecordManager.getInstance(app).getAllAvailableRecords().size());

		// The archive view lists the two archived recordings, Ben before Cleo by time.
		shadowOf(main).clickMenuItem(R.id.menu_archive);
		assertEquals(2, list.getAdapter().getCount());
		// Archiving again from the archive view moves Cleo, at position 1, back to the calls.
		check(1);
		main.findViewById(R.id.buttonArchive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ben", name(0));
		shadowOf(main).clickMenuItem(R.id.menu_calls);
		// The calls view then has Anna and Cleo.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aCheckedRowRecycledBelowTheChecksOfASearchShowsUnchecked() throws Exception {
		open();
		((EditText) main.findViewById(R.id.editSearch)).setText("cle");
		idleUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(main).clickMenuItem(R.id.menu_select);
		// The row is built and ticked while the search shows Cleo alone at position 0.
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
		((EditText) main.findViewById(R.id.editSearch)).setText("");
		idleUntil(() -> list.getAdapter().getCount() == 3);
		// Reusing that view for position 2 of the full list, which is Anna, must not carry the
		// tick over.
		list.getAdapter().getView(2, row, list);
		assertFalse(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
	}

	@Test
	public void exportsTheCheckedToAPasswordedZipForPro() throws Exception {
		open();
		// The free version refuses export with the full-version message.
		check(0);
		main.findViewById(R.id.buttonExport).performClick();
		assertEquals(app.getString(R.string.text_feature_only_in_full_version), lastDialogMessage());

		installUnlocker();
		// The public Downloads directory is created before the activity opens.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		open();
		check(0, 1);
		main.findViewById(R.id.buttonExport).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.editExportName)).setText("ab");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.text_toast_export_name_short), ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.buttonExport).performClick();
		form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.editExportName)).setText("calls");
		((EditText) form.findViewById(R.id.editExportPassword)).setText("secret");
		press(DialogInterface.BUTTON_POSITIVE);
		String done = lastDialogMessage();
		// The success message holds the zip's absolute path; everything from its first '/' is
		// taken as the path, so the message must have no '/' before it.
		File zip = new File(done.substring(done.indexOf('/')));
		assertTrue(zip.getName().startsWith("calls"));
		ZipFile zipFile = new ZipFile(zip);
		assertTrue(zipFile.isEncrypted());
		// Two checked recordings give two entries, encrypted with the password.
		assertEquals(2, zipFile.getFileHeaders().size());
	}

	@Test
	public void anExportWithNoFileFails() throws Exception {
		installUnlocker();
		open();
		check(0);
		// Position 0 is Ben; without his file the export cannot proceed.
		new File(ben.getPathToRecord()).delete();
		main.findViewById(R.id.buttonExport).performClick();
		// The form is confirmed as shown, and the result is the export-failed message rather than
		// the short-name toast.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.text_export_failed), lastDialogMessage());
	}

	@Test
	public void audioNotesViewAndTheWidgetsNoteOpensThePlayer() throws Exception {
		// A manual recording, newest of all, that the calls list leaves out.
		Recording note = saveRecording(Recording.TYPE_MANUAL, "", "Memo", System.currentTimeMillis(), 5000);
		open();
		shadowOf(main).clickMenuItem(R.id.menu_notes);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Memo", name(0));
		// Back from the notes view returns to the three calls instead of leaving.
		main.onBackPressed();
		assertEquals(3, list.getAdapter().getCount());

		Intent widget = new Intent("com.ixrino.calrec.bo.NEW_WIDGET_AUDIO_RECORD").setClass(app, MainActivity.class);
		widget.putExtra("com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING", note);
		// The widget intent switches the list to notes and starts the player for the note it
		// carries.
		controller.newIntent(widget);
		assertEquals("Memo", name(0));
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player's recording is matched to the note by start time.
		assertEquals(note.getRecordingStart(), ((Recording) player.getSerializableExtra("com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING")).getRecordingStart());
	}

	@Test
	public void followsNewRenamedUpdatedAndDeletedRecordings() throws Exception {
		open();
		// Dan is the newest, so after the broadcast he is at position 0.
		Recording dan = saveRecording(Recording.TYPE_CALL, "+444", "Dan", System.currentTimeMillis(), 1000);
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.NEW_RECORDING_CREATED")
				.putExtra("com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING", dan));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dan", name(0));

		// One rename names its row by position and the other by start time; with four rows, Anna,
		// the oldest, is at position 3.
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.RECORDING_RENAMED")
				.putExtra("com.ixrino.calrec.bo.EXTRA_RECORDING_NEWNAME", "Daniel")
				.putExtra("com.ixrino.calrec.bo.EXTRA_RECORDING_POSITION", 0));
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.RECORDING_RENAMED")
				.putExtra("com.ixrino.calrec.bo.EXTRA_RECORDING_NEWNAME", "Annie")
				.putExtra("com.ixrino.calrec.bo.EXTRA_RECORDING_STARTMILIS", anna.getRecordingStart()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Daniel", name(0));
		assertEquals("Annie", name(3));

		ben.setNote("noted");
		// The order is now Daniel, Ben, Cleo, Annie, so position 1 is Ben and takes the updated
		// note.
		app.sendBroadcast(new Intent("com.ixrino.calrec.bo.RECORDING_UPDATED")
				.putExtra("com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING", ben)
				.putExtra("com.ixrino.calrec.bo.EXTRA_RECORDING_POSITION", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("noted", ((Recording) list.getAdapter().getItem(1)).getNote());

		// Cleo is deleted in the store with no broadcast; the list only drops her after pause and
		// resume, leaving 3.
		RecordManager.getInstance(app).deleteRecording(cleo);
		controller.pause().resume();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void pinLockAsksOnReturnRefusesAWrongPinAlsoFromTheKeyboardAndCancelLeaves() throws Exception {
		installUnlocker();
		Settings.setBooleanPref("APP_PIN_LOCKED", true, app);
		// The PIN is stored as the String hashCode of "2468", so the entered text must hash to the
		// same value.
		Settings.setStringPref("PIN", String.valueOf("2468".hashCode()), app);
		open();
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pin.findViewById(R.id.editTextC)).setText("1111");
		// A wrong PIN shows the incorrect-PIN toast and leaves the dialog up.
		pin.findViewById(R.id.buttonSave).performClick();
		assertEquals(app.getString(R.string.toast_incorrect_pin), ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isShowing());
		((EditText) pin.findViewById(R.id.editTextC)).setText("1111");
		((EditText) pin.findViewById(R.id.editTextC)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(pin.isShowing());
		((EditText) pin.findViewById(R.id.editTextC)).setText("2468");
		pin.findViewById(R.id.buttonSave).performClick();
		assertFalse(pin.isShowing());

		// back within a moment: no PIN; after a while away: the PIN again, and cancel leaves
		controller.pause().resume();
		// An immediate pause and resume shows no new dialog, so the latest one is still the first.
		assertTrue(pin == ShadowAlertDialog.getLatestAlertDialog());
		controller.pause();
		// Set while paused, a last-resume ten seconds ago is enough for the next resume to ask
		// again.
		Settings.setLongPref("LAST_APP_RESUMED_MILIS", System.currentTimeMillis() - 10000, app);
		controller.resume();
		pin = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pin.isShowing());
		pin.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the PIN dialog finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void buyProOpensTheUnlockersPageAndOnlyTheUnlockerMakesPro() throws Exception {
		// The IS_PRO preference is set, yet isProVersion below is still false.
		Settings.setBooleanPref("IS_PRO", true, app);
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent("com.ixrino.calrec.bo.ACTION_BUY_PRO").setClass(app, MainActivity.class)).setup();
		main = controller.get();
		// The first buy click time is recorded.
		assertTrue(Settings.getLongPref("FIRST_BUY_CLICK", 0L, app) > 0);
		Intent market = shadowOf(app).getNextStartedActivity();
		// Other started activities are skipped until the VIEW intent that opens the store.
		while (market != null && !Intent.ACTION_VIEW.equals(market.getAction())) {
			market = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("market://details?id=com.ixrino.calrec.pro", market.getDataString());
		assertFalse(Settings.isProVersion(app));
		assertEquals(0L, Settings.getLongPref("PURCHASE_TIME", 0L, app));

		// Once the unlocker is installed, a resume turns pro on and records a purchase time.
		installUnlocker();
		controller.pause().resume();
		assertTrue(Settings.isProVersion(app));
		assertTrue(Settings.getLongPref("PURCHASE_TIME", 0L, app) > 0);
	}

	@Test
	public void buyProWithNoMarketAppOpensTheUnlockersWebPage() {
		// a phone with a browser and no market app
		ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With activity checks on, starting an intent that nothing handles fails, so the market
		// link cannot open and the web page is opened instead.
		shadowOf(app).checkActivities(true);
		Robolectric.buildActivity(MainActivity.class,
				new Intent("com.ixrino.calrec.bo.ACTION_BUY_PRO").setClass(app, MainActivity.class)).setup();
		Intent page = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(page.getAction())) {
			page = shadowOf(app).getNextStartedActivity();
		}
		// The web address ends with the same details path and package as the market link.
		assertTrue(page.getDataString().endsWith("details?id=com.ixrino.calrec.pro"));
	}

	@Test
	public void searchFindsANoteOnTheFirstScreenAfterTheUnlockerIsInstalled() throws Exception {
		// The note is stored before the activity opens; the search "invoice" then finds "Invoice
		// sent" despite the different case.
		ben.setNote("Invoice sent");
		RecordManager.getInstance(app).updateRecordingMetadata(ben);
		installUnlocker();
		open();
		((EditText) main.findViewById(R.id.editSearch)).setText("invoice");
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Ben", name(0));
	}

	@Test
	public void countsStartsAndShowsATipWhenItsTimeHasCome() {
		open();
		// The first open counts one start and starts no other activity.
		assertEquals(1, Settings.getIntPref("APP_START_COUNT", 0, app));
		assertNull(shadowOf(main).getNextStartedActivity());
		// A last tip at 1 ms after the epoch lies far in the past, so the next resume starts
		// WhatsNewActivity.
		Settings.setLongPref("LAST_TIP_SHOWED_MILIS", 1L, app);
		controller.pause().resume();
		assertEquals(WhatsNewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
