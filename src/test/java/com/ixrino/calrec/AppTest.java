package com.ixrino.calrec;

import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;

import com.ixrino.calrec.bo.Recording;
import com.ixrino.calrec.util.Cache;
import com.ixrino.calrec.util.RecordManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** An audio file with its metadata, saved through RecordManager. */
	protected Recording saveRecording(int recType, String number, String name, long start, long duration) throws Exception {
		RecordManager manager = RecordManager.getInstance(app);
		File file = manager.getNewRecordFile(recType);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		Recording recording = new Recording(recType);
		recording.setPathToRecord(file.getAbsolutePath());
		recording.setCallerNumber(number);
		recording.setName(name);
		recording.setRecordingStart(start);
		recording.setRecordingEnd(start + duration);
		manager.saveRecordingMetadata(recording);
		// metadata files are named by the clock
		SystemClock.sleep(10);
		return recording;
	}
}
