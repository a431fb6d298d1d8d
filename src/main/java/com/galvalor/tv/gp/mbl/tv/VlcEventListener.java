/*
 * Reacts to libVLC player events for the playback activity, keeping the activity's VlcPlayer
 * playBackStalled flag and its media control state in step with them. An unexpected stop schedules
 * a playback reload two seconds later on a timer, and a newer stop replaces any reload still
 * waiting. The player is fetched again from the activity for every event, and release cancels a
 * reload that has not yet fired.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.app.Activity;
import android.util.Log;

import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.intarfaces.PlaybackActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

public class VlcEventListener implements MediaPlayer.EventListener {

    private PlaybackActivity mContext;
    /**
     * Holds the one reload still waiting to run, or null when none is pending.
     */
    private Timer reloadTimer;

    public VlcEventListener(PlaybackActivity context) {
        this.mContext = context;
    }

    public void release() {
        if(reloadTimer != null) {
            this.reloadTimer.cancel();
            this.reloadTimer = null;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        try {
            final VlcPlayer vlcPlayer = this.mContext.getVlcPlayer();

            switch (event.type) {
                case MediaPlayer.Event.Playing: {
                    // Only vod playback clears the stalled flag on Playing; otherwise it is
                    // cleared when buffering reaches 100 percent.
                    if(vlcPlayer.vlcMediacontrol.vod)
                    {
                        vlcPlayer.playBackStalled = false;
                    }
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Playing");
                    break;
                }
                case MediaPlayer.Event.Paused: {
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Paused");

                    vlcPlayer.playBackStalled = true;
                    break;

                }
                case MediaPlayer.Event.Stopped: {

                    vlcPlayer.playBackStalled = true;
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Stopped");
                    // ignoreOneStopEvent skips exactly one Stopped event and then resets itself,
                    // so that stop schedules no reload.
                    if(vlcPlayer.ignoreOneStopEvent) {
                        vlcPlayer.ignoreOneStopEvent = false;
                        break;
                    }

                    // Reload playback after a short delay, replacing any pending reload
                    try {

                        // Cancelling the earlier timer means several stops within two seconds lead
                        // to a single reload, timed from the last of them.
                        if(reloadTimer != null) {
                            this.reloadTimer.cancel();
                            reloadTimer = null;
                        }

                        this.reloadTimer = new Timer();
                        this.reloadTimer.schedule(  new TimerTask() {
                            @Override
                            public void run() {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.reloadPlayback();
                                    }
                                });
                            }
                        }, 2000);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;

                }
                case MediaPlayer.Event.Buffering: {
                    Log.d("MOOVI", "Event: MediaPlayer.Event.Buffering");

                    vlcPlayer.playBackStalled = true;
                    vlcPlayer.vlcMediacontrol.playbackWaiting();
                    final float bufferingPercent = event.getBuffering();
                    Log.d("MOOVI", "Event: Percent - "+ Float.toString(bufferingPercent));


                    // Only a buffering value of exactly 100 marks playback as running again and
                    // clears the start cache; any lower value leaves it stalled and waiting.
                    if (bufferingPercent == 100.0f)
                    {
                        vlcPlayer.playBackStalled = false;
                        vlcPlayer.vlcMediacontrol.playbackOk();
                        //clear cache
                        try {
                            ((Moovi) ((Activity) this.mContext).getApplicationContext()).clearStartCache();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }

                case MediaPlayer.Event.EndReached: {
                    vlcPlayer.playBackStalled = true;
                    Log.d("MOOVI", "Event: MediaPlayer.Event.EndReached");
                    break;
                }
            }
        }
        catch (Exception e) {
            // Exceptions from handling an event, such as a null player, are printed and not passed
            // back into the libVLC callback.
            e.printStackTrace();
        }
    }

}
