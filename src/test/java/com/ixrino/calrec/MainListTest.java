/*
 * Checks MainActivity's first launch and its list: with setup unfinished it starts SetupActivity
 * marked as a first run and finishes, and SetupActivity marks setup finished and later returns to
 * the main screen. With setup already done, the main screen lists only call recordings, newest
 * first, shows their count and starts RecordService.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.activity.SetupActivity;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.service.RecordService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainListTest extends AppTest {

	@Test
	public void firstRunGoesThroughSetupAndBack() {
		// SETUP_FINISHED is not set here, so the activity hands over to SetupActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent setup = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		assertTrue(setup.getBooleanExtra(SetupActivity.EXTRA_FIRST_RUN, false));
		assertTrue(main.isFinishing());

		SetupActivity intro = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		assertTrue(Settings.getBooleanPref("SETUP_FINISHED", false, app));
		// Ten seconds of main-looper time pass so SetupActivity's delayed return to MainActivity
		// runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Intent back = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Back on the main screen leaves the app, not the intro
		assertTrue(intro.isFinishing());
	}

	@Test
	public void listsCallRecordingsNewestFirstAndStartsTheService() throws Exception {
		Settings.setBooleanPref("SETUP_FINISHED", true, app);
		long now = System.currentTimeMillis();
		saveRecording(Recording.TYPE_CALL, "+111", "Older", now - 7200000, 60000);
		saveRecording(Recording.TYPE_CALL, "+222", "Newer", now - 3600000, 60000);
		// The manual note is the newest recording but is not listed, so the count is 2 and Newer
		// is first.
		saveRecording(Recording.TYPE_MANUAL, "", "Note", now, 1000);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		ListView list = main.findViewById(R.id.listRecordings);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Newer", ((Recording) list.getAdapter().getItem(0)).getName());
		assertTrue(((TextView) main.findViewById(R.id.textCount)).getText().toString().startsWith("2 recordings"));
		// Opening the list also starts the recording service.
		assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
