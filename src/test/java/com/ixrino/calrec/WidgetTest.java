/*
 * Creates the home screen widgets through Robolectric's AppWidgetManager shadow and delivers their
 * taps as broadcasts, idling the looper so the providers handle them. The audio-note widget needs
 * IS_PRO: it starts and stops a note through RecordService and then opens MainActivity with the
 * saved recording. The mode widget starts the service first and changes RECORD_ALL only once the
 * service runs.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ixrino.calrec.activity.MainActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.RecordManager;
import com.ixrino.calrec.widget.ModeSwitchWidget;
import com.ixrino.calrec.widget.RecordingSwitchWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The two home screen widgets, as the launcher delivers their taps and the app its broadcasts.
 */
public class WidgetTest extends PhoneTest {

	/**
	 * createWidget returns the new widget id, and getViewFor returns the view drawn for that id,
	 * which the tests read after each update.
	 */
	private View widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout));
	}

	private void tap(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the resource id the image view's drawable was created from, so icons can be compared
	 * by id.
	 */
	private static int image(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void audioNoteWidgetStartsAndStopsANoteAndOpensIt() throws Exception {
		Settings.setBooleanPref("IS_PRO", true, app);
		start();
		View widget = widget(RecordingSwitchWidget.class, R.layout.widget_rec_switch);
		Intent tapIntent = new Intent(RecordingSwitchWidget.ACTION_SWITCH).setClass(app, RecordingSwitchWidget.class);
		tap(tapIntent);
		assertTrue(RecordService.isRecordingAudio());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.flipperWRecSwitch).getVisibility());
		assertEquals(R.drawable.widget_rec_switch_on, image(widget, R.id.imgButtonWRecSwitch));

		tap(tapIntent);
		assertFalse(RecordService.isRecordingAudio());
		assertEquals(View.GONE, widget.findViewById(R.id.flipperWRecSwitch).getVisibility());
		Recording note = RecordManager.getInstance(app).getAllAvailableManualRecords().get(0);
		// Other activities may have been started first, so the loop skips ahead to MainActivity's
		// intent. Its recording extra must have the same start time as the note just saved.
		Intent main = shadowOf(app).getNextStartedActivity();
		while (!MainActivity.class.getName().equals(main.getComponent().getClassName())) {
			main = shadowOf(app).getNextStartedActivity();
		}
		assertEquals("com.ixrino.calrec.bo.NEW_WIDGET_AUDIO_RECORD", main.getAction());
		assertEquals(note.getRecordingStart(),
				((Recording) main.getSerializableExtra("com.ixrino.calrec.bo.com.ixrino.calrec.bo.EXTRA_RECORDING")).getRecordingStart());
	}

	@Test
	public void audioNoteWidgetWantsPro() {
		start();
		View widget = widget(RecordingSwitchWidget.class, R.layout.widget_rec_switch);
		assertEquals(R.drawable.widget_unlocker, image(widget, R.id.imgButtonWRecSwitch));
		// Without pro the widget shows the unlocker image, and a tap arrives with the DISABLED
		// action, which only shows a toast.
		tap(new Intent("DISABLED").setClass(app, RecordingSwitchWidget.class));
		assertEquals(app.getString(R.string.text_widget_no_unlocker), ShadowToast.getTextOfLatestToast());
		assertFalse(RecordService.isRecordingAudio());
	}

	@Test
	public void recordAllWidgetStartsTheServiceThenToggles() {
		Settings.setBooleanPref("IS_PRO", true, app);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ModeSwitchWidget.class, R.layout.widget_mode_switch);
		Intent tapIntent = new Intent("ModeSwitchWidget.ACSWITCH").setClass(app, ModeSwitchWidget.class);
		// Before the service runs, the first tap only starts RecordService and leaves RECORD_ALL
		// off.
		tap(tapIntent);
		assertEquals(app.getString(R.string.text_toast_widget_service_started), ShadowToast.getTextOfLatestToast());
		Intent startService = shadowOf(app).getNextStartedService();
		assertEquals(RecordService.class.getName(), startService.getComponent().getClassName());
		assertFalse(Settings.getBooleanPref("RECORD_ALL", false, app));

		start();
		// Once the service has started and two seconds of looper time have passed, RECORD_ALL
		// reads on; the next tap turns it straight off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Settings.getBooleanPref("RECORD_ALL", false, app));
		tap(tapIntent);
		assertFalse(Settings.getBooleanPref("RECORD_ALL", false, app));

		// Robolectric draws only updates by widget id, as the launcher's own update asks them
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Calling onUpdate with the id redraws the widget, which then shows the off switch and the
		// green service-state icon.
		shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] { id });
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals(R.drawable.switch_rec_all_off, image(widget, R.id.imgButtonWModeSwitch));
		assertEquals(R.drawable.baloon_green, image(widget, R.id.imgWModeServiceState));
	}
}
