/*
 * Answers the equalizer parameter queries that Robolectric's shadow has no value for.
 * PARAM_LEVEL_RANGE gets a minimum of -1500 and a maximum of 1500, packed as two shorts. Every
 * other unknown parameter gets a single 0, so each band reads flat. Values the parent shadow
 * already knows are passed through unchanged.
 */
package com.ixrino.calrec;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The host's part: Robolectric's equalizer knows no band levels, which the player reads before it
 * raises them. Levels start flat, within -15..15 dB.
 */
@Implements(Equalizer.class)
public class ShadowEqualizerBands extends ShadowEqualizer {

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		Optional<ByteBuffer> known = super.getDefaultParameter(parameter);
		if (known.isPresent()) {
			return known;
		}
		// The parameter id is read at index 0 in native byte order. duplicate() leaves the
		// caller's buffer order and position untouched.
		int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
		byte[] value = param == Equalizer.PARAM_LEVEL_RANGE
				? AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))
				: AudioEffect.shortToByteArray((short) 0);
		return Optional.of(ByteBuffer.wrap(value).asReadOnlyBuffer());
	}
}
