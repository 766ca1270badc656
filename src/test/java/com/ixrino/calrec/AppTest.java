/*
 * Base class of the Robolectric tests. Before each test it takes the application, clears the
 * record cache, mounts external storage, makes every media file report 60 seconds, and runs
 * AsyncTask background work on the calling thread. Subclasses call installUnlocker to reach pro,
 * saveRecording to put a file and its metadata where RecordManager looks, and idleUntil to wait
 * for results posted to the main looper.
 */
package com.ixrino.calrec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Environment;

import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.util.Cache;
import com.ixrino.calrec.util.RecordManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * What every test shares: a fresh record cache and recordings saved as the service saves them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		// the lists are cached in statics, which outlive one test's files
		Cache.clearCache();
		// a phone with its storage mounted, where RecordManager writes first
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a duration of 60000 ms, so media lengths read during a test are
		// known.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// tasks run their background part at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Installs the pro unlocker, signed with the app's own key: the one way to pro. */
	protected void installUnlocker() throws Exception {
		// The bytes only need to match between the two packages.
		Signature key = new Signature("0a0b0c");
		PackageManager packages = app.getPackageManager();
		PackageInfo own = packages.getPackageInfo(app.getPackageName(), 0);
		own.signatures = new Signature[] { key };
		// The app's own package info is reinstalled so that it carries the shared signature.
		shadowOf(packages).installPackage(own);
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.ixrino.calrec.pro";
		unlocker.signatures = new Signature[] { key };
		shadowOf(packages).installPackage(unlocker);
	}

	/** Runs the main looper until the condition holds, for work that other threads post back. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 100 rounds of 20 ms, about two seconds, without failing; the caller's
		// assert then reports the problem.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An audio file with its metadata, saved through RecordManager. */
	protected Recording saveRecording(int recType, String number, String name, long start, long duration) throws Exception {
		RecordManager manager = RecordManager.getInstance(app);
		// The file comes from RecordManager, so it lands where the listing reads.
		File file = manager.getNewRecordFile(recType);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A small non-empty file, so the recording exists on disk.
			out.write(new byte[] { 1, 2, 3 });
		}
		Recording recording = new Recording(recType);
		recording.setPathToRecord(file.getAbsolutePath());
		recording.setCallerNumber(number);
		recording.setName(name);
		recording.setRecordingStart(start);
		recording.setRecordingEnd(start + duration);
		manager.saveRecordingMetadata(recording);
		// metadata files are named by the wall clock
		Thread.sleep(3);
		return recording;
	}
}
