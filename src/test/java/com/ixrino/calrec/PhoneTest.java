/*
 * Before each test, phone() grants the phone-state and audio permissions, adds an accelerometer,
 * serves contacts with a single contact, Eve at +555, and names the networks. Subclasses call
 * start() to create RecordService and deliver a start command. call() moves the telephony call
 * state and lets three seconds of looper time pass. calls(), notification() and broadcast() read
 * the results back. hangUpAndStop() puts the line back to idle before destroying a started
 * service.
 */
package com.ixrino.calrec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.service.RecordService;
import com.ixrino.calrec.util.RecordManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * A phone for RecordService: calls, an accelerometer, contacts and a network, and the service
 * stopped after each test, since its state is static.
 */
public abstract class PhoneTest extends AppTest {

	/**
	 * Stays null until start() runs, which tells teardown whether there is a service to stop.
	 */
	protected ServiceController<RecordService> controller;
	protected Sensor accelerometer;

	@Before
	public void phone() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added to the sensor manager, where the service can find it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// Clearing before adding leaves Eve as the only contact in every test.
		ContactsProvider.clear();
		ContactsProvider.add("9", "Eve", "+555");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Robolectric's networks have no type names, which the app reads
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			// Wi-Fi networks are named WIFI and every other type MOBILE.
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	@After
	public void hangUpAndStop() {
		if (controller != null) {
			// The call is ended before the service is destroyed.
			call(TelephonyManager.CALL_STATE_IDLE, null);
			controller.destroy();
		}
	}

	protected RecordService start() {
		// Delivers one start command with flags 0 and start id 1.
		controller = Robolectric.buildService(RecordService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	protected void call(int state, String number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		// Three seconds of main-looper time let the service react to the new state before the test
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	protected List<Recording> calls() throws Exception {
		return RecordManager.getInstance(app).getAllAvailableRecords();
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected boolean broadcast(String action, String state) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// A null state matches any broadcast with the action; otherwise the EXTRA_REC_STATE
			// extra must equal it.
			if (intent.getAction().equals(action) && (state == null || state.equals(intent.getStringExtra("com.ixrino.calrec.bo.EXTRA_REC_STATE")))) {
				return true;
			}
		}
		return false;
	}

}
