/*
 * Added to a test through @Config, this shadow fails prepare for the VOICE_CALL source and keeps
 * that recorder in refused so its state can be checked afterwards. Stop throws unless the recorder
 * is recording, and also whenever noAudio is set. Both fields are static and outlive a test, so
 * callers must reset noAudio themselves.
 */
package com.ixrino.calrec;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's part: a phone that refuses the voice call source at prepare, and whose recorder
 * stops only while recording, and not at all when it has heard no audio.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

	static ShadowDeviceMediaRecorder refused;
	static boolean noAudio;

	@Override
	protected void prepare() {
		if (getAudioSource() == MediaRecorder.AudioSource.VOICE_CALL) {
			refused = this;
			throw new IllegalStateException("voice call source refused");
		}
		super.prepare();
	}

	@Override
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("not recording");
		}
		if (noAudio) {
			throw new RuntimeException("stop failed: no audio");
		}
		super.stop();
	}
}
