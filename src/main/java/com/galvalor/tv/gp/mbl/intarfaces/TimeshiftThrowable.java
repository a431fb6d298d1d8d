/*
 * Jumps playback to a channel at a given timestamp.
 */
package com.galvalor.tv.gp.mbl.intarfaces;

public interface TimeshiftThrowable {
	public void throwToTimeshift(int channelId, long timestamp);
}
