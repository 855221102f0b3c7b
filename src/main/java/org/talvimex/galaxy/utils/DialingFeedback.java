/*
 * Creates a ToneGenerator on resume and releases it on pause. It uses the voice-call stream when
 * built for use during a call and the DTMF stream otherwise.
 */
package org.talvimex.galaxy.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Holds the key-tone generator while its activity is resumed.
 */
public class DialingFeedback {

	private final Activity context;
	private final boolean inCall;
	private ToneGenerator toneGenerator;

	public DialingFeedback(Activity context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
	}

	public void resume() {
		if (toneGenerator == null) {
			try {
				// 80 is the volume on ToneGenerator's 0–100 scale; a failed creation is logged and
				// leaves the field null, so the next resume tries again.
				toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF, 80);
			} catch (RuntimeException e) {
				Log.w("DialingFeedback", "No tone generator", e);
			}
		}
	}

	public void pause() {
		if (toneGenerator != null) {
			toneGenerator.release();
			// Clearing the field lets the next resume build a new generator.
			toneGenerator = null;
		}
	}
}
