/*
 * Runs the compatibility check and the stats upload against a server on local port 8642. The
 * server answers from stubs/devices.csv and records the forms it receives into a temporary log.
 * Each test starts a fresh server and presents the phone as Acme "Voice One" before start() runs
 * the app. The COMPATIBILITY_CHECK_TIMESTAMP preference shows whether a check completed.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrino.calrec.activity.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.StandInServer;

/**
 * The compatibility list and the stats, against the stand-in server on this machine.
 */
public class ServerTest extends PhoneTest {

	private StandInServer server;

	@Before
	public void serve() throws Exception {
		server = StandInServer.start(8642, Paths.get("stubs", "devices.csv"), Files.createTempFile("stats", ".log"));
		// The model set here is the one the device list knows; tests switch it to "Other" to miss
		// the list.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Voice One");
	}

	@After
	public void stopServing() {
		server.stop();
	}

	/**
	 * Zero, the default, means no check has been stamped yet.
	 */
	private long checked() {
		return Settings.getLongPref("COMPATIBILITY_CHECK_TIMESTAMP", 0L, app);
	}

	@Test
	public void aListedPhoneSwitchesToVoiceCall() {
		start();
		assertEquals("4", Settings.getStringPref("RECORD_SOURCE", null, app));
		assertTrue(checked() > 0);
	}

	@Test
	public void anUnlistedOrFailedPhoneKeepsItsSourceAndAFailedDownloadStampsNothing() {
		ShadowBuild.setModel("Other");
		start();
		assertTrue(checked() > 0);
		assertNull(Settings.getStringPref("RECORD_SOURCE", null, app));
		controller.destroy();

		ShadowBuild.setModel("Voice One");
		// With FAILED_AUDIOSOURCE already 4, the listed source is not applied, but the check is
		// still stamped. The timestamp is reset first so that this start runs the check again.
		Settings.setIntPref("FAILED_AUDIOSOURCE", 4, app);
		Settings.setLongPref("COMPATIBILITY_CHECK_TIMESTAMP", 0L, app);
		start();
		assertTrue(checked() > 0);
		assertNull(Settings.getStringPref("RECORD_SOURCE", null, app));
		controller.destroy();

		// With the server stopped the download fails, and the timestamp stays at 0 so the check is
		// tried again on the next start.
		server.stop();
		Settings.setLongPref("COMPATIBILITY_CHECK_TIMESTAMP", 0L, app);
		start();
		assertEquals(0L, checked());
	}

	@Test
	public void sendsUsageAfterFiveDaysAndTheConversionOncePurchased() throws Exception {
		Settings.setIntPref("APP_START_COUNT", 3, app);
		// Harvesting began one day ago, so this first start sends nothing. The 300 ms sleep gives
		// any background send time to arrive before the empty check.
		Settings.setLongPref("STATS_HARVEST_START_MILIS", System.currentTimeMillis() - 86400000L, app);
		start();
		controller.destroy();
		Thread.sleep(300);
		assertTrue(server.received().isEmpty());

		Settings.setLongPref("STATS_HARVEST_START_MILIS", System.currentTimeMillis() - 6 * 86400000L, app);
		Settings.setLongPref("PURCHASE_TIME", 1234L, app);
		start();
		// Polls up to 100 times at 50 ms, five seconds in all, until both forms (usage and
		// purchase) have arrived; the final check shows exactly two were received by then.
		for (int i = 0; i < 100 && server.received().size() < 2; i++) {
			Thread.sleep(50);
		}
		String forms = String.join("\n", server.received());
		assertTrue(forms, forms.contains("APP_START_COUNT=3"));
		assertTrue(forms, forms.contains("PURCHASE_TIME=1234"));
		assertEquals(2, server.received().size());
	}
}
