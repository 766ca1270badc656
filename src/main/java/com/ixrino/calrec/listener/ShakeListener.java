package com.ixrino.calrec.listener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.OrientationEventListener;

import com.ixrino.calrec.C;
import com.ixrino.calrec.R;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.CalibrationResult;
import com.ixrino.calrec.bo.ServiceException;

import java.util.List;

/**
 * A shake is AMPLITUDE_COUNT readings above SHAKE_AMPLITUDE_LEVEL, each less than SHAKE_TIMEOUT ms
 * after the previous one, and more than SHAKE_DURATION ms after the last shake. The same detector
 * serves detection, calibration and analysis modes.
 */
public class ShakeListener implements SensorEventListener {	
	private static final String LOG_TAG = "ShakeListener";
	private static final int BAD_ORIENTATION_DELAY = 1000; //in mili
	
	/**
	 * maximal time between two amplitudes, so that they are counted into the same shake
	 */
	public static int SHAKE_TIMEOUT = 218;
	
	/**
	 * minimal time between two detected shakes
	 */
	public static int SHAKE_DURATION = 3000;
	/**
	 * number of amplitudes needed to detect a shake (sensitivity)
	 */
	public static int AMPLITUDE_COUNT = 8;
	
	/**
	 * Amplitude level a sensor value must exceed to be counted as one amplitude of a shake.
	 * Read from the preferences when listening starts.
	 */
	private static float SHAKE_AMPLITUDE_LEVEL = 0.0f;

	private final static int MODE_DETECTION = 1;
	private final static int MODE_CALIBRATION = 2;
	private final static int MODE_ANALYSIS = 3;
	private final static int RESET_ON_SUCCESS = 1;
	private final static int RESET_AMPS_DISTANT = 2;
	private final static int RESET_AMPS_TIMEOUT = 3;
	private final static int RESET_BAD_ORIENT = 4;
	
	private int listenerMode = MODE_DETECTION;

	private SensorManager sensorManager;
	private OrientationEventListener orientationListener;
	private Sensor accelSensor;
	private Vibrator vibe;
	private OnShakeListener shakeListener;
	private Context context;
	private boolean listening = false;
	private int ampCount = 0;
	private long now;
	private long lastAmp;
	private long lastShake;
	private int lastOrientation = 0;
	private boolean countingAmps = false;
	private long badOrientationTime = 0;
	
	//calibration specific:
	private boolean calibrationOngoing = false;
	private float calibratedAmplitude = 0;
	private float maxAmpDistance;
	private int maxAmpCount;
	private int badOrientationCount;

	private CountDownTimer durationTimer;
	private Calibration calibrator;
	private Amp amp;
	private static final int ORIENTATION_CHANGE_TOLERANCE = 80;

	public ShakeListener(Context context) {
		this.context = context;
		this.sensorManager = (SensorManager)
				context.getSystemService(Context.SENSOR_SERVICE);
		this.orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_GAME){
			public void onOrientationChanged(int orientation) {
				handleOrientationChanged(orientation);
			};
		};
		//init vibration service for later use
		vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Each setter also switches the mode, so whichever setter was called last decides the mode.
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		shakeListener = listener;
		listenerMode = MODE_DETECTION;
	}

	public void setOnCalibrationFinishListener(Calibration listener) {
		calibrator = listener;
		listenerMode = MODE_CALIBRATION;
	}
	
	public void listen() throws ServiceException {
		boolean acc = context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		
		switch (listenerMode) {
		case MODE_DETECTION:
			// Detection and calibration use the stored calibrated level, with a default of 22;
			// analysis always uses 22.
			SHAKE_AMPLITUDE_LEVEL = Settings.getFloatPref("SHAKE_AMPLITUDE", C.DefValue.SHAKE_AMPLITUDE, context);
			break;
		case MODE_CALIBRATION:
			SHAKE_AMPLITUDE_LEVEL = Settings.getFloatPref("SHAKE_AMPLITUDE", C.DefValue.SHAKE_AMPLITUDE, context);
			break;
		default:
			SHAKE_AMPLITUDE_LEVEL = C.DefValue.SHAKE_AMPLITUDE; // for analysis
			break;
		}
		String sensitivity = Settings.getStringPref("SHAKE_SENSITIVITY", C.DefValue.SHAKE_SENSITIVITY_DEFAULT, context);
		// Throws NumberFormatException if the stored sensitivity is not integer text.
		AMPLITUDE_COUNT = Integer.parseInt(sensitivity);
		
		Log.d(LOG_TAG, "starting shake detection: ");
		Log.d(LOG_TAG, "\tshake apl:"+SHAKE_AMPLITUDE_LEVEL);
		Log.d(LOG_TAG, "\tshake timeout:"+SHAKE_TIMEOUT);
		Log.d(LOG_TAG, "\tshake duration:"+SHAKE_DURATION);
		Log.d(LOG_TAG, "\tshake count (sensitivity):"+AMPLITUDE_COUNT);
		
		// The thresholds are already loaded here, but no sensor is registered before this check.
		if (!acc)
			// accelerometer not supported
			throw new ServiceException(context.getString(R.string.
					exc_acceleration_sensor_not_supported), 0);
		registerAccelerationSensor();
		if(orientationListener.canDetectOrientation())
			orientationListener.enable();
		listening = true;
		
		/*
		 * init the timers:
		 */
		durationTimer = new CountDownTimer(SHAKE_DURATION, 500){
			public void onFinish() {};
			public void onTick(long millisUntilFinished) {};
		};
	}
	
	private void registerAccelerationSensor() throws ServiceException {
		/*
		 * first try the linear acceleration sensor
		 */
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		// registerListener returns false when the sensor is missing, which triggers the fallback.
		// A raw accelerometer includes gravity: a device lying flat reads about 0+0+9.81, still
		// below the default 22.
		if(!sensorManager.registerListener(this, accelSensor,
				SensorManager.SENSOR_DELAY_GAME)) {
			/*
			 * No linear acceleration sensor, fall back to
			 * pure accelerometer.
			 */

			accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(!sensorManager.registerListener(this, accelSensor,
					SensorManager.SENSOR_DELAY_GAME))
				// no pure accelerometer, 
				throw new ServiceException(context.getString(R.string.
						exc_acceleration_sensor_unavailable), 0);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor type are ignored.
		if (event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION
				&& event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		switch(listenerMode) {
		case MODE_DETECTION:
			shakeDetection(event);
			break;
		case MODE_CALIBRATION:
			shakeDetection(event);
			break;
		case MODE_ANALYSIS:
			shakeDetection(event);
		}
	}
	
	/**
	 * @param orientation 
	 * The orientation parameter is set to the degree ranging from 0 to 359 measured out of a 360 degree dial
	 */
	protected void handleOrientationChanged(int orientation) {
		/*
		 * the orientation is bad, when the device is held around upside down
		 * and the orientation change is below the tolerance
		 */
		if (orientation > 150 && orientation <= 240
				&& orientation-lastOrientation < ORIENTATION_CHANGE_TOLERANCE) {
			// This blocks amplitudes for BAD_ORIENTATION_DELAY (1000 ms).
			badOrientationTime = System.currentTimeMillis();
			if(countingAmps)
				resetDetector(RESET_BAD_ORIENT);
		}
		lastOrientation = orientation;
	}

	/**
	 * In calibration mode this records why counting failed: the largest gap, the highest count
	 * reached, and the number of bad orientations. The count is cleared in every mode.
	 */
	private void resetDetector(int why) {
		if(listenerMode == MODE_CALIBRATION)
			switch (why) {
			case RESET_AMPS_DISTANT:
				if(now-lastAmp > maxAmpDistance)
					maxAmpDistance = now-lastAmp;
				break;
			case RESET_AMPS_TIMEOUT:
				if(ampCount > maxAmpCount) {
					maxAmpCount = ampCount;
				}
				break;
			case RESET_BAD_ORIENT:
				badOrientationCount += 1;
			}
		ampCount = 0;
		countingAmps = false;
	}
	
	public void shakeDetection(SensorEvent event) {
		now = System.currentTimeMillis();
		amp = new Amp(getAmplitude(event), now, event);
		if (amp.value > SHAKE_AMPLITUDE_LEVEL			//must be big
				&&	now - lastShake > SHAKE_DURATION	//previous shake is over
				&&	now - badOrientationTime > BAD_ORIENTATION_DELAY) {		//not within 1sec after bad orientation
			//maybe it's our amp, checking distance
			if(now-lastAmp >= SHAKE_TIMEOUT && countingAmps)
				resetDetector(RESET_AMPS_DISTANT);
			else {
				//it passes, so we count the amp
				amplitudeDetected(amp);
				ampCount++;
				// Equality suffices because the reset right after returns ampCount to 0.
				if (ampCount == AMPLITUDE_COUNT) {
					shaked();
					resetDetector(RESET_ON_SUCCESS);
					lastShake = System.currentTimeMillis();
				}
				else
					countingAmps = true;
			}
			lastAmp = now;
		}
		else if (countingAmps)
			//next cycle after timeout, so resetting
			if (lastAmp + SHAKE_TIMEOUT < now)	//time over
				resetDetector(RESET_AMPS_TIMEOUT);
	}
	
	/**
	 * 
	 * @param amplitude
	 * This is called whenever a fresh amplitude is detected (above detection threshold) BUT not when whole shake
	 * is detected, that's the purpose of the shaked() method.
	 */
	private void amplitudeDetected(Amp amplitude) {
		switch (listenerMode) {
		case MODE_CALIBRATION:
			// This is a running average that halves each step. Starting from 0, readings of 30
			// then 30 give 15 and then 22.5.
			calibratedAmplitude = (calibratedAmplitude + amplitude.value)/2;
			break;
		}
	}

	/**
	 * called when all AMPLITUDE_COUNT amplitudes of a shake are detected
	 */
	private void shaked() {
		durationTimer.start();
		switch (listenerMode) {
		case MODE_CALIBRATION:
			// This stops the sensors and switches back to detection mode.
			finishCalibration(true);
			break;
		case MODE_DETECTION:
			shakeListener.onShake();
			break;
		case MODE_ANALYSIS:
			vibe.vibrate(100);
			break;
		}
	}

	public void stopListening() {
		if (listening) {
			sensorManager.unregisterListener(this);
			orientationListener.disable();
			listening = false;
		}
	}

	public boolean isListening() {
		return listening;
	}
	
	private void finishCalibration(boolean success) {
		calibrationOngoing = false;
		stopListening();
		listenerMode = MODE_DETECTION;
		CalibrationResult result = new CalibrationResult();
		// A successful calibration returns a result with no flags set.
		if (!success) {
			if (badOrientationCount > 0)
				result.setBadOrientation();
			if (maxAmpDistance > SHAKE_TIMEOUT) {
				result.setLowSpeed();
				// 100-(how-far-we-were * 100 / desired-value)
				result.setSpeedPercent(100-(((maxAmpDistance-SHAKE_TIMEOUT)/Float.valueOf(SHAKE_TIMEOUT))*100));
			}
			if (maxAmpCount < AMPLITUDE_COUNT) {
				result.setLowPower();
				// For example, reaching 6 of 8 amplitudes gives 75.
				result.setPowerPercent((maxAmpCount/Float.valueOf(AMPLITUDE_COUNT))*100);
			}
		}
		calibrator.onCalibrationFinished(calibratedAmplitude, result);
	}

	public void startCalibration(long length) throws ServiceException {
		// calibratedAmplitude is not reset, so a new calibration keeps averaging from the previous
		// value.
		calibrationOngoing = true;
		maxAmpDistance = 0;
		maxAmpCount = 0;
		badOrientationCount = 0;
		
		listenerMode = MODE_CALIBRATION;
		listen();
		CountDownTimer calibrationFinishTimer = new CountDownTimer(length, 500){
			// After a successful shake, calibrationOngoing is already false, so the timer does not
			// report a failure.
			public void onFinish() {
				if(calibrationOngoing)
					finishCalibration(false);
			}
			public void onTick(long millisUntilFinished) {};
		};
		
		calibrationFinishTimer.start();
	}
	
	private float getAmplitude(SensorEvent event) {
		float adjustedValueX = event.values[0];
		float adjustedValueY = event.values[1];
		float adjustedValueZ = event.values[2];
		adjustedValueX = Math.abs(adjustedValueX);
		adjustedValueY = Math.abs(adjustedValueY);
		adjustedValueZ = Math.abs(adjustedValueZ);
		// This is the sum of absolute axis values, not the vector length: (3,-4,12) gives 19, not
		// 13.
		return adjustedValueX+adjustedValueY+adjustedValueZ;
	}
	private class Amp {
		float value = 0;
		
		public Amp(float val, long now, SensorEvent event) {
			value = val;
		}
	}
	
	/**
	 * Sets the level of shake amplitude to be considered as shake (calibrates shake recording
	 * detection using shake)
	 * @param amps
	 */
	public void setCalibratedAmplitude(List<Float> amps) {
		float averageAmp = 0;
		for (Float amp : amps) {
			// Uses the same halving average; an empty list stores 0.
			averageAmp = (amp + averageAmp) / 2;
		}
		// When 90% of the average exceeds the current level, 11/12 of it is stored. For example,
		// an average of 36 with level 22 gives 32.4 > 22, so 33 is stored.
		if (averageAmp - (averageAmp / 10.0f) > SHAKE_AMPLITUDE_LEVEL)
			averageAmp = averageAmp - (averageAmp / 12.0f);
		// The next listen() in detection or calibration mode reads this value.
		Settings.setFloatPref("SHAKE_AMPLITUDE", averageAmp, context);
		Settings.setIntPref("STATS_CALIBRATED_AMPLITUDE", Math.round(averageAmp), context);
	}

	public void startAnalysis() throws ServiceException {
		listenerMode = MODE_ANALYSIS;
		listen();
	}

	public void endAnalysis() {
		stopListening();
	}
	
	/*
	 ******	PUBLIC INTERFACES
	 */
	public interface OnShakeListener	{
		/**
		 * Called when the shake was detected
		 */
		public void onShake();
	}
	
	public interface Calibration {
		/**
		 * Called when the shake was detected
		 */
		public void onShakeDetected();
		/**
		 * On failure the result holds the low-speed, low-power and bad-orientation flags.
		 */
		public void onCalibrationFinished(float amplitude, CalibrationResult result);
	}
}
