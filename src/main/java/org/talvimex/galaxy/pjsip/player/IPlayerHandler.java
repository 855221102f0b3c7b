/*
 * Contract for starting and stopping playback; both may throw SipService.SameThreadException.
 */
package org.talvimex.galaxy.pjsip.player;

import org.talvimex.galaxy.service.SipService;

public interface IPlayerHandler {

	public void startPlaying() throws SipService.SameThreadException;
	public void stopPlaying() throws SipService.SameThreadException;
	
}
