/*
 * Drives the shake calibration screen with a simulated accelerometer. Before each test the
 * accelerometer feature is declared, a sensor is added and the activity is started. shake presses
 * next and then sends eight strong readings. Two shakes must take the title through first success
 * to success, store a new SHAKE_AMPLITUDE and count one successful calibration. Pressing next
 * without shaking and letting eight seconds pass must fail, show the sensitivity spinner and leave
 * the amplitude at 22.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ixrino.calrec.activity.CalibrationActivity;
import com.ixrino.calrec.activity.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

public class CalibrationTest extends AppTest {

	private Sensor accelerometer;
	private CalibrationActivity calibration;
	private TextView title;

	@Before
	public void phoneWithAccelerometer() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		title = calibration.findViewById(R.id.textTitle);
	}

	/** A shake: eight strong readings 50 ms apart. */
	private void shake() {
		calibration.findViewById(R.id.button_feature_next).performClick();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < 8; i++) {
			// Under Robolectric this advances the clock, so the readings are timed 50 ms apart
			// without real waiting.
			SystemClock.sleep(50);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 30f, 4f, 2f }).build());
		}
	}

	@Test
	public void twoShakesCalibrateTheAmplitude() {
		assertEquals(app.getString(R.string.title_calib_state_prepare), title.getText().toString());
		shake();
		assertEquals(app.getString(R.string.title_calib_state_first_success), title.getText().toString());
		shake();
		assertEquals(app.getString(R.string.title_calib_state_success), title.getText().toString());
		calibration.findViewById(R.id.button_feature_next).performClick();
		assertTrue(calibration.isFinishing());
		// 22 is passed as the default, and the stored value must differ from it by more than 0.01.
		assertNotEquals(22f, Settings.getFloatPref("SHAKE_AMPLITUDE", 22f, app), 0.01f);
		assertEquals(1, Settings.getIntPref("STATS_CALIBRATIONS_SUCCESS_CT", 0, app));
	}

	@Test
	public void noShakeInTimeFailsAndOffersTheSpinners() {
		calibration.findViewById(R.id.button_feature_next).performClick();
		// Eight seconds of looper time let the calibration's timeout fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(app.getString(R.string.title_calib_state_fail), title.getText().toString());
		assertEquals(View.VISIBLE, calibration.findViewById(R.id.spinnerSensitivity).getVisibility());
		// The default here is 0, so reading 22 shows a stored value rather than the default.
		assertEquals(22f, Settings.getFloatPref("SHAKE_AMPLITUDE", 0f, app), 0.01f);
	}
}
