/*
 * Drives an on-screen control panel for libVLC playback in three modes, live channel, archive
 * (timeshifted programme) and video on demand, chosen by the live and vod flags. The host activity
 * supplies the MediaPlayer and VlcPlayer and then attaches the panel to a video frame, which
 * inflates it and wires its touch, click and seek handlers. While a mode is set, a one-second
 * CountDownTimer redraws the timeline, time labels and buttons from getPlayProgress, which reads
 * the current programme or film from the application's user, and a five-second Timer fades the
 * panel out. Film seeks go straight to the MediaPlayer and programme seeks go through
 * startTimeshift; fast-rewind steps accumulate and are applied two seconds after the last one.
 * Playback callbacks toggle the buffering bar and the needToReloadOnTouch flag that decides what
 * the centre button does.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.FastRewindButton;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.intarfaces.PlaybackActivity;
import com.galvalor.tv.gp.mbl.models.Film;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

public class VlcMediacontrol {
    /**
     * Inflated panel; nearly every method looks views up through it, so they expect attachToView
     * to have run with a non-null frame.
     */
    View controlPanel;
    /**
     * Frame the panel was last attached to, or null after detaching; playbackOk reads its context.
     */
    ViewGroup mVideoFrame;
    Film currentFilm;
    Moovi mooviApp;
    Program currentProgram;

    /**
     * Half of the dot's pixel width, subtracted from the dot's left margin so the dot is centred
     * on the end of the played line.
     */
    int timelineDotMargin = 0;
    Timer mFastRewindTimer;
    /**
     * Seconds of fast-rewind collected but not yet applied; while non-zero, setProgressBar skips
     * its refresh so the previewed position stays on screen.
     */
    int fast_rewind_time = 0;
    /**
     * Seconds per fast-rewind step; the rewind area uses its negative.
     */
    int FAST_REWIND_STEP = 30;
    VlcPlayer mVlcPlayer;
    MediaPlayer mMediaPlayer;
    ImageView mediacontrolPlug;
    CountDownTimer intervalTimer;
    Timer timelineCollapseTimer;
    Timer hideTimer;
    /**
     * Together with vod this picks the mode: live alone is live, vod alone is video on demand, and
     * neither is archive playback.
     */
    boolean live = false;
    boolean vod = false;
    public boolean controlVisible = true;
    PlaybackActivity mContext;
    /**
     * Set after an error, a buffering wait or a wait for a start command; it stops the panel from
     * hiding and makes the centre button reload playback instead of toggling pause.
     */
    boolean needToReloadOnTouch = false;
    /**
     * True while the panel was shown through showControlAndDontHide; the fullscreen button checks
     * it so it does not re-arm auto-hide.
     */
    public boolean blockHidingOfControl = false;

    public VlcMediacontrol( PlaybackActivity context){
        this.mContext = context;
        // The context must be an Activity as well as a PlaybackActivity, since it is cast here and
        // in many handlers.
        mooviApp = (Moovi) ((Activity)mContext).getApplication();
    }

    public void setMediaPlayer(MediaPlayer mMediaPlayer){
        this.mMediaPlayer = mMediaPlayer;
    }
    public void setPlayerService(VlcPlayer mVlcPlayer){
        this.mVlcPlayer = mVlcPlayer;
    }
    /**
     * Drops both player references, detaches the panel, which also cancels its timers, and stops
     * any pending fast-rewind seek.
     */
    public void clear(){
        setMediaPlayer(null);
        setPlayerService(null);
        attachToView(null);
        if(mFastRewindTimer!=null)
            mFastRewindTimer.cancel();
    }

    public void attachToView(ViewGroup viewGroup){
        // A null frame means detach: the panel is removed and the refresh, hide and collapse
        // timers are cancelled so none of them keeps updating removed views.
        if(viewGroup == null) {
            if(controlPanel != null && mVideoFrame != null)
                mVideoFrame.removeView(controlPanel);
            if(intervalTimer != null )
                intervalTimer.cancel();
            if(hideTimer != null )
                hideTimer.cancel();
            if(timelineCollapseTimer != null )
                timelineCollapseTimer.cancel();
        } else {
            if (mVlcPlayer != null && mContext != null)
                timelineDotMargin = ((Activity) mContext).getResources().getDimensionPixelSize(R.dimen.mediacontrol_dot_width) / 2;
            // The panel is inflated and wired only when the frame has none yet; attaching again to
            // a frame that already holds one keeps the existing controlPanel and its listeners.
            if (viewGroup.findViewById(R.id.mediacontrol_container) == null) {
                controlPanel = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vlc_mediacontrol, null);
                mediacontrolPlug = (ImageView) controlPanel.findViewById(R.id.main_center_button);
                addKeyHandlers();
                viewGroup.addView(controlPanel);
                addTouchListener();
                // Taps on the frame that no panel control consumes toggle the panel.
                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (controlVisible)
                            hideControl();
                        else
                            showControl();
                    }
                });


            }
            // mVlcPlayer is used here without a null check, so setPlayerService must be called
            // before a non-null attach.
            mVlcPlayer.setBufferingProgressBar((ProgressBar) controlPanel.findViewById(R.id.buffering_progress_bar));
        }
        mVideoFrame = viewGroup;
    }


    /**
     * Returns the play position as a fraction of the current programme or film, clamped to at most
     * 1, and refreshes the currentProgram and currentFilm fields that setPlaytime and the seek
     * code read afterwards.
     */
    public float getPlayProgress(){
        float progress = 0;
        currentProgram = getCurrentProgram();
        currentFilm = getCurrentFilm();
        if(live){
            if(currentProgram != null) {
                // In live mode the play position is the wall clock, so the timeline follows the
                // broadcast itself.
                mVlcPlayer.playTime = System.currentTimeMillis();
                if(currentProgram != null && currentProgram.duration != 0 && currentProgram.timeStart != null){
                    // Elapsed milliseconds divided by the duration in seconds times 1000: a
                    // programme that began 900 s ago with duration 3600 gives 0.25.
                    progress = (float) (System.currentTimeMillis() - currentProgram.timeStart.getTime()) / (currentProgram.duration * 1000);
                    if(progress > 1) { //начинаем новую программу
                        if (mContext != null && currentProgram.timeEnd != null)
                            mVlcPlayer.requestNewCurrentProgram(currentProgram.timeEnd.getTime());
                        progress = 1;
                    }
                }
            }
        } else if(vod){

            if(currentFilm != null){
                // The player's length is preferred once known; a length of 0 or less keeps the
                // stored duration.
                if(mMediaPlayer.getLength() > 0)
                    currentFilm.duration = mMediaPlayer.getLength();
                // Film duration and playTime are both milliseconds from the film start, so 300000
                // of 1200000 gives 0.25; a zero duration leaves 0.
                if(currentFilm.duration > 0)
                    progress = (float) mVlcPlayer.playTime / currentFilm.duration;
            }
        } else {
            // Archive mode measures the player's timeshift position, an epoch millisecond, from
            // the programme start, in the same units as the live branch.
            if(currentProgram != null){
                if(currentProgram.duration != 0) {
                    progress = (float) (mVlcPlayer.playTime - currentProgram.timeStart.getTime()) / (currentProgram.duration * 1000);
                    if(progress > 1) { //начинаем новую программу
                        if (mVlcPlayer != null && currentProgram.timeEnd != null)
                            mVlcPlayer.requestNewCurrentProgram(currentProgram.timeEnd.getTime());
                        progress = 1;
                    }
                }
            }
        }
        return progress;
    }
    /**
     * Each mode setter restarts the refresh timer and sets button alphas; a button below full
     * alpha is one activateControl ignores.
     */
    public void setLive(){
        checkProgressBar();
        controlPanel.findViewById(R.id.to_live_button).setVisibility(View.VISIBLE);
        // In live mode both to-live and next are dimmed, so neither acts.
        controlPanel.findViewById(R.id.to_live_button).setAlpha(0.5f);
        controlPanel.findViewById(R.id.next_program).setAlpha(0.5f);


        live = true;
        vod = false;

    }
    public void setVod(){

        checkProgressBar();
        // Video on demand hides the to-live button entirely.
        controlPanel.findViewById(R.id.to_live_button).setVisibility(View.GONE);
        controlPanel.findViewById(R.id.next_program).setAlpha(0.5f);


        live = false;
        vod = true;
    }
    public void setArchive(){
        checkProgressBar();
        controlPanel.findViewById(R.id.to_live_button).setVisibility(View.VISIBLE);
        // Archive makes to-live fully active so the user can return to the broadcast.
        controlPanel.findViewById(R.id.to_live_button).setAlpha(1);


        live = false;
        vod = false;
    }

    /**
     * Any exception while reading the user, such as having no current user, yields null.
     */
    public Program getCurrentProgram(){
        Program result = null;
        try {
            result = mooviApp.getCurrentUser().currentProgram;
        } catch (Exception ex){

        }
        return result;
    }
    public Film getCurrentFilm(){
        Film result = null;
        try {
            result = mooviApp.getCurrentUser().currentVideo;
        } catch (Exception ex){

        }
        return result;
    }

    /**
     * Shows the panel without arming auto-hide; used while playback needs the user's attention.
     */
    public void showControlAndDontHide(){
        blockHidingOfControl = true;
        showControl(false);
    }
    /**
     * Clears the no-hide flag so the panel fades out again after the timeout.
     */
    public void showControl(){
        blockHidingOfControl = false;
        showControl(true);
    }
    public void showControl(boolean needToHide) {
        controlPanel.animate().alpha(1).start();
        controlVisible = true;

        // Cancelling first leaves at most one pending hide, so each call restarts the five-second
        // countdown.
        if(hideTimer!=null)
            hideTimer.cancel();
        if(needToHide){
            hideTimer = new Timer();
            hideTimer.schedule(new TimerTask() {  // прячем элементы управления
                @Override
                public void run() {
                    try {
                        // This runs on the Timer thread, so hideControl is posted to the UI
                        // thread, where views may change. Any exception here is swallowed.
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideControl();
                            }
                        });
                    } catch (Exception ex ){
                    }
                }
            }, 5000);
        }

        Activity context = (Activity) mContext;
        // Status bar and info overlay are refreshed only while a player is attached.
        if(mVlcPlayer != null && context != null) {
            mooviApp.checkStatusBar(context);
            ((PlaybackActivity)context).showInfo();
        }
        // Fast-rewind areas are resized on every show because their width depends on the current
        // orientation.
        updateFastRewindArea();
        checkPlayIcon();
    }
    /**
     * Gives both fast-rewind touch areas the portrait or landscape width resource.
     */
    public void updateFastRewindArea(){
        Activity context = (Activity) mContext;
        int fastRewindWidth = context.getResources().getDimensionPixelSize(R.dimen.medaicontrol_fast_rewind_width_portrait);
        Log.d("MOOVI", "fastRewindWidth = " + fastRewindWidth);
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            fastRewindWidth = context.getResources().getDimensionPixelSize(R.dimen.medaicontrol_fast_rewind_width_landscape);

        Log.d("MOOVI", "fastRewindWidth = " + fastRewindWidth);
        View btn = controlPanel.findViewById(R.id.fast_ffwd);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        params.width = fastRewindWidth;
        btn.setLayoutParams(params);


        btn = controlPanel.findViewById(R.id.fast_rew);
        params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        params.width = fastRewindWidth;
        btn.setLayoutParams(params);


    }
    public void setTopMargin(int topMargin){
        // Shifts the inner container down by the given pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlPanel.findViewById(R.id.mediacontrol_container).getLayoutParams();
        params.topMargin = topMargin;
        controlPanel.findViewById(R.id.mediacontrol_container).setLayoutParams(params);
    }
    public void hideControl() {
        // Hides only during normal playback: paused, waiting for a start command or needing reload
        // keeps the panel up so the centre button stays reachable.
        if(mVlcPlayer!= null && mContext != null && !mVlcPlayer.playBackPaused
                && !mVlcPlayer.waitForStartCommand && !needToReloadOnTouch) {
            // The flag changes at once; runOnUiThread runs the fade immediately when already on
            // the UI thread and posts it otherwise.
            controlVisible = false;
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlPanel.animate().alpha(0).start();
                }
            });

            mooviApp.checkStatusBar((Activity) mContext);
            mContext.hideInfo();
            checkPlayIcon();
        }
    }
    /**
     * Sets the prev and next alphas, and with them whether activateControl lets those buttons act,
     * then updates orientation handling and the fullscreen icon.
     */
    public void checkControlButtons(){
        Program currentProgram = getCurrentProgram();
        Film currentFilm = getCurrentFilm();

        if(!vod && currentProgram != null && currentProgram.channel != null && currentProgram.channel.hasRecord){
            // For channels with recordings, next stays dimmed until the current time passes the
            // programme's end; prev is always active.
            if(currentProgram.timeEnd!= null && System.currentTimeMillis() < currentProgram.timeEnd.getTime())
                controlPanel.findViewById(R.id.next_program).setAlpha(.5f);
            else
                controlPanel.findViewById(R.id.next_program).setAlpha(1);

            controlPanel.findViewById(R.id.prev_program).setAlpha(1);

        } else if(vod && currentFilm != null){
            // In video on demand the buttons follow whether the film has a previous or next
            // episode.
            controlPanel.findViewById(R.id.prev_program).setAlpha((currentFilm.hasPrevSerie()?1:0.5f));
            controlPanel.findViewById(R.id.next_program).setAlpha((currentFilm.hasNextSerie()?1:0.5f));
        } else {
            controlPanel.findViewById(R.id.prev_program).setAlpha(.5f);
            controlPanel.findViewById(R.id.next_program).setAlpha(.5f);
        }


        try {
            boolean autoRotate = getRotationScreenFromSettingsIsEnabled();
            // A pending orientation reset releases the forced orientation only when system
            // auto-rotate is on; the flag is cleared either way.
            if (mooviApp.needToResetOrientation) {
                if (autoRotate)
                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                mooviApp.needToResetOrientation = false;
            }
            ((ImageView) controlPanel.findViewById(R.id.fullscreen_button_icon)).setImageResource(((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.partscreen : R.drawable.fullscreen);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Refreshes the rewind buttons and the centre button's image and click action; setProgressBar
     * calls it on every tick, so the listeners are reinstalled each second.
     */
    public void checkPlayIcon(){
        ((FastRewindButton) controlPanel.findViewById(R.id.fast_rew)).setLeftOrientation();

        ((FastRewindButton) controlPanel.findViewById(R.id.fast_rew)).show();
        ((FastRewindButton) controlPanel.findViewById(R.id.fast_ffwd)).show();

        // Forward is disabled in live mode since the broadcast has no future to skip to.
        if(live){
            ((FastRewindButton) controlPanel.findViewById(R.id.fast_ffwd)).disable();
        } else {
            ((FastRewindButton) controlPanel.findViewById(R.id.fast_ffwd)).enable();
        }


        // Without a player the centre button keeps its previous image and listener.
        if(mVlcPlayer == null)
            return;
        if(mVlcPlayer.playBackPaused || mVlcPlayer.waitForStartCommand || needToReloadOnTouch) {
            User currentUser =  mooviApp.getCurrentUser();
            boolean needToShowLock;
            // In video on demand with a valid user but no selected film the centre button is made
            // invisible.
            if(vod && currentUser.valid && currentUser.currentVideo == null) {
                mediacontrolPlug.setAlpha(0f);
                needToShowLock = false;
            } else {
                mediacontrolPlug.setAlpha(1f);
                // Lock state comes from the film or the current channel; a channel id not found
                // among the user's channels counts as locked, and an invalid user never shows the
                // lock.
                if(currentUser.valid) {
                    if(vod)
                        needToShowLock = currentUser.currentVideo.locked;
                    else
                        needToShowLock = currentUser.getChannelById(currentUser.currentChannelId)==null?true : currentUser.getChannelById(currentUser.currentChannelId).locked;
                } else
                    needToShowLock = false;
            }
            mediacontrolPlug.setImageResource(needToShowLock ? R.drawable.locked_big_icon: R.drawable.play_big_icon);



            // In reload mode a tap flashes the button's overlay and restarts playback instead of
            // toggling pause.
            if(needToReloadOnTouch) {
                mediacontrolPlug.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup)v.getParent()).getChildAt(0).setAlpha(1);
                        ((ViewGroup)v.getParent()).getChildAt(0).animate().alpha(0).start();

                        mVlcPlayer.reloadPlayback();
                    }
                });
            }
        } else {
            // While playing, the centre image is the pause one.
            mediacontrolPlug.setImageResource(R.drawable.paused_big_icon);
        }

        // Outside reload mode a tap toggles pause and keeps the panel up; a tap on a hidden or
        // dimmed panel only reveals it through activateControl.
        if(!needToReloadOnTouch) {
            mediacontrolPlug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activateControl(v)) return;
                    ((ViewGroup) v.getParent()).getChildAt(0).setAlpha(1);
                    ((ViewGroup) v.getParent()).getChildAt(0).animate().alpha(0).start();

                    mVlcPlayer.playPausePlayback();
                    showControlAndDontHide();
                }
            });
        }

        mediacontrolPlug.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any running refresh with a CountDownTimer that calls setProgressBar every second;
     * onFinish restarts it after 20 s, so it repeats until cancelled.
     */
    private void checkProgressBar(){
        if(intervalTimer!=null)
            intervalTimer.cancel();
        intervalTimer = new CountDownTimer(20*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                setProgressBar();
            }
            public void onFinish() {
                 cancel();
                start();
            }
        }.start();
    }
    /**
     * Applies each animated width to the played line and moves the dot so its centre sits on the
     * line's end; a width of 200 with a 24 px dot gives a left margin of 188. A null view is
     * skipped.
     */
    private class MyWidthAnimator implements ValueAnimator.AnimatorUpdateListener {

        View mTimelineDot;
        View mTimeline;

        public void setAnimatedViews(View timelineDot, View timeline) {
            mTimelineDot = timelineDot;
            mTimeline = timeline;
        }

        public void onAnimationUpdate(ValueAnimator animation) {
            // Exceptions from a frame, such as a view with other layout params, are printed and
            // the frame is skipped.
            try {
                int newWidth = Math.round((Float) animation.getAnimatedValue());
                if (mTimelineDot != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTimelineDot.getLayoutParams();
                    params.setMargins(newWidth - timelineDotMargin, 0, 0, 0);
                    mTimelineDot.setLayoutParams(params);
                }
                if (mTimeline != null) {
                    ViewGroup.LayoutParams params = mTimeline.getLayoutParams();
                    params.width = newWidth;
                    mTimeline.setLayoutParams(params);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }


    }


    /**
     * Handles dragging and tapping on the timeline row; the anonymous listener keeps the bar
     * width, the chosen pixel and whether the finger moved between events.
     */
    private void addTouchListener(){
        controlPanel.findViewById(R.id.firstline_container).setOnTouchListener(new View.OnTouchListener() {
            int totalWidth = 0;
            int jumpToTimeInPx = 0;
            boolean wasMoved = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the panel is faded, a touch only reveals it.
                if(controlPanel.getAlpha() < 1){
                    showControl();
                    return true;
                }


                float newProgress = 0;
                if(live) {
                    Program program = getCurrentProgram();
                    if(program == null)
                        return true;
                    // In live mode newProgress is the fraction of the programme still in the
                    // future: 900 s left of 3600 gives 0.25. In other modes it stays 0.
                    int embargoTimeInSecond = (int) ((program.timeEnd.getTime() - System.currentTimeMillis()) / 1000);
                    newProgress =(float)embargoTimeInSecond/ program.duration;
                    // Live seeking is allowed only if the programme or its channel has a
                    // recording.
                    if(!program.hasRecord && !program.channel.hasRecord)
                        return true;
                }



                switch(event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        totalWidth = controlPanel.findViewById(R.id.timeline_container).getWidth(); // totalWidth - все допустимое пространство полосы

                        // Moves outside the bar are ignored and keep the last position.
                        if(event.getX() > totalWidth || event.getX() < 0)
                            return true;

                        // A drag past the live edge is clamped to it: a 1000 px bar with 0.25
                        // still to come stops at 750 px.
                        if(event.getX() > (totalWidth * (1-newProgress)))
                            jumpToTimeInPx = (int) (totalWidth * (1-newProgress));
                        else
                            jumpToTimeInPx = (int) event.getX();

                        Log.d("MOOVI", "!" + jumpToTimeInPx);
                        drawTimeline(jumpToTimeInPx);

                        // The time label previews the dragged position without seeking.
                        setPlaytime((float)jumpToTimeInPx/totalWidth);
                        wasMoved = true;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Down records the position and stops the refresh and hide timers so the
                        // drag is neither overwritten nor hidden.
                        jumpToTimeInPx =(int) event.getX();
                        totalWidth = controlPanel.findViewById(R.id.timeline_container).getWidth();
                        // останавливаем таймер обновления прогресс бара
                        if(intervalTimer!=null)
                            intervalTimer.cancel();

                        // останавливаем таймер автоматического скрывания пейнела
                        if(hideTimer!= null)
                            hideTimer.cancel();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // при смещении точно на последней позиции - швыряем на эфир
                        if(!vod && event.getX() >= totalWidth * (1-newProgress)) {
                            // Outside video on demand the edge is the live point in live mode and
                            // the bar's end in archive, so releasing there returns to the live
                            // channel; nothing happens if live is already playing.
                            if (!mVlcPlayer.isLivePlaying())
                                mContext.throwToChannel(mooviApp.getCurrentUser().currentChannelId, true);
                        }
                        else {
                            // Width is read again because a tap without a move may have started
                            // before layout changed.
                            totalWidth = controlPanel.findViewById(R.id.timeline_container).getWidth();
                            float progressToEventX = (float)jumpToTimeInPx/totalWidth;

                            Log.d("MOOVI", "jumpToTimeInPx = " + jumpToTimeInPx +", totalWidth = " + totalWidth);
                            if(mVlcPlayer != null) {
                                processTimelineMove(progressToEventX);
                            }
                        }
                        // showControl re-arms the auto-hide stopped on down.
                        showControl();
                        // A dragged dot is already in place; a plain tap animates it from where it
                        // was.
                        if(wasMoved) {
                            drawTimeline(jumpToTimeInPx);
                        } else
                            animateTimeline(jumpToTimeInPx);
                        setPlaytime((float) jumpToTimeInPx/ totalWidth);
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Converts a bar fraction into a seek. Films: milliseconds into the film, resuming if paused,
     * then restarting the refresh stopped on touch. Programmes: timeStart plus fraction of
     * duration, so 0.5 of 3600 s is 1800000 ms after start, handed to startTimeshift.
     */
    private void processTimelineMove(float progressToEventX) {
        if (vod) {
            currentFilm = getCurrentFilm();
            if(currentFilm != null) {
                mVlcPlayer.playTime = Math.round(currentFilm.duration * progressToEventX);
                Log.d("MOOVI", "set new position = " + mVlcPlayer.playTime);
                try {
                    if (mVlcPlayer.playBackPaused)
                        mVlcPlayer.playPausePlayback();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                mMediaPlayer.setTime(mVlcPlayer.playTime);
                checkProgressBar();
            }
        } else {
            // Uses the currentProgram field as last refreshed by getPlayProgress.
            if(currentProgram != null) {
                mVlcPlayer.playTime = currentProgram.timeStart.getTime() + (long) (currentProgram.duration * progressToEventX * 1000);
                mVlcPlayer.startTimeshift(mVlcPlayer.playTime);
                setPlaytime(0);
            }
        }
    }
    /**
     * Per-second refresh; skipped while a fast-rewind is pending so the preview position stays on
     * screen.
     */
    private void setProgressBar(){
        if(fast_rewind_time!=0)
            return;

        checkControlButtons();
        checkPlayIcon();

        // A stalled player keeps the timeline frozen unless it is waiting for a start command.
        if(mVlcPlayer != null && mVlcPlayer.playBackStalled && !mVlcPlayer.waitForStartCommand)
            return;

        float totalWidth = controlPanel.findViewById(R.id.timeline_container).getWidth();

        animateTimeline(Math.round(getPlayProgress() * totalWidth));

        Program program = getCurrentProgram();
        View view = controlPanel.findViewById(R.id.timeline_line_deny_future);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if(live && program != null && program.timeEnd!=null) {
            int embargoTimeInSecond = (int) ((program.timeEnd.getTime() - System.currentTimeMillis()) / 1000);

            if(embargoTimeInSecond > 0) {
                // Future block width is remaining seconds over duration times bar width: 900 of
                // 3600 on a 1000 px bar gives 250 px.
                int width = (int) (totalWidth * embargoTimeInSecond / program.duration);
                animateFutureBlockTimeline(width);
            } else
                animateFutureBlockTimeline(0);
        } else
            animateFutureBlockTimeline(0);
        view.setLayoutParams(params);

        // Ratio 0 makes the labels use the player's playTime.
        setPlaytime(0);
    }

    /**
     * Places the dot and played line at once, without animation; used while dragging and during
     * fast-rewind previews.
     */
    private void drawTimeline(int jumpToTimeInPx){
        RelativeLayout.LayoutParams timelineDotParam = (RelativeLayout.LayoutParams) controlPanel.findViewById(R.id.timeline_dot).getLayoutParams();
        timelineDotParam.setMargins(jumpToTimeInPx - timelineDotMargin, 0, 0, 0);
        controlPanel.findViewById(R.id.timeline_dot).setLayoutParams(timelineDotParam);


        ViewGroup.LayoutParams params = controlPanel.findViewById(R.id.timeline_line_pass).getLayoutParams();
        params.width = jumpToTimeInPx;
        controlPanel.findViewById(R.id.timeline_line_pass).setLayoutParams(params);
    }

    /**
     * Animates the played line and dot from the line's current rendered width to the target width.
     */
    private void animateTimeline(int width){
        int viewtWidth = controlPanel.findViewById(R.id.timeline_line_pass).getWidth();
        ValueAnimator anim = ObjectAnimator.ofFloat(viewtWidth, width);
        MyWidthAnimator animator = new MyWidthAnimator();
        animator.setAnimatedViews(controlPanel.findViewById(R.id.timeline_dot), controlPanel.findViewById(R.id.timeline_line_pass));
        anim.addUpdateListener(animator);
        anim.start();
    }
    /**
     * Same animation for the future-block line, which has no dot.
     */
    private void animateFutureBlockTimeline( int width){
        int viewtWidth = controlPanel.findViewById(R.id.timeline_line_deny_future).getWidth();
        ValueAnimator anim = ObjectAnimator.ofFloat(viewtWidth, width);
        MyWidthAnimator animator = new MyWidthAnimator();
        animator.setAnimatedViews(null, controlPanel.findViewById(R.id.timeline_line_deny_future));
        anim.addUpdateListener(animator);
        anim.start();
    }

    /**
     * Labels are reset to the zero string first and stay so when there is no film, or no programme
     * with a start. Ratio 0 reads playTime; any other ratio is a position on the bar.
     */
    private void setPlaytime(float playTimeRatio) {

        // вот тут время устанавливаем
        ((TextView) controlPanel.findViewById(R.id.playtime_current)).setText(R.string.zero_time);
        ((TextView) controlPanel.findViewById(R.id.playtime_total)).setText(R.string.zero_time);

        if(vod) {
            if(currentFilm != null) {
                int timeInSeconds;
                // Film durations are milliseconds: ratio 0.5 of 1200000 gives 600 s.
                if(playTimeRatio == 0)
                    timeInSeconds = (int) (mVlcPlayer.playTime/1000);
                else
                    timeInSeconds = Math.round(currentFilm.duration * playTimeRatio/1000f);
                String playTime = secToMin(timeInSeconds);
                ((TextView) controlPanel.findViewById(R.id.playtime_current)).setText(playTime);

                playTime = secToMin(Math.round(currentFilm.duration/1000l));
                ((TextView) controlPanel.findViewById(R.id.playtime_total)).setText(playTime);
            }
        } else if(currentProgram != null && currentProgram.timeStart != null){
            int timeInSeconds;
            // Programme durations are seconds: ratio 0.5 of 3600 gives 1800.
            if(playTimeRatio == 0)
                timeInSeconds = (int) ((mVlcPlayer.playTime - currentProgram.timeStart.getTime())/1000);
            else
                timeInSeconds = (int) (currentProgram.duration * playTimeRatio);
            String playTime = secToMin(timeInSeconds);
            ((TextView) controlPanel.findViewById(R.id.playtime_current)).setText(playTime);

            playTime = secToMin(currentProgram.duration);
            ((TextView) controlPanel.findViewById(R.id.playtime_total)).setText(playTime);
        }
    }

    /**
     * Formats seconds as [h:]mm:ss with hours only when non-zero: 3725 gives 1:02:05 and 65 gives
     * 01:05; fractions of a second are dropped.
     */
    private String secToMin(float seconds){
        int hours = (int) ((seconds-seconds%3600)/3600);
        seconds = seconds - hours*3600;
        int minutes =  (int) (seconds / 60);
        int secs = (int) (seconds - minutes*60);
        String result = hours > 0 ? ""+hours+":" : "";
        result += (minutes < 10 ? "0": "")+minutes+":"+(secs < 10?"0":"")+secs;
        return result;
    }


    private void addKeyHandlers() {
        // Both fast-rewind areas repeat steps while held, with opposite signs.
        controlPanel.findViewById(R.id.fast_rew).setOnTouchListener(new FwdButtonPress(-1* FAST_REWIND_STEP));
        controlPanel.findViewById(R.id.fast_ffwd).setOnTouchListener(new FwdButtonPress(FAST_REWIND_STEP));
        controlPanel.findViewById(R.id.next_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dimmed buttons and taps on a hidden panel do nothing beyond showing the panel.
                if(activateControl(v)) return;
                ((ViewGroup)v).getChildAt(0).setAlpha(1);
                ((ViewGroup)v).getChildAt(0).animate().alpha(0).start();
                Film film = getCurrentFilm();
                currentProgram = mooviApp.getCurrentUser().currentProgram;
                if(!vod && currentProgram != null && mVlcPlayer!=null){
                    // The next programme is the cached one starting exactly at the current end;
                    // without a match nothing changes. The casts need a TvActivity outside video
                    // on demand and a VideoActivity inside it.
                    for(Program program : ((TvActivity)mContext).programsCache){
                        if(program.timeStart.getTime() == currentProgram.timeEnd.getTime()){
                            mooviApp.getCurrentUser().currentProgram = program;
                            ((TvActivity)mContext).autoRefreshCurrentProgram();
                            mVlcPlayer.startTimeshift(program.timeStart.getTime());
                            return;
                        }
                    }
                } else if(vod && film != null){
                    ((VideoActivity)mContext).throwToFilm(film.getNextSerieId(), 0, true);
                } else {
                    if(film == null)
                        Log.d("MOOVI", "currentFilm IS NULL");
                    if(currentProgram == null)
                        Log.d("MOOVI", "currentProgram IS NULL");
                    if(mVlcPlayer == null)
                        Log.d("MOOVI", "mPlayerService IS NULL");
                }
            }
        });
        controlPanel.findViewById(R.id.prev_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activateControl(v)) return;
                ((ViewGroup)v).getChildAt(0).setAlpha(1);
                ((ViewGroup)v).getChildAt(0).animate().alpha(0).start();
                Film film = getCurrentFilm();
                currentProgram = mooviApp.getCurrentUser().currentProgram;
                if(!vod && currentProgram != null && mVlcPlayer!=null){
                    for(Program program : ((TvActivity)mContext).programsCache){
                        // The previous programme is the cached one ending exactly at the current
                        // start; playback starts from its beginning.
                        if(program.timeEnd.getTime() == currentProgram.timeStart.getTime()){
                            mooviApp.getCurrentUser().currentProgram = program;
                            ((TvActivity)mContext).autoRefreshCurrentProgram();
                            mVlcPlayer.startTimeshift(program.timeStart.getTime());
                            return;
                        }
                    }
                } else if(vod && film != null){
                    ((VideoActivity)mContext).throwToFilm(film.getPrevSerieId(), 0, true);
                } else {
                    if(film == null)
                        Log.d("MOOVI", "currentFilm IS NULL");
                    if(currentProgram == null)
                        Log.d("MOOVI", "currentProgram IS NULL");
                    if(mVlcPlayer == null)
                        Log.d("MOOVI", "mPlayerService IS NULL");
                }
            }
        });
        controlPanel.findViewById(R.id.to_live_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activateControl(v)) return;
                ((ViewGroup)v).getChildAt(0).setAlpha(1);
                ((ViewGroup)v).getChildAt(0).animate().alpha(0).start();
               // Returns to the live broadcast of the user's current channel.
               mContext.throwToChannel(mooviApp.getCurrentUser().currentChannelId, true);
            }
        });
        controlPanel.findViewById(R.id.fullscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is shown only when not pinned, so a pinned panel is not switched to
                // auto-hide.
                if(!blockHidingOfControl)
                    showControl();
                // A hidden panel or dimmed button makes this tap only reveal the panel.
                if(controlPanel.getAlpha() < 1 || v.getAlpha() < 1) return;
                ((ViewGroup)v).getChildAt(0).setAlpha(1);
                ((ViewGroup)v).getChildAt(0).animate().alpha(0).start();
                // Flips between sensor portrait and sensor landscape according to the current
                // orientation.
                if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


                // Marks the orientation as chosen by the user.
                mooviApp.orientationLocked = true;
            }

        });

    }

    /**
     * Shows the panel, re-arming auto-hide, and reports whether the tap should be ignored; the
     * fade-in has only started, so a hidden panel still reads below 1 and the first tap just
     * reveals it.
     */
    public boolean activateControl(View v ){
        showControl();
        if(controlPanel.getAlpha()<1 || v.getAlpha()<1){
            return true;
        }
        return false;
    }
    /**
     * Moves the preview position by operation seconds and defers the real seek. Each call cancels
     * the previous pending timer, so only the last step's timer fires: three +30 taps within two
     * seconds give one seek 90 s ahead.
     */
    public void makeFastRewind(final int operation) {
        // On a hidden panel the first step only shows it.
        if(!controlVisible) {
            showControl();
            return;
        }
        showControl();

        int totalWidth = controlPanel.findViewById(R.id.timeline_container).getWidth();

        if(vod) {
            currentFilm = getCurrentFilm();
            if(currentFilm != null){

                // Steps are refused that would move before the film start or past its end. The
                // position already holds the pending offset. Both checks are in seconds.
                float target = ((currentFilm.duration * getPlayProgress()) / 1000.0f) + operation;
                if(target < 0 || target > currentFilm.duration / 1000l)
                    return;
            }
        } else {
            // Live mode refuses forward steps.
            if(currentProgram != null && live && operation > 0) return;
        }

        if(mFastRewindTimer != null) {
            mFastRewindTimer.cancel();
            mFastRewindTimer = null;
        }

        // fast_rewind_time is kept in seconds and playTime in milliseconds, hence the factor.
        fast_rewind_time+=operation;
        mVlcPlayer.playTime+=operation*1000;

        float newProgress = 0;

        if(!vod) {
            if(currentProgram != null && currentProgram.timeStart != null && currentProgram.timeEnd != null){

               Log.d("MOOVI", "mVlcPlayer.playTime = " + mVlcPlayer.playTime + ";");
                // If playTime crossed a programme boundary, the adjacent cached programme becomes
                // current (the one ending at the current start when moving back, the one starting
                // at the current end when moving forward), and progress is then measured within
                // it.
                for (Program program : ((TvActivity) mContext).programsCache) {
                    if ((mVlcPlayer.playTime < currentProgram.timeStart.getTime() && program.timeEnd.getTime() == currentProgram.timeStart.getTime())
                            || (mVlcPlayer.playTime > currentProgram.timeEnd.getTime() && program.timeStart.getTime() == currentProgram.timeEnd.getTime())) {
                        currentProgram = program;
                        mooviApp.getCurrentUser().currentProgram = currentProgram;
                        ((TvActivity) mContext).autoRefreshCurrentProgram();
                        break;
                    }
                }

                // Example: 1200 s into a 3600 s programme gives 0.333.
                newProgress = (float) (mVlcPlayer.playTime - currentProgram.timeStart.getTime()) / (currentProgram.duration * 1000l);
            }
        }
        else {
            currentFilm = getCurrentFilm();
            if(currentFilm != null){
                newProgress = (float)mVlcPlayer.playTime/currentFilm.duration;
            }
        }

        FastRewindButton leftPlay = (FastRewindButton) controlPanel.findViewById(R.id.fast_rew);
        FastRewindButton rightPlay = (FastRewindButton) controlPanel.findViewById(R.id.fast_ffwd);


        leftPlay.setLeftOrientation();

        // Only the button for the step's direction stays visible, showing the accumulated seconds.
        if(operation > 0) {
            rightPlay.show();
            rightPlay.setText(fast_rewind_time);
            rightPlay.animateClick();
            leftPlay.hide();
        } else {
            leftPlay.show();
            leftPlay.setText(fast_rewind_time);
            leftPlay.animateClick();
            rightPlay.hide();
        }

        Log.d("MOOVI", "totalWidth = " + totalWidth + " * newProgress = " + newProgress);
        // The timeline jumps at once to the preview position.
        drawTimeline(Math.round(totalWidth * newProgress));
        setPlaytime(0);

        // The timer was nulled above, so each call schedules on a fresh Timer.
        if(mFastRewindTimer == null)
            mFastRewindTimer = new Timer();
        mFastRewindTimer.schedule(new TimerTask() {  // применяем накопленную перемотку
            @Override
            public void run() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Applied on the UI thread: films seek the player and restart the refresh,
                        // programmes go through startTimeshift. Clearing fast_rewind_time lets
                        // setProgressBar run again.
                        if(vod){
                            currentFilm = getCurrentFilm();
                            if(currentFilm != null){
                                Log.d("MOOVI", "set new position = " + mVlcPlayer.playTime);
                                try {
                                    if (mVlcPlayer.playBackPaused)
                                        mVlcPlayer.playPausePlayback();
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                mMediaPlayer.setTime(mVlcPlayer.playTime);
                                checkProgressBar();
                            }
                        } else if(currentProgram != null) {
                            mVlcPlayer.startTimeshift(mVlcPlayer.playTime);
                        }
                        fast_rewind_time = 0;
                    }
                });
            }
        }, 2000);
    }


    /**
     * Repeats makeFastRewind with a fixed step while a fast-rewind area is held.
     */
    private class FwdButtonPress implements View.OnTouchListener {
        private int mInterval = 100;
        private int mStep = 0;
        private CountDownTimer pressTimer;

        public FwdButtonPress(int step) {
            this.mStep = step;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Forward is ignored on live, unless a press begun before the switch is still held and
            // must be stopped; the touch is still consumed.
            if(live && mStep > 0 && pressTimer == null)
                return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startRepeatingTask();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeatingTask();
                    break;
            }
            return true;
        }

        void startRepeatingTask() {
            // Ticks every 100 ms for 100 s and restarts on finish, so steps continue while the
            // finger stays down; holding about one second gives roughly ten 30 s steps, all
            // applied two seconds after release.
            pressTimer = new CountDownTimer(mInterval * 1000, mInterval) {
                public void onTick(long millisUntilFinished) {
                    makeFastRewind(mStep);
                }

                public void onFinish() {
                    cancel();
                    start();
                }
            }.start();
        }

        void stopRepeatingTask() {
            // Stopping also nulls the timer so the live check above can tell no press is active.
            pressTimer.cancel();
            pressTimer = null;
        }
    }
    /**
     * Shows the buffering bar while data is awaited and leaves reload mode.
     */
    public void playbackWaiting(){
        if(mVlcPlayer.bufferingProgressBar != null) {
            mVlcPlayer.bufferingProgressBar.setVisibility(View.VISIBLE);
        }
        needToReloadOnTouch = false;
    }
    /**
     * Called when playback runs: hides buffering, leaves reload mode and, for the VLC engine,
     * loads the audio tracks and selects the default one.
     */
    public void playbackOk(){
        if(mVlcPlayer != null && mVlcPlayer.bufferingProgressBar != null) {
            mVlcPlayer.bufferingProgressBar.setVisibility(View.GONE);
        }
        needToReloadOnTouch = false;

        // Audio track lists are filled only for the VLC engine, into the channel or the film
        // depending on mode. Archive gets none.
        if(VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE && mVlcPlayer != null) {
            if (live)
                mVlcPlayer.fillCurrentChannelWithAudioTracks(mMediaPlayer.getAudioTracks());
            else if (vod)
                mVlcPlayer.fillCurrentFilmWithAudioTracks(mMediaPlayer.getAudioTracks());
            mVlcPlayer.setDefaultAudioTrack();

            mMediaPlayer.getAudioTracks();
        }
        ((PlaybackActivity)mVideoFrame.getContext()).hideVideoIconContainer();
    }

    /**
     * Shows the stream error, then runs playbackError on the control the player holds.
     */
    public void playbackFailed(){
        if(mContext != null){
            mContext.showStreamError(((Activity)mContext).getString(R.string.stream_error));
           if(mVlcPlayer.vlcMediacontrol != null)
               mVlcPlayer.vlcMediacontrol.playbackError();

        }
    }

    /**
     * Puts the panel into pinned reload mode and refreshes the centre button so its tap restarts
     * playback.
     */
    public void playbackError(){
        if(mVlcPlayer != null && mVlcPlayer.bufferingProgressBar != null) {
            mVlcPlayer.bufferingProgressBar.setVisibility(View.GONE);
        }
        showControlAndDontHide();
        needToReloadOnTouch = true;
        checkPlayIcon();
    }

    /**
     * Shows buffering with a pinned panel whose centre button reloads.
     */
    public void showPlaybackProgressBar() {
        if(mVlcPlayer.bufferingProgressBar != null) {
            mVlcPlayer.bufferingProgressBar.setVisibility(View.VISIBLE);
        }
        showControlAndDontHide();
        needToReloadOnTouch = true;
    }

    /**
     * Marks the player as stalled and waiting, restarts the refresh and shows the centre button in
     * reload mode.
     */
    public void waitForPlayCommand() {
        mVlcPlayer.waitForStartCommand = true;
        mVlcPlayer.playBackStalled = true;
        checkProgressBar();

        if(mVlcPlayer.bufferingProgressBar != null)
            mVlcPlayer.bufferingProgressBar.setVisibility(View.GONE);

        needToReloadOnTouch = true;

        checkPlayIcon();
    }

    /**
     * Epoch milliseconds of the current position within the programme, or 0 without one; start T,
     * 3600 s and progress 0.25 give T plus 900000.
     */
    public long getCurrentPlayTime() {
        Program currentProgram = getCurrentProgram();
        if(currentProgram != null){
            return currentProgram.timeStart.getTime() + (long)(currentProgram.duration * getPlayProgress() * 1000);
        }
        return 0;
    }
    /**
     * Reads the system auto-rotate setting; a missing setting counts as off.
     */
    public boolean getRotationScreenFromSettingsIsEnabled(){
        boolean result = false;
        int screenAutoRotate = 0;
        // if 1: your auto rotate is on.
        // 0: auto rotate is off
        try {
            screenAutoRotate = Settings.System.getInt(((Activity)mContext).getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if(screenAutoRotate == 1)
            result = true;
        return result;
    }
}
