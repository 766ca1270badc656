/*
 * Builds the Settings preference screen and checks its keys, defaults and change listeners, either
 * by calling onPreferenceChange directly or by clicking through the dialogs. A listener's return
 * value decides whether a change is kept. The record-all listener refuses the change with an alert
 * unless IS_PRO was set before the screen was built. Archive and filter choices act on stored
 * recordings and contacts, which are read back through RecordManager and the preference titles.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixrino.calrec.activity.CalibrationActivity;
import com.ixrino.calrec.activity.FilterActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Contact;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class SettingsTest extends AppTest {

	@Test
	public void showsEveryPreferenceWithItsDefault() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		for (String key : new String[] { "RECORD_ALL", "ENABLE_SHAKES", "SHAKE_SENSITIVITY", "CALIBRATION", "SHOW_RECORD_BUTTON",
				"RECORD_SOURCE", "RECORD_FILTER", "SHOW_RECORDING_MODE", "TOUCH_TO_PLAY", "MAXIMIZE_CALL_VOLUME",
				"AUTO_ARCHIVE_DAYS", "APP_PIN_LOCKED" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// The defaults are sensitivity 8 shown as Normal, record source 1, display mode 0 and
		// touch to play on. A change to 12 retitles the preference Very low through its change
		// listener.
		assertEquals("8", ((ListPreference) settings.findPreference("SHAKE_SENSITIVITY")).getValue());
		assertTrue(settings.findPreference("SHAKE_SENSITIVITY").getTitle().toString().endsWith("(Normal)"));
		assertEquals("1", ((ListPreference) settings.findPreference("RECORD_SOURCE")).getValue());
		assertEquals("0", ((ListPreference) settings.findPreference("SHOW_RECORDING_MODE")).getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("TOUCH_TO_PLAY")).isChecked());

		Preference sensitivity = settings.findPreference("SHAKE_SENSITIVITY");
		sensitivity.getOnPreferenceChangeListener().onPreferenceChange(sensitivity, "12");
		assertTrue(sensitivity.getTitle().toString().endsWith("(Very low)"));
	}

	@Test
	public void recordAllIsForProOnly() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference recordAll = settings.findPreference("RECORD_ALL");
		// False means the listener rejects the change, so RECORD_ALL stays off and the alert
		// explains that the feature needs the full version.
		assertFalse(recordAll.getOnPreferenceChangeListener().onPreferenceChange(recordAll, true));
		assertEquals(app.getString(R.string.text_feature_only_in_full_version),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Settings.setBooleanPref("IS_PRO", true, app);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		recordAll = settings.findPreference("RECORD_ALL");
		assertTrue(recordAll.getOnPreferenceChangeListener().onPreferenceChange(recordAll, true));
		// Accepting the change also sends REFRESH_WIDGETS, which is the first broadcast of this
		// test.
		assertEquals("com.ixrino.calrec.bo.REFRESH_WIDGETS", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void autoArchiveArchivesByTheChosenDaysAndOffArchivesNothing() throws Exception {
		Settings.setBooleanPref("IS_PRO", true, app);
		long now = System.currentTimeMillis();
		// One recording is ten days old and one is an hour old. Choosing row 1 archives only Old.
		// Choosing row 0 afterwards archives nothing more, so New stays the only unarchived call
		// after both rounds.
		saveRecording(Recording.TYPE_CALL, "+111", "Old", now - 10 * 86400000L, 1000);
		saveRecording(Recording.TYPE_CALL, "+222", "New", now - 3600000, 1000);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// "After a week", then "Off"
		for (int row : new int[] { 1, 0 }) {
			settings.findPreference("AUTO_ARCHIVE_DAYS").performClick(settings.getPreferenceScreen());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
			// the list posts its dismissal to a window that Robolectric never attaches
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			List<Recording> calls = RecordManager.getInstance(app).getAllAvailableRecords();
			assertEquals(1, calls.size());
			assertEquals("New", calls.get(0).getName());
		}
	}

	@Test
	public void opensTheFilterAndTheCalibration() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(app.getString(R.string.setting_RECORD_FILTER_title), settings.findPreference("RECORD_FILTER").getTitle().toString());
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("RECORD_FILTER"));
		// The filter screen is started for a result. A contact is saved before the result comes
		// back, so on RESULT_OK the title shows the count (1).
		Intent filter = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());

		SavedContacts saved = new SavedContacts();
		saved.addContact(new Contact("Anna", "+333"));
		Utils.saveFilteredNumbers(saved, app);
		shadowOf(settings).receiveResult(filter, Activity.RESULT_OK, null);
		assertTrue(settings.findPreference("RECORD_FILTER").getTitle().toString().endsWith("(1)"));

		// Calibration opens CalibrationActivity and also closes the settings screen.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("CALIBRATION"));
		assertEquals(CalibrationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
