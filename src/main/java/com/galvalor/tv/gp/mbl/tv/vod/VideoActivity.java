/*
 * Plays one film or episode on a video surface and shows its details next to it, in a fragment
 * that moves between a portrait container and a landscape sliding panel. onStart picks the video
 * id, start time and play state from the launching intent or from the application's shared cache.
 * onResume then builds a fresh VlcPlayer, lays out the surface through onConfigurationChanged and
 * asks for the film's details. The details come from the user's in-memory cache or a network
 * request and go to updateFilmDetails, which fills the fragment and either starts playback or
 * waits for a play command. onPause stores the position in the cache and in the intent read by the
 * next onStart, then releases the player.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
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
import com.galvalor.tv.gp.mbl.intarfaces.PlaybackActivity;
import com.galvalor.tv.gp.mbl.models.Film;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.VlcPlayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity implements PlaybackActivity {
    RequestQueue volleyQueue;
    VideoInfoDrawer mVideoInfoDrawer;
    Moovi mooviApp;
    VlcPlayer vlcPlayer;
    private RelativeLayout mVideoSurfaceFrame = null;

    private SurfaceView mVideoSurface = null;
    private View mVideoView = null;
    private ViewGroup mToolbar = null;
    private ViewGroup mLandscapeProgram = null;
    /**
     * Id of the film on screen. A value of 0 means there is nothing to play, and onStart and
     * onResume then finish the screen. updateFilmDetails moves it to the episode actually shown.
     */
    int videoId;
    /**
     * Start position, read in onStart and handed to the player in onResume and throwToFilm, in
     * whatever unit VlcPlayer.playTime uses.
     */
    long playTime = 0;
    /**
     * When true, updateFilmDetails starts playback at once; otherwise the controls wait for a play
     * command.
     */
    boolean autoPlay = false;
    /**
     * Set by onBackPressed so that onPause clears the start cache instead of storing the state,
     * and a deliberate exit does not reopen this film.
     */
    public boolean doNotSaveCache = false;
    public boolean blockDrawerSwipe = false;
    public ViewGroup programVideoIconContainer = null;
    private boolean isLandscape = false;
    public int currentSelectedSerie = 0;
    /**
     * True from onResume until the next updateFilmDetails. While true, the previous film's seasons
     * are not reused and the details scroll down.
     */
    boolean resumedApp = true;
    /**
     * Self-reference for the anonymous listeners that pass this activity to checkStatusBar.
     */
    VideoActivity that;
    /**
     * Extra keys read in onStart and written back in onPause, so a restarted activity reopens the
     * same film, position and play state.
     */
    public static final String intentVideoId = "mooviVideoId";
    public static final String intentVideoTime = "mooviVideoTime";
    public static final String intentAutoPlay = "mooviAutoPlay";
    /**
     * Tag under which the details fragment is added in either container; getVideoDetailsFragment
     * finds it by this tag.
     */
    public static final String filmFragmentTag = "filmFragment";
    public static final String optionsMenuFragmentTag = "filmOptionsFragment";
    public static final String bundleVideoId = "videoId";
    private static int CURRENT_SIZE;
    private ImageButton favoriteButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volleyQueue = ((Moovi)getApplication()).getVolleyQueue();
        mooviApp = (Moovi) getApplication();
        setContentView(R.layout.activity_video);
        mVideoSurfaceFrame = (RelativeLayout) findViewById(R.id.video_surface_frame);

        mVideoSurface = (SurfaceView) findViewById(R.id.surface_stub);
        // mVideoView is the view that updateVideoSurfaces resizes; here it is the same SurfaceView
        // the player draws on.
        mVideoView = mVideoSurface;
        mToolbar = (ViewGroup) findViewById(R.id.toolbar);
        mLandscapeProgram = (ViewGroup) findViewById(R.id.program_current_fragment);
        // Tapping the landscape program strip opens the sliding panel with the full details.
        mLandscapeProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        programVideoIconContainer = (ViewGroup)findViewById(R.id.program_video_icon_container);
		that = this;
		// Starting orientation; onConfigurationChanged keeps it current, and layout, info fading
		// and panel visibility all branch on it.
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		favoriteButton = (ImageButton)findViewById(R.id.favorite_button);

        FrameLayout mFilmFullInfoContainer = (FrameLayout) findViewById(R.id.video_full_info_container);
        // The drawer is built on the full-info container and then added into that same container.
        mVideoInfoDrawer = new VideoInfoDrawer(this, mFilmFullInfoContainer);
        FrameLayout mVideoInfoDrawerHolder = ((FrameLayout) findViewById(R.id.video_full_info_container));
        mVideoInfoDrawerHolder.addView(mVideoInfoDrawer);
        mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Touches on the empty part of the panel are passed to the main video container and
        // consumed, so taps over the video still reach the views under the panel.
        mSlidingUpPanel.findViewById(R.id.slider_blank_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.video_main_container).dispatchTouchEvent(event);
                return true;
            }
        });
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            private float previousSlideOffset = 0;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Panel opacity follows the slide offset but is capped at 0.9. For example, offset
                // 1.0 gives alpha 0.9 and offset 0.4 gives 0.4.
                float alpha = (slideOffset > 0.9f) ? 0.9f : slideOffset;
                panel.setAlpha(alpha);
                // The header close button only reacts once the panel is more than half open; below
                // that its listener is removed.
                if (slideOffset > 0.5f) {
                    findViewById(R.id.slider_programs_header_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    });
                } else {
                    findViewById(R.id.slider_programs_header_close).setOnClickListener(null);
                }
                // The played part of the timeline is redrawn on every slide step.
                showSliderUpTimeline();

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                mooviApp.checkStatusBar(that);
            }
        });
	}

	Timer channelReloadTimer;
    @Override
    protected void onStart() {
        super.onStart();
        // Without an application object or a signed-in user there is nothing to play, so the
        // screen closes.
        if(mooviApp == null || mooviApp.getCurrentUser() == null) {
            finish();
            return;
        }
		Intent intent = getIntent();
		// With no extras, the last stored state is used. The stored paused flag defaults to true,
		// so autoPlay defaults to false there.
		if(intent.getExtras() == null) {
            Log.d("MOOVI", "THROW TO CACHE");
            videoId = mooviApp.sharedCache.getInt("mooviStateObjectId",0);
            playTime = mooviApp.sharedCache.getLong("mooviPlayTime", 0);
			autoPlay = !mooviApp.sharedCache.getBoolean("mooviStatePaused", true);
            Log.d("MOOVI", "RESTORE CACHE DATA: videoId="+videoId+"; autoPlay="+autoPlay+"; videoTime = "+playTime);
        } else {
		    videoId = intent.getExtras().getInt(intentVideoId, 0);
            playTime = intent.getExtras().getLong(intentVideoTime, 0);
            autoPlay = intent.getExtras().getBoolean(intentAutoPlay, false);
            Log.d("MOOVI", "START FROM INTENT CACHE: videoId="+videoId+"; autoPlay="+autoPlay+"; videoTime = "+playTime);
        }
        // An id of 0 from either source clears the start cache, so this screen is not reopened for
        // it.
        if(videoId == 0) {
            mooviApp.clearStartCache();
            finish();
            return;
        }
        mooviApp.getCurrentUser().currentVideoId = videoId;
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Returns before the player is created: BaseActivity sends the user to log in again and
        // finishes this screen. Until then vlcPlayer is null or the instance released in onPause;
        // with no player, a rotation or a favourite tap does nothing.
        if(!mooviApp.getCurrentUser().isAuthkeyValid())  {
            return;
        }
        resumedApp = true;
		if(videoId == 0) {
            mooviApp.clearStartCache();
			finish();
			return;
		}
		// Each resume builds a new player, because onPause released the previous one.
		initVideoSurface();
        if(mooviApp.isFilmInFavorites(videoId)) {
            favoriteButton.setImageResource(R.drawable.favorite_selected);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite);
        }
        // The player gets the position chosen in onStart before requestFilmDetails ends in
        // reloadPlayback or waitForPlayCommand.
        vlcPlayer.vlcMediacontrol.setVod();
        vlcPlayer.playTime = playTime;
		requestFilmDetails(videoId);
	}

	@Override
	protected void onPause() {
        if(channelReloadTimer!=null) {
            channelReloadTimer.cancel();
        }
		// State is saved before the player is stopped, while playTime and playBackPaused still
		// hold the values of the running playback.
		if(vlcPlayer!=null && mooviApp.getCurrentUser()!=null) {
			if(doNotSaveCache) {
                mooviApp.clearStartCache();
			} else {
                mooviApp.storeLastStateInCache(Moovi.TYPE_VOD, mooviApp.getCurrentUser().currentVideoId, vlcPlayer.playBackPaused, 0L, vlcPlayer.playTime);
                // Writing the same values into this activity's intent lets onStart take the extras
                // branch when the activity comes back.
                Intent intent = this.getIntent();
                intent.putExtra(intentVideoId, videoId);
                intent.putExtra(intentVideoTime, vlcPlayer.playTime);
                intent.putExtra(intentAutoPlay, !vlcPlayer.playBackPaused);
                this.setIntent(intent);
            }
        }
        // The player is fully released here, and onResume creates a new one.
        if(vlcPlayer!=null) {
            vlcPlayer.stopPlayBack();
            vlcPlayer.clearVideoSurface();
            vlcPlayer.vlcMediacontrol.clear();
            vlcPlayer.release();
        }
        if(mVideoInfoDrawer.isOpened()) {
            mVideoInfoDrawer.close();
        }

        super.onPause();
		mooviApp.clearVolleyQueue();
	}

    boolean optionsVisible = false;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VideoDetailsFragment videoFragment;
        Bundle params = new Bundle();
        FragmentTransaction fragmentTransaction;
        params.putInt(bundleVideoId, videoId);
        videoFragment = getVideoDetailsFragment();
        ViewGroup container;
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            // An existing fragment is removed first, and the same instance is then added to the
            // target container. executePendingTransactions makes each step happen now, so the
            // lookups below see the result.
            if(videoFragment!=null) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(videoFragment);
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            // A new fragment, with the video id as its argument, is made only when none exists
            // yet.
            if(videoFragment == null) {
                videoFragment = new VideoDetailsFragment();
                videoFragment.setArguments(params);
            }

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.slider_programs_fragment, videoFragment, filmFragmentTag);
            fragmentTransaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            container =(ViewGroup)findViewById(R.id.slider_programs_fragment);

        } else {
            isLandscape = false;
            if(videoFragment!=null) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(videoFragment);
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            if(videoFragment == null) {
                videoFragment = new VideoDetailsFragment();
                videoFragment.setArguments(params);
            }

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.programs_fragment, videoFragment, filmFragmentTag);
            fragmentTransaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            container =(ViewGroup)findViewById(R.id.programs_fragment);
        }
        // The rest runs after the container's next layout pass. By then the decor view has a size
        // for updateVideoSurfaces and the fragment has a view for fillFilmDetails.
        container.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is laid out before the first player exists.
                if(vlcPlayer == null) {
                    return;
                }
                // While the player waits for a start command, the controls stay shown; otherwise
                // the status bar is checked and the toolbar and program strip are shown again.
                if(vlcPlayer.waitForStartCommand) {
                    vlcPlayer.vlcMediacontrol.showControlAndDontHide();
                } else {
                    mooviApp.checkStatusBar(that);
                    showInfo();
                }
                // Refills the moved fragment with the current film if one is loaded.
                if(mooviApp.getCurrentUser().currentVideo!=null) {
                    getVideoDetailsFragment().fillFilmDetails(mooviApp.getCurrentUser().currentVideo, true);
                }
                updateVideoSurfaces();
                reloadLandscapeCurrentProgram();
                if(mVideoInfoDrawer.isOpened()) {
                    mVideoInfoDrawer.adjustWidth();
                }
            }
        });
        mooviApp.checkStatusBar(this);
    }

    public VideoDetailsFragment getVideoDetailsFragment() {
        return (VideoDetailsFragment)getSupportFragmentManager().findFragmentByTag(filmFragmentTag);
    }

    public void setCurrentSerieSelection(int serieId) {
        currentSelectedSerie = serieId;
    }

    /**
     * Uses the user's cached film when it was already loaded in full. Otherwise it requests the
     * film by id with the client id and auth key, fills the cached or a new Film, marks it full
     * and caches it. Both paths end in updateFilmDetails.
     */
    public void requestFilmDetails(final int videoId) {
        Film refreshFilm = mooviApp.getCurrentUser().getVideoById(videoId);
        if(refreshFilm!=null && refreshFilm.full) {
            updateFilmDetails(refreshFilm);
            return;
        }
        String url ;
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        url = Moovi.getCinemaUrl("video/" + videoId ,params);
        MyJsonObjectRequest getFilmDescriptionRequest = new MyJsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("MOOVI","Response: "+response.toString());
                    // A reply carrying error_description is shown as an error dialog whose OK
                    // button goes back.
                    if(response.has("error_description")) {
                        showCinemaError(response.getString("error_description"));
                    } else {
                        Film loadedFilm = mooviApp.getCurrentUser().getVideoById(videoId);
                        if(loadedFilm==null) {
                            loadedFilm = new Film();
                        }
                        loadedFilm.fillFromJson(response.getJSONObject("video"));
                        loadedFilm.full = true;
                        mooviApp.getCurrentUser().addFilmToCache(loadedFilm);
                        updateFilmDetails(loadedFilm);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable film is shown like a failed request.
                    showCinemaError(getResources().getString(R.string.megogo_error_text));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any exception while showing the error dialog is ignored.
                try {
                    showCinemaError(getResources().getString(R.string.megogo_error_text));
                } catch (Exception e) {

                }
            }
        }
        );
        volleyQueue.add(getFilmDescriptionRequest);
    }

    /**
     * For a serial, the first episode of the first season is loaded instead through another
     * requestFilmDetails. If seasons or series are missing, the exception is logged and the serial
     * itself is shown.
     */
    private void updateFilmDetails(Film loadedFilm) {
        if(loadedFilm.is_serial) {
            try {
                requestFilmDetails(loadedFilm.seasons.get(0).series.get(0).id);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean needScrollDown = true;
        // When moving between episodes of the same parent after the screen was resumed, the new
        // episode keeps the seasons already loaded, and the list is not scrolled down.
        if(!resumedApp && mooviApp.getCurrentUser().currentVideo!=null && loadedFilm.episode_parent == mooviApp.getCurrentUser().currentVideo.episode_parent) {
            loadedFilm.seasons = mooviApp.getCurrentUser().currentVideo.seasons;
            needScrollDown = false;
        }
        mooviApp.getCurrentUser().currentVideoId = loadedFilm.id;
        mooviApp.getCurrentUser().currentVideo = loadedFilm;
        // The film shown is the one the favourite star marks and shows: for a serial, its first
        // episode, then the episode moved to.
        videoId = loadedFilm.id;
        favoriteButton.setImageResource(mooviApp.isFilmInFavorites(videoId) ? R.drawable.favorite_selected : R.drawable.favorite);
        getVideoDetailsFragment().fillFilmDetails(loadedFilm, needScrollDown);
        if(autoPlay) {
            vlcPlayer.reloadPlayback();
        } else {
            vlcPlayer.vlcMediacontrol.waitForPlayCommand();
        }
        resumedApp = false;
    }

    /**
     * Sets the played line to the progress fraction of the timeline width. For example, width 600
     * and progress 0.25 give 150 pixels.
     */
    private void showSliderUpTimeline() {
        ViewGroup sliderTimeline = (ViewGroup) findViewById(R.id.slider_programs_timeline_container);
        int sliderWidth = sliderTimeline.getWidth();
        int playedWidth = 0;
        // Progress is only read with the VLC engine; otherwise the played line has
        // zero width.
        if (vlcPlayer != null && VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE) {
            playedWidth = Math.round(sliderWidth * vlcPlayer.vlcMediacontrol.getPlayProgress());
        }
        ViewGroup.LayoutParams passLineParams = sliderTimeline.findViewById(R.id.slider_programs_timeline_line_pass).getLayoutParams();
        passLineParams.width = playedWidth;
        sliderTimeline.findViewById(R.id.slider_programs_timeline_line_pass).setLayoutParams(passLineParams);

    }

    /**
     * Both the toolbar and the panel header show the current film's title, or "n/a" when none is
     * loaded.
     */
    public void setupTitle() {
        if(mooviApp.getCurrentUser()==null) {
            return;
        }
        Film film = mooviApp.getCurrentUser().currentVideo;
        ((TextView)findViewById(R.id.toolbar_name)).setText((film==null)?"n/a":film.title);
        ((TextView)findViewById(R.id.slider_programs_header_name)).setText((film!=null)?film.title:"n/a");
        if(film!=null) {
            setupBigIcon();
        }
    }

    /**
     * The big icon is shown only while the player waits for a start command and the film has an
     * icon. A blurred copy of the same bitmap becomes the container background.
     */
    public void setupBigIcon() {
        if(mooviApp.getCurrentUser()==null) {
            return;
        }
        Film film = mooviApp.getCurrentUser().currentVideo;

        if(film == null || film.iconBig == null ||   (vlcPlayer == null || !vlcPlayer.waitForStartCommand) ) {
            hideVideoIconContainer();
            return;
        }
        programVideoIconContainer.setVisibility(View.VISIBLE);
        ((ImageView)programVideoIconContainer.findViewById(R.id.program_video_icon)).setImageBitmap(film.iconBig);
        Bitmap bmp = new BlurBuilder().blur(this, film.iconBig);
        Drawable dr = new BitmapDrawable(getResources(), bmp);
        programVideoIconContainer.setBackground(dr);
    }

    @Override
    public void hideVideoIconContainer() {
        programVideoIconContainer.setVisibility(View.GONE);
    }

    public VlcPlayer getVlcPlayer() {
        return vlcPlayer;
    }

    /**
     * The description is empty when no film is loaded. The sliding panel and the program strip are
     * visible only in landscape.
     */
    public void reloadLandscapeCurrentProgram() {
        Film currentItem = mooviApp.getCurrentUser().currentVideo;
        ((TextView) mLandscapeProgram.findViewById(R.id.program_description)).setText((currentItem==null)?"":currentItem.description);
        try {
            if (isLandscape) {
                mSlidingUpPanel.setVisibility(View.VISIBLE);
                mLandscapeProgram.setVisibility(View.VISIBLE);
            } else {
                mLandscapeProgram.setVisibility(View.GONE);
                mSlidingUpPanel.setVisibility(View.GONE);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

	/**
	 * Creates the player and binds it to the video surface and media controller
	 */
	private void initVideoSurface() {
        // The surface is set on the player before onConfigurationChanged sizes it, and the
        // controller is attached and linked to the player and its media player afterwards. Any
        // exception is only logged.
        try {
            vlcPlayer = new VlcPlayer(this);
            vlcPlayer.setVideoSurface(mVideoSurface);

            onConfigurationChanged(getResources().getConfiguration());

            vlcPlayer.vlcMediacontrol.attachToView((ViewGroup) mVideoSurfaceFrame.findViewById(R.id.video_mediacontroller));
            vlcPlayer.vlcMediacontrol.setPlayerService(vlcPlayer);
            vlcPlayer.vlcMediacontrol.setMediaPlayer(vlcPlayer.getMediaPlayer());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}



    /**
     * Set video surface size
     */
    private void updateVideoSurfaces() {
        // The width is the window width. The height is the window height in landscape and a 16:9
        // strip in portrait.
        int sw = getWindow().getDecorView().getWidth();
        int sh;
        if(isLandscape) {
            sh = getWindow().getDecorView().getHeight();
        } else {
            // Integer arithmetic drops the fraction before the cast; for example, width 1080 gives
            // 9720 / 16 = 607.
            sh = (int)Math.ceil(getWindow().getDecorView().getWidth() * 9/16);
        }
        // sanity check
        if (sw * sh == 0) {
            return;
        }

        try {
            // The output window size is only pushed to the player with the VLC engine.
            if (vlcPlayer != null && VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE) {
                vlcPlayer.getMediaPlayer().getVLCVout().setWindowSize(sw, sh);
            }
        } catch (Exception e) {

        }
        // The surface and its frame get the same size. In portrait the frame sits below the
        // toolbar; in landscape it starts at the top, and the toolbar takes the overlay background
        // colour.
        ViewGroup.LayoutParams lp;
        lp = mVideoView.getLayoutParams();
        lp.width  = sw;
        lp.height = sh;
        mVideoView.setLayoutParams(lp);

        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        mToolbar.setBackgroundResource(isLandscape?R.color.mediacontrolBackground : R.color.background);

        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = sw;
        lp.height = sh;
        ((ViewGroup.MarginLayoutParams)lp).setMargins(0, (isLandscape?0:toolbarHeight), 0, 0);
        mVideoSurfaceFrame.setLayoutParams(lp);
        if(!isLandscape) {
            mToolbar.setAlpha(1f);
        }
        // In landscape the controller is pushed down by the toolbar height, because the toolbar
        // overlaps the video there.
        vlcPlayer.vlcMediacontrol.setTopMargin((isLandscape?getResources().getDimensionPixelSize(R.dimen.toolbar_height):0));
        try {
            // The controls are shown again after the resize unless hiding is blocked or playback
            // waits for a start command.
            if(vlcPlayer!=null && vlcPlayer.vlcMediacontrol!=null && !vlcPlayer.vlcMediacontrol.blockHidingOfControl && !vlcPlayer.waitForStartCommand) {
                vlcPlayer.vlcMediacontrol.showControl();
            }
        } catch (Exception e) {

        }

    }
    public void throwToChannel(int channelId, boolean immediateJump) {

    }

    /**
     * Switches to another film inside this screen: it closes the drawer, collapses the panel in
     * landscape, stores the id, start time and play flag, then loads the details. Loading ends in
     * reloadPlayback or waitForPlayCommand, so it needs the player created by onResume.
     */
    public void throwToFilm(int filmId, int videoTime, boolean autoPlay) {
        Log.d("MOOVI", "THROW TO FILM FROM VIDEO ACTIVITY >>> " + filmId);
        if(mVideoInfoDrawer.isOpened()) {
            mVideoInfoDrawer.close();
        }
        if(isLandscape) {
            mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        videoId = filmId;
        vlcPlayer.vlcMediacontrol.setVod();
        mooviApp.getCurrentUser().currentVideoId = filmId;
        vlcPlayer.playTime = videoTime;
        this.autoPlay = autoPlay;
        requestFilmDetails(filmId);
    }

    /**
     * An empty description is replaced by the generic error text. Dismissing the dialog goes back,
     * which closes the drawer if it is open and otherwise finishes without saving state.
     */
    public void showCinemaError(String errorDescription) {
	    if(errorDescription.equals("")) {
	        errorDescription = getResources().getString(R.string.megogo_error);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.megogo_error))
                .setMessage(errorDescription)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        });
        AlertDialog mDialog = builder.create();
        mDialog.show();
    }

    /**
     * An empty message only hides the big icon. Otherwise the message is shown as a toast, and the
     * player is set to wait for a start command so that setupBigIcon shows the icon again.
     */
    public void showStreamError(String errorDescription) {
        if(errorDescription.equals("")) {
            hideVideoIconContainer();
        } else {
            Toast.makeText(this, errorDescription, Toast.LENGTH_LONG).show();
            vlcPlayer.waitForStartCommand = true;
            setupBigIcon();
        }
    }

    /**
     * An open drawer is closed first, and only a later back finishes the screen; onPause then
     * clears the start cache.
     */
    public void onBackPressed() {
        if(mVideoInfoDrawer.isOpened()) {
            mVideoInfoDrawer.close();
            return;
        }
        doNotSaveCache = true;
        finish();
    }


    /**
     * In portrait the toolbar is simply made opaque. In landscape the toolbar and program strip
     * fade in through runOnUiThread, so callers on other threads can use it.
     */
    public void showInfo() {
        if(!isLandscape) {
            mToolbar.setAlpha(1f);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbar.animate().alpha(1f).start();
                mLandscapeProgram.animate().alpha(1f).start();
            }
        });
    }

    /**
     * Counterpart of showInfo; in portrait nothing is hidden.
     */
    public void hideInfo() {
	    if(!isLandscape) {
	        return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbar.animate().alpha(0f).start();
                mLandscapeProgram.animate().alpha(0f).start();
            }
        });
    }

    public void requestNewCurrentProgram(int curPos, long currentTime, boolean movingForward) {

    }

	/**
	 * Click handler that behaves like the system back.
	 */
	public void back(View view) {
		onBackPressed();
	}

    /**
     * Closes the drawer if it is open and does nothing otherwise.
     */
    public void drawerBack(View view) {
        if(mVideoInfoDrawer.isOpened()) {
            mVideoInfoDrawer.close();
            return;
        }
    }

	/**
	 * In landscape with the controls hidden, a tap only brings the controls back. Otherwise the
	 * favourite state is toggled and the star is redrawn from the updated favourites.
	 */
	public void markFavorite(View view) {
        if(vlcPlayer == null) {
            return;
        }
        if(vlcPlayer.vlcMediacontrol.controlVisible == false && isLandscape) {
            vlcPlayer.vlcMediacontrol.showControl();
            return;
        }
		videoFavoriteClicked();
		if(mooviApp.isFilmInFavorites(videoId)) {
			favoriteButton.setImageResource(R.drawable.favorite_selected);
		} else {
			favoriteButton.setImageResource(R.drawable.favorite);
		}
	}

    /**
     * Membership is checked against the application's favourites using the id as a string. A
     * listed film is removed; otherwise an add is requested.
     */
    public void videoFavoriteClicked() {
        String idString = Integer.toString(videoId);
        if(mooviApp.filmFavoritesArray.contains(idString)) {
            mooviApp.removeMyContentFilmRecord(this, Integer.parseInt(idString), true);
        } else {
            mooviApp.addMyContentFilmRecord(this, 0, true);
        }
    }

    /**
     * Sliding panel that holds the details fragment in landscape; reloadLandscapeCurrentProgram
     * hides it in portrait.
     */
    SlidingUpPanelLayout mSlidingUpPanel;
}
