/*
 * Contract for recorders: start, stop, and add recording details to a broadcast Intent.
 */
package org.talvimex.galaxy.pjsip.recorder;

import android.content.Intent;

public interface IRecorderHandler {
    public static int INVALID_RECORDER = -1;
	public void startRecording();
	public void stopRecording();
	public void fillBroadcastWithInfo(Intent intent);
	
}
