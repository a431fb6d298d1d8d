/*
 * Plays one TV channel, live or from the archive (timeshift), through a VlcPlayer and keeps the
 * program info, favourite state and program lists around it current. onStart picks the channel,
 * play position and autoplay flag from the intent extras or from the app's shared cache, and
 * onResume builds a fresh player, places the program fragments through onConfigurationChanged,
 * asks the server for the current program and loads the channel's full program list into
 * programsCache. onPause writes the state back to the cache and the intent and then tears the
 * player down, so each pause/resume pair works on a new player. throwToTimeshift and
 * throwToChannel switch playback in place and set the user's current program from programsCache.
 * The user object held by the app (currentChannelId, currentProgram) is the state shared between
 * this activity, its fragments and the network callbacks.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.BlurBuilder;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.intarfaces.PlaybackActivity;
import com.galvalor.tv.gp.mbl.intarfaces.TimeshiftThrowable;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.VlcPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * this class is used to watch an active channel
 */
public class TvActivity extends BaseActivity implements TimeshiftThrowable, PlaybackActivity, IconFragment {
    /**
     * Tags under which the support fragment manager stores the programs, landscape programs and
     * parental PIN fragments, so they can be found again after a rotation or a pause.
     */
    public static final String optionsMenuFragmentTag = "optionsFragment";
    public static final String programsFragmentTag = "programsFragment";
    public static final String landscapeProgramsFragmentTag = "landscapeProgramsFragmentTag";
    public static final String parentalPinFragmentTag = "parentalPinFragment";
    /**
     * Extra keys that onPause writes into this activity's own intent and onStart reads back; when
     * the intent has no extras at all, the shared cache is read instead.
     */
    public static final String intentChannelId = "mooviChannelId";
    public static final String intentPlayTime = "intentPlayTime";
    public static final String intentProgramStartTime = "intentProgramStartTime";
    public static final String intentAutoPlay = "intentAutoPlay";
    /**
     * Key of the argument bundle given to both programs fragments; only the channel id is put into
     * it here.
     */
    public static final String bundleChannelId = "channelId";
    public static final String bundleProgramDay = "programDay";
    Moovi mooviApp;
    RequestQueue volleyQueue;
    /**
     * The activity itself, kept so the anonymous listeners and runnables below can pass it as a
     * context or call its methods.
     */
    TvActivity that;
    VLCVideoLayout videoLayoutListener;

    /**
     * Created anew by initVideoSurface in each onResume and released in onPause; most methods
     * below dereference it without a check, so they expect the activity to be resumed.
     */
    VlcPlayer vlcPlayer;
    int channelId;
    private RelativeLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private View mVideoView = null;
    private ViewGroup mToolbar = null;
    private ViewGroup mLandscapeProgram = null;
    private ImageButton favoriteButton = null;

    ProgramInfoDrawer mProgramInfoDrawer;
    boolean optionsVisible = false;
    private static int CURRENT_SIZE;
    /**
     * Zero means live; otherwise the archive position in epoch milliseconds, copied into
     * vlcPlayer.playTime.
     */
    long playTime = 0;
    /**
     * Start of the program being watched, in epoch milliseconds; onStart uses it only when
     * playTime is also nonzero.
     */
    long programStartTime = 0;
    boolean autoPlay = false;
    /**
     * Set only by onBackPressed, so that the following onPause clears the start cache instead of
     * storing the current state.
     */
    private boolean doNotSaveCache = false;
    public boolean blockDrawerSwipe = false;
    public ViewGroup programVideoIconContainer = null;
    public ViewGroup pinCodeContainer = null;
    /**
     * Program list of channelId, filled by loadFullEpgCache and searched by
     * getCurrentProgramByTime; it can be the very list object stored in
     * mooviApp.channelProgramsCache.
     */
    public ArrayList<Program> programsCache = new ArrayList<Program>();
    public Map<String, ArrayList<Program>> dayProgramsCache = new HashMap<String, ArrayList<Program>>();
    /**
     * Read from the configuration in onCreate and updated in onConfigurationChanged; it chooses
     * the fragment containers, the video size and whether the toolbar fades.
     */
    boolean isLandscape = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and the drawer are set up here; the player is built in onResume, because
        // onPause releases it.
        super.onCreate(savedInstanceState);
        mooviApp = (Moovi) getApplication();
        volleyQueue = mooviApp.getVolleyQueue();
        setContentView(R.layout.activity_tv);
        mVideoSurfaceFrame = (RelativeLayout) findViewById(R.id.video_surface_frame);
        mVideoSurface = (SurfaceView) findViewById(R.id.surface_stub);
        mVideoView = mVideoSurface;
        mToolbar = (ViewGroup) findViewById(R.id.toolbar);
        mLandscapeProgram = (ViewGroup) findViewById(R.id.program_current_fragment);
        programVideoIconContainer = (ViewGroup) findViewById(R.id.program_video_icon_container);
        pinCodeContainer = (ViewGroup) findViewById(R.id.pin_code_container);

        that = this;
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        favoriteButton = (ImageButton) findViewById(R.id.favorite_button);

        //program info drawer
        FrameLayout mDrawerContent = (FrameLayout)findViewById(R.id.program_full_info_container);
        // The drawer is built for the full-info container and then added to that same container as
        // its child.
        mProgramInfoDrawer = new ProgramInfoDrawer(this, mDrawerContent);
        FrameLayout root =(FrameLayout)findViewById(R.id.program_full_info_container);
        root.addView(mProgramInfoDrawer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // No extras means the activity was started without the state that onPause puts into its
        // intent, so the values last stored by storeLastStateInCache are used instead.
        if (bundle == null) {
            channelId = mooviApp.sharedCache.getInt("mooviStateObjectId", 0);
            playTime = mooviApp.sharedCache.getLong("mooviPlayTime", 0);
            programStartTime = mooviApp.sharedCache.getLong("mooviProgramStartTime", 0);
            // The cache stores a paused flag, so autoplay is its negation; a missing key reads as
            // paused, giving no autoplay.
            autoPlay = !mooviApp.sharedCache.getBoolean("mooviStatePaused", true);
            Log.d("MOOVI", "RESTORE CACHE DATA: channel=" + channelId + "; autoPlay=" + autoPlay + "; programStart = " + programStartTime + "; playTime = " + playTime);
        } else {
            channelId = intent.getExtras().getInt(intentChannelId, 0);
            playTime = intent.getExtras().getLong(intentPlayTime, 0);
            programStartTime = intent.getExtras().getLong(intentProgramStartTime, 0);
            autoPlay = intent.getExtras().getBoolean(intentAutoPlay, false);
            Log.d("MOOVI", "START FROM INTENT CACHE: channel=" + channelId + "; autoPlay=" + autoPlay + "; programStart = " + programStartTime + "; playTime = " + playTime);
        }
        // Id 0 means neither source named a channel: the start cache is cleared and the activity
        // closes before anything dereferences a channel.
        if (channelId == 0) {
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // The user's channel is set to this id before getCurrentChannel is asked, and a null
        // answer closes the activity just like id 0.
        mooviApp.getCurrentUser().currentChannelId = channelId;
        Channel channel = mooviApp.getCurrentUser().getCurrentChannel();
        if (channel == null) {
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // Only when no current program exists is a placeholder built: it starts at the channel's
        // program_begin_time for live, or at programStartTime when both archive values are
        // nonzero, and requestNewCurrentProgram in onResume later swaps it for the server's full
        // program.
        if (mooviApp.getCurrentUser().currentProgram == null) {
            Program program = new Program();
            program.setChannel(channel);
            program.timeStart = channel.program_begin_time;
            if (playTime != 0 && programStartTime != 0) {
                //we must set right currentProgram according to intent program_start
                program.timeStart = new Date(programStartTime);
            }
            mooviApp.getCurrentUser().currentProgram = program;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With an invalid auth key the method returns before any player is created, so nothing
        // plays and nothing is requested.
        if(!mooviApp.getCurrentUser().isAuthkeyValid()){
            return;
        }
        if (channelId == 0) {
            mooviApp.clearStartCache();
            finish();
            return;
        }
        // Must run before the vlcPlayer calls below, since it creates the player and also places
        // the fragments for the current orientation.
        initVideoSurface();
        setupTitle();
        // A requested time of 0 makes the request use the start time of the user's current
        // program, which onStart has just set.
        requestNewCurrentProgram(channelId, 0, true);
        favoriteButton.setImageResource(mooviApp.isChannelInFavorites(channelId) ? R.drawable.favorite_selected : R.drawable.favorite);
        if (playTime == 0) {
            //this is a live broadcast
            vlcPlayer.vlcMediacontrol.setLive();
            // For live, the play position is "now".
            vlcPlayer.playTime = System.currentTimeMillis();

        } else {
            //this is a timeshift program
            vlcPlayer.vlcMediacontrol.setArchive();
            vlcPlayer.playTime = playTime;
        }

        if (autoPlay) {
            vlcPlayer.reloadPlayback();
        } else {
            vlcPlayer.vlcMediacontrol.waitForPlayCommand();
        }
        // Loads the program list of channelId into programsCache, from the app cache or over the
        // network.
        loadFullEpgCache();
    }

    @Override
    protected void onPause() {
        if (doNotSaveCache) {
            //save nothing if the user left with back
            mooviApp.clearStartCache();
        } else {
            if (vlcPlayer != null && mooviApp.getCurrentUser() != null) {
                Program program = mooviApp.getCurrentUser().currentProgram;
                if (program != null) {
                    // A program with no start time is stored with start 0.
                    long currentProgramStart = program.timeStart == null ? 0 : program.timeStart.getTime();
                    // The stored play time is 0 whenever the player is live, so the next onStart
                    // restores a live broadcast rather than a fixed archive position.
                    mooviApp.storeLastStateInCache(Moovi.TYPE_TV, mooviApp.getCurrentUser().currentChannelId, vlcPlayer.playBackPaused,
                            currentProgramStart, vlcPlayer.isLivePlaying() ? 0 : vlcPlayer.playTime);
                    // The same values go into the intent too, so that onStart, which runs before
                    // the next onResume, takes the extras branch and resumes where playback
                    // stopped.
                    Intent intent = getIntent();
                    intent.putExtra(intentChannelId, channelId);
                    intent.putExtra(intentPlayTime, vlcPlayer.isLivePlaying() ? 0 : vlcPlayer.playTime);
                    intent.putExtra(intentProgramStartTime, currentProgramStart);
                    intent.putExtra(intentAutoPlay, !vlcPlayer.playBackPaused);
                    setIntent(intent);
                }
            }
        }
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }

        // The player is stopped and released before super.onPause; onResume builds a new one.
        destroyVideoSurface();
        super.onPause();
        // Pending network requests are dropped and the app-level day program cache is emptied on
        // every pause.
        mooviApp.clearVolleyQueue();
        mooviApp.dayProgramsCache.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle bundle = new Bundle();
        bundle.putInt(bundleChannelId, channelId);
        ProgramsFragment programsFragment = getProgramsFragment();
        LandscapeProgramsFragment programsLandscapeFragment = getProgramsLandscapeFragment();


        ViewGroup rootProgramsContainer;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            if (programsLandscapeFragment == null) {
                programsLandscapeFragment = new LandscapeProgramsFragment();
                programsLandscapeFragment.setArguments(bundle);
            }
            FragmentTransaction landscapeTransaction = getSupportFragmentManager().beginTransaction();
            landscapeTransaction.replace(R.id.landscape_programs_fragment, programsLandscapeFragment, landscapeProgramsFragmentTag);
            landscapeTransaction.commit();
            // executePendingTransactions runs each commit at once, so the next findFragmentByTag,
            // remove or replace sees the fragments as they now are.
            getSupportFragmentManager().executePendingTransactions();
            // The existing ProgramsFragment is removed first so the same instance can then be
            // placed into a different container; as the variable stays non-null, no new fragment
            // is created below.
            if (programsFragment != null) {
                FragmentTransaction programTransaction = getSupportFragmentManager().beginTransaction();
                programTransaction.remove(programsFragment);
                programTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsFragment == null) {
                programsFragment = new ProgramsFragment();
                programsFragment.setArguments(bundle);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.slider_programs_fragment, programsFragment, programsFragmentTag);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            rootProgramsContainer = (ViewGroup) findViewById(R.id.slider_programs_fragment);
        } else {
            //portrait program
            isLandscape = false;
            if (programsFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(programsFragment);
                transaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsLandscapeFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(programsLandscapeFragment);
                transaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if (programsFragment == null) {
                programsFragment = new ProgramsFragment();
                programsFragment.setArguments(bundle);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.programs_fragment, programsFragment, programsFragmentTag);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            rootProgramsContainer = (ViewGroup) findViewById(R.id.programs_fragment);
        }
        // Posted so it runs after the new layout pass, when the decor view has a size that
        // updateVideoSurfaces can use.
        rootProgramsContainer.post(new Runnable() {
            @Override
            public void run() {

                // While the player waits for a play command the controls stay visible; otherwise
                // the status bar is checked and the toolbar and program info are shown.
                if (vlcPlayer.waitForStartCommand) {
                    vlcPlayer.vlcMediacontrol.showControlAndDontHide();
                } else {
                    mooviApp.checkStatusBar(that);
                    showInfo();
                }
                updateVideoSurfaces();
                ProgramsFragment programsFragment = getProgramsFragment();
                if (programsFragment != null) {
                    programsFragment.setupBundleProperties();
                    programsFragment.reloadViewPager();
                    programsFragment.notifyAllDataChange();
                    programsFragment.autoRefreshCurrentProgram();
                }
                if (mProgramInfoDrawer.isOpened()) {
                    mProgramInfoDrawer.adjustWidth();
                }
            }
        });
        mooviApp.checkStatusBar(this);
    }

    public ProgramsFragment getProgramsFragment() {
        return (ProgramsFragment) getSupportFragmentManager().findFragmentByTag(programsFragmentTag);
    }

    public LandscapeProgramsFragment getProgramsLandscapeFragment() {
        return (LandscapeProgramsFragment) getSupportFragmentManager().findFragmentByTag(landscapeProgramsFragmentTag);
    }

    public void autoRefreshCurrentProgram() {
        autoRefreshCurrentProgram(true);
    }

    /**
     * The title and big icon are always refreshed; reloadTabs false skips the fragments, as
     * throwToTimeshift does, and the landscape fragment is refreshed only in landscape.
     */
    public void autoRefreshCurrentProgram(Boolean reloadTabs) {
        setupTitle();
        if (reloadTabs) {
            ProgramsFragment programsFragment = getProgramsFragment();
            if (programsFragment != null) {
                programsFragment.autoRefreshCurrentProgram();
            }
            if (isLandscape) {
                LandscapeProgramsFragment programsLandscapeFragment = getProgramsLandscapeFragment();
                if (programsLandscapeFragment != null) {
                    programsLandscapeFragment.reloadLandscapeCurrentProgram();
                }
            }
        }
    }

    @Override
    public VlcPlayer getVlcPlayer() {
        return vlcPlayer;
    }

    @Override
    public void requestNewCurrentProgram(final int requestedChannelId, long requestedTime, final boolean reloadTabs) {
        // Time 0 means the start of the user's current program; with no current program or no
        // start time nothing is requested.
        if (requestedTime == 0) {
            Program currentProgram = mooviApp.getCurrentUser().currentProgram;
            if (currentProgram == null || currentProgram.timeStart == null) {
                return;
            }
            requestedTime = currentProgram.timeStart.getTime();
        }
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", ((Moovi) getApplication()).getCurrentUser().authKey);
        params.put("cid", Integer.toString(requestedChannelId));
        // The API takes seconds, so the milliseconds are divided with truncation, e.g. 90500 ms
        // becomes "90".
        params.put("starttime", Long.toString(requestedTime / 1000));
        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest
                (Request.Method.GET, Moovi.getApiUrl("program/fullinfo", params), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("MOOVI", "Response: " + response.toString());
                            // An error response either triggers a re-login, for codes
                            // Moovi.isErrorCritical accepts, or is shown as a toast; the current
                            // program is left unchanged.
                            if (response.has("error_description")) {
                                if (Moovi.isErrorCritical(response.getInt("error"))) {
                                    try {
                                        mooviApp.reLogin(that);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(that, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Program program = new Program();
                                program.setChannel(((Moovi) getApplication()).getCurrentUser().getChannelById(requestedChannelId));
                                program.fillFromJson(response.getJSONObject("program"));
                                // A program without a start time is discarded and the previous
                                // current program is kept.
                                if (program.timeStart != null) {
                                    ((Moovi) getApplication()).getCurrentUser().currentProgram = program;
                                    // The big icon is fetched asynchronously; when it arrives
                                    // iconLoaded calls setupBigIcon again.
                                    if (!program.isBigIconDownloaded()) {
                                        //we must download big icon for our program
                                        program.getLogoBigAcync(that);
                                    }
                                    that.autoRefreshCurrentProgram(reloadTabs);
                                    User user = mooviApp.getCurrentUser();
                                    // A successful answer extends the valid user's auth key
                                    // expiry.
                                    if (user != null && user.valid) {
                                        user.refreshAuthkeyExpire();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Any failure while showing the toast is swallowed.
                            Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    }
                });
        volleyQueue.add(jsObjRequest);
    }

    public void setupTitle() {
        if (mooviApp.getCurrentUser() != null) {
            Channel channel = mooviApp.getCurrentUser().getChannelById(channelId);
            ((TextView) findViewById(R.id.toolbar_name)).setText(channel == null ? "n/a" : channel.name);
            setupBigIcon();
        }
    }

    public void setupBigIcon() {
        if (mooviApp.getCurrentUser() != null) {
            Program program = mooviApp.getCurrentUser().currentProgram;
            // The program's big icon is shown over the video only while the player waits for a
            // start command and the program has a start time; in every other case the overlay is
            // hidden.
            if (program != null && vlcPlayer != null && vlcPlayer.waitForStartCommand && program.timeStart != null) {
                // With no bitmap and an empty icon URL, the program's full info is requested again
                // without reloading tabs; with a URL but no bitmap yet, nothing is done until
                // iconLoaded calls back.
                if (program.iconBig == null && program.iconBigUrl.equals("")) {
                    requestNewCurrentProgram(program.channel.id, program.timeStart.getTime(), false);
                } else if (program.iconBig != null) {
                    programVideoIconContainer.setVisibility(View.VISIBLE);
                    ((ImageView) programVideoIconContainer.findViewById(R.id.program_video_icon)).setImageBitmap(program.iconBig);
                    // The same icon, blurred, fills the container's background behind the sharp
                    // copy.
                    Bitmap blurred = new BlurBuilder().blur(this, program.iconBig);
                    programVideoIconContainer.setBackground(new BitmapDrawable(getResources(), blurred));
                }
            } else {
                hideVideoIconContainer();
            }
        }
    }

    // **************
    // Video player
    // **************

    private void initVideoSurface() {
        try {
            // A new player each resume, as onPause releases the previous one; any exception is
            // only printed, and later code still uses vlcPlayer.
            vlcPlayer = new VlcPlayer(this);
            vlcPlayer.setVideoSurface(mVideoSurface);
            // Applies the fragment layout and the video size for the current orientation, now that
            // a player exists.
            onConfigurationChanged(getResources().getConfiguration());
            vlcPlayer.vlcMediacontrol.attachToView((ViewGroup) mVideoSurfaceFrame.findViewById(R.id.video_mediacontroller));
            vlcPlayer.vlcMediacontrol.setPlayerService(vlcPlayer);
            vlcPlayer.vlcMediacontrol.setMediaPlayer(vlcPlayer.getMediaPlayer());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyVideoSurface() {
        if (vlcPlayer != null) {
            // Playback stops and the surface and controls are detached before the player is
            // released.
            vlcPlayer.stopPlayBack();
            vlcPlayer.clearVideoSurface();
            vlcPlayer.vlcMediacontrol.clear();
            vlcPlayer.release();
        }
    }

    private void updateVideoSurfaces() {
        int decorWidth = getWindow().getDecorView().getWidth();
        int decorHeight;
        if (isLandscape) {
            decorHeight = getWindow().getDecorView().getHeight();
        } else {
            // Portrait uses a 16:9 box as wide as the screen, computed in integer arithmetic, e.g.
            // width 1080 gives 1080 * 9 / 16 = 607 pixels.
            decorHeight = (int) Math.ceil(getWindow().getDecorView().getWidth() * 9 / 16);
        }


        // Before the first layout the decor view measures 0, and nothing is resized.
        if (decorWidth * decorHeight == 0)
            return;
        try {
            // The native window size is set only when the VLC engine is in use.
            if (vlcPlayer != null && VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE) {
                vlcPlayer.getMediaPlayer().getVLCVout().setWindowSize(decorWidth, decorHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

        lp.width = decorWidth;
        lp.height = decorHeight;
        mVideoView.setLayoutParams(lp);

        int toolbarHeightLandscape = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

        mToolbar.setBackgroundResource(isLandscape ? R.color.mediacontrolBackground : R.color.background);

        lp = mVideoSurfaceFrame.getLayoutParams();

        lp.width = decorWidth;
        lp.height = decorHeight;

        ((ViewGroup.MarginLayoutParams) lp).setMargins(0, isLandscape ? 0 : toolbarHeightLandscape, 0, 0);

        mVideoSurfaceFrame.setLayoutParams(lp);
        // hideInfo fades the toolbar only in landscape, so in portrait it is reset to fully opaque
        // here.
        if (!isLandscape) {
            mToolbar.setAlpha(1);
        }

        // In landscape the controls are moved down by the toolbar height so the toolbar does not
        // cover them.
        vlcPlayer.vlcMediacontrol.setTopMargin(isLandscape ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0);

        try {
            // Controls are shown again after resizing unless their hiding is blocked or the player
            // is waiting for a start command.
            if (vlcPlayer != null && vlcPlayer.vlcMediacontrol != null && !vlcPlayer.vlcMediacontrol.blockHidingOfControl && !vlcPlayer.waitForStartCommand){
                vlcPlayer.vlcMediacontrol.showControl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showParentalPinPopup() {
        pinCodeContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ParentalPinFragment fragment = new ParentalPinFragment();
        // Added under parentalPinFragmentTag, the tag hideParentalPin looks up to remove it.
        transaction.add(R.id.pin_code_container, fragment, parentalPinFragmentTag);
        transaction.show(fragment);
        transaction.commit();
    }

    public void hideParentalPin() {
        pinCodeContainer.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes the fragment that showParentalPinPopup added under the same tag, then hides the
        // keypad.
        transaction.remove(getSupportFragmentManager().findFragmentByTag(parentalPinFragmentTag));
        transaction.commit();
        hideKeyPad();
    }

    public void loadFullEpgCache() {
        // a fresh list, so the list shared with channelProgramsCache is not emptied
        programsCache = new ArrayList<Program>();
        // The app cache is keyed by the channel id as a string; on a hit its list is used as is
        // and no request is sent.
        if (mooviApp.channelProgramsCache.containsKey(Integer.toString(channelId))) {
            programsCache = mooviApp.channelProgramsCache.get(Integer.toString(channelId));
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("client_id", Moovi.mooviLogin);
            params.put("authkey", mooviApp.getCurrentUser().authKey);
            params.put("cid", Integer.toString(channelId));
            MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest
                    (Request.Method.GET, Moovi.getApiUrl("program/listall", params), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("MOOVI", "Response: " + response.toString());
                                if (response.has("error_description")) {
                                    if (Moovi.isErrorCritical(response.getInt("error"))) {
                                        try {
                                            mooviApp.reLogin(that);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(that, response.getString("error_description"), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    JSONArray programsJson = response.getJSONArray("programs");

                                    // Each entry of "programs" is itself a JSON array, read by
                                    // fillFromArray, and all entries get the current user's
                                    // channel as read when the response arrives.
                                    Channel channel = mooviApp.getCurrentUser().getCurrentChannel();
                                    for (int i = 0; i < programsJson.length(); i++) {
                                        JSONArray programJson = programsJson.getJSONArray(i);
                                        Program program = new Program();
                                        program.setChannel(channel);
                                        program.fillFromArray(programJson);
                                        programsCache.add(program);
                                    }
                                    //add arrayList to global channelProgramsCache
                                    mooviApp.channelProgramsCache.put(Integer.toString(channelId), programsCache);
                                    User user = mooviApp.getCurrentUser();
                                    if (user != null && user.valid) {
                                        user.refreshAuthkeyExpire();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    });
            volleyQueue.add(jsObjRequest);
        }
    }

    /**
     * Returns the first program whose half-open range [timeStart, timeEnd) holds t, e.g. for a
     * program from 1000 to 2000, t = 2000 does not match it; returns null when none matches or the
     * list is still empty.
     */
    private Program getCurrentProgramByTime(long t) {
        for (Program p : programsCache) {
            if (p.timeStart.getTime() <= t && t < p.timeEnd.getTime()) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void throwToTimeshift(int channelId, long playTime) {
        Log.d("MOOVI", "THROW TO TIMESHIFT FROM TV ACTIVITY >>> " + channelId + "; " + playTime);
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }
        if (isLandscape) {
            //close upper part of slider if needed
            LandscapeProgramsFragment programsLandscapeFragment = getProgramsLandscapeFragment();
            if (programsLandscapeFragment != null) {
                programsLandscapeFragment.closeSliderUpPanel();
            }
        }

        if (this.channelId != channelId) {
            // another channel: its programmes, not those of the channel left, are looked up below
            this.channelId = channelId;
            loadFullEpgCache();
        }
        vlcPlayer.playTime = playTime;
        // Clearing the wait flag lets playback start and makes setupBigIcon hide the program icon.
        vlcPlayer.waitForStartCommand = false;
        vlcPlayer.vlcMediacontrol.setArchive();

        User user = mooviApp.getCurrentUser();
        user.currentChannelId = this.channelId;
        // Can be null when no cached program covers playTime, for example while the list of a
        // newly chosen channel is still loading.
        user.currentProgram = getCurrentProgramByTime(playTime);
        vlcPlayer.reloadPlayback();
        autoRefreshCurrentProgram(false);
    }

    @Override
    public void throwToChannel(int channelId, boolean autoplay) {
        if (this.channelId != channelId) {
            // another channel: its programmes, not those of the channel left, are looked up below
            this.channelId = channelId;
            loadFullEpgCache();
        }
        // Live plays from "now"; the program is the cached one covering the channel's
        // program_begin_time.
        vlcPlayer.playTime = System.currentTimeMillis();
        vlcPlayer.vlcMediacontrol.setLive();
        User user = mooviApp.getCurrentUser();
        user.currentChannelId = channelId;
        Channel channel = user.getCurrentChannel();

        user.currentProgram = getCurrentProgramByTime(channel.program_begin_time.getTime());

        //throw to live channel, start playback only on autoplay
        if (autoplay) {
            // Playback starts only when autoplay is set; otherwise the controls wait for a play
            // press.
            vlcPlayer.reloadPlayback();
        } else {
            vlcPlayer.vlcMediacontrol.waitForPlayCommand();
        }
        // Unlike throwToTimeshift, this refresh also reloads the program tabs.
        autoRefreshCurrentProgram();
    }

    @Override
    public void showStreamError(String s) {
        //if s == "" then hide all errors
        if (s.equals("")) {
            hideVideoIconContainer();
        } else {
            //show toast error
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            // After a stream error the player is marked as waiting, so setupBigIcon shows the
            // program's icon over the video.
            vlcPlayer.waitForStartCommand = true;
            setupBigIcon();
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; otherwise the flag makes onPause clear the
        // start cache.
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        } else {
            doNotSaveCache = true;
            finish();
        }
    }

    @Override
    public void showInfo() {
        // In landscape the toolbar and the current-program view fade in together; in portrait only
        // the toolbar is set opaque.
        if (isLandscape) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.animate().alpha(1).start();
                    mLandscapeProgram.animate().alpha(1).start();
                }
            });
        } else {
            mToolbar.setAlpha(1);
        }
    }

    @Override
    public void hideInfo() {
        // Only landscape fades the info out; in portrait the toolbar stays visible.
        if (isLandscape) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.animate().alpha(0).start();
                    mLandscapeProgram.animate().alpha(0).start();
                }
            });
        }
    }

    @Override
    public void hideVideoIconContainer() {
        programVideoIconContainer.setVisibility(View.GONE);
    }

    public void back(View view) {
        //go back only if the toolbar is visible, otherwise pass the click to the video frame
        if (((ViewGroup) view.getParent()).getAlpha() > 0) {
            onBackPressed();
        } else {
            mVideoSurfaceFrame.performClick();
        }
    }

    public void drawerBack(View view) {
        if (mProgramInfoDrawer.isOpened()) {
            mProgramInfoDrawer.close();
        }
    }

    public void markFavorite(View view) {
        // In landscape with the controls hidden, the first tap only reveals them; the favourite is
        // toggled only when the controls are visible or in portrait.
        if (!vlcPlayer.vlcMediacontrol.controlVisible && isLandscape) {
            vlcPlayer.vlcMediacontrol.showControl();
        } else {
            channelFavoriteClicked();
            // The button image is re-read from mooviApp.isChannelInFavorites right after the
            // toggle.
            favoriteButton.setImageResource(mooviApp.isChannelInFavorites(channelId) ? R.drawable.favorite_selected : R.drawable.favorite);
        }
    }

    public void channelFavoriteClicked() {
        // The channel counts as a favourite when favoritesArray holds its id as a string, which
        // decides between removing and adding the record.
        String channelIdKey = mooviApp.getCurrentUser().currentChannelId.toString();
        if (mooviApp.favoritesArray.contains(channelIdKey)) {
            mooviApp.removeMyContentTvRecord(this, Integer.parseInt(channelIdKey), null, true);
        } else {
            mooviApp.addMyContentTvRecord(this, 0, true);
        }
    }

    public void clickEpgReload(View view) {
        mooviApp.reLogin(this);
    }

    @Override
    public void iconLoaded(ObjectWithIcon program, boolean isBig) {
        setupBigIcon();
    }
}
