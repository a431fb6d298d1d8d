/*
 * Operations a playback screen offers other components: switching channels, requesting the current
 * program, reaching the player, and showing errors or info.
 */
package com.galvalor.tv.gp.mbl.intarfaces;

import com.galvalor.tv.gp.mbl.tv.VlcPlayer;

public interface PlaybackActivity {
	public void throwToChannel(int direction, boolean withInfo);
	public void requestNewCurrentProgram(int channelId, long date, boolean shouldShow);
	public VlcPlayer getVlcPlayer();
	public void showStreamError(String streamError);
	public void showInfo();
	public void hideInfo();
	public void hideVideoIconContainer();
}
