/*
 * A side drawer that shows a film's full details over the video screen and is closed by a leftward
 * swipe. The constructor inflates the drawer into a parent frame and hooks a separate touchable
 * view whose events are first passed to that parent, then tracked as a drag that either closes the
 * drawer or snaps it back. loadFilm takes the film from the user's cache when it is marked full,
 * or fetches it with Volley; drawFullInfo then fills the texts, the logo and the blurred backdrop.
 * Episodes also fetch their seasons, and setupSeasons builds one season view per season.
 * selectedFilm is shared with every asynchronous callback: close() clears it, and the callbacks
 * check it before drawing.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.BlurBuilder;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.Film;
import com.galvalor.tv.gp.mbl.tv.channels.SeasonFragment;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VideoInfoDrawer extends FrameLayout implements IconFragment {
    VideoActivity mContext;

    private View mOverlayView;


    private int mActionBarSize;

    private int mTitleHeight;
    /**
     * Holds the logo; after drawing, its background is a blurred copy of the film's big icon, and
     * close() clears that background.
     */
    private RelativeLayout mImageView;
    /**
     * Pixel height of the logo area; it is the target height for sizing the logo and part of the
     * initial scroll offset.
     */
    private int mFlexibleSpaceImageHeight;
    ScrollView mScrollView;
    private int lastScrollY = 0;

    private ArrayList<SeasonFragment> seasonFragments = new ArrayList<SeasonFragment>();
    private LinearLayout viewPager;

    FrameLayout mParent;
    View mContainer;
    View mTouchable;

    /**
     * The film currently drawn; null while the drawer is closed, so late callbacks and the play
     * button can tell the drawer has been dismissed.
     */
    Film selectedFilm = null;

    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;

    private Moovi mooviApp;
    RequestQueue volleyQueue;

    private long program_start_time;


    /**
     * Swipe states of the touch listener: no gesture chosen yet, or a leftward drag that moves the
     * drawer.
     */
    static final int DIRECTION_NO_MOVE = 0;
    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_NOT_LEFT = 2;

    /**
     * Pixels of leftward travel needed, with vertical drift under the same amount, before a
     * gesture counts as a leftward drag.
     */
    static final int swipeSensibility = 60;
    /**
     * Pixels of leftward drag beyond which releasing the finger closes the drawer; a shorter drag
     * snaps back.
     */
    static final int criticalDiff = 200;
    private ImageView bigPlayImage;
    /**
     * Season views built by setupSeasons for the episode's parent series, in season order.
     */
    ArrayList<VideoSeasonFragment> videoSeasonFragments = new ArrayList<VideoSeasonFragment>();


    /**
     * initView runs before mooviApp and volleyQueue are set, so nothing in it may use them
     * directly; its touch listener only reaches close() on later events.
     */
    public VideoInfoDrawer(VideoActivity context, FrameLayout parent) {
        super(context);

        mContext = context;

        initView(parent);

        mooviApp = (Moovi) mContext.getApplication();
        volleyQueue = mooviApp.getVolleyQueue();
    }

    /**
     * Makes the container and touch catcher visible, then slides the container in from the left.
     * It also stretches the parent to screen width on each opening.
     */
    public void show() {
        mContainer.setVisibility(View.VISIBLE);
        mTouchable.setVisibility(View.VISIBLE);
        Animation animSlideOut = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right);
        mContainer.startAnimation(animSlideOut);
        mContainer.findViewById(R.id.details_container).setVisibility(View.VISIBLE);

        adjustWidth();

    }

    /**
     * Snaps the drawer back to its resting place by clearing the horizontal drag offset set by the
     * touch listener.
     */
    public void cancelClose() {
        ViewHelper.setTranslationX(mContainer, 0);
    }

    /**
     * selectedFilm is cleared at once, before the animation, so a network reply or icon callback
     * arriving during the slide-out draws nothing. The views stay visible until the animation
     * ends, so isOpened() still reports true until then.
     */
    public void close() {
        selectedFilm = null;
        bigPlayImage.setOnClickListener(null);
        mContext.setCurrentSerieSelection(0);
        mooviApp.checkStatusBar(mContext);
        Animation animSlideOut = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left);


        animSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only at the end of the animation are the views hidden, the logo and backdrop
                // cleared, the drag offset reset and the season views removed, so the next show()
                // starts from a blank, unshifted drawer.
                mContainer.setVisibility(View.GONE);
                mTouchable.setVisibility(View.GONE);

                ((ImageView) mParent.findViewById(R.id.program_logo)).setImageResource(0);
                ((RelativeLayout) mParent.findViewById(R.id.program_logo_container)).setBackground(null);
                mParent.findViewById(R.id.details_container).setVisibility(View.GONE);
                ViewHelper.setTranslationX(mContainer, 0);
                viewPager.removeAllViews();
                lastScrollY = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mContainer.startAnimation(animSlideOut);


    }


    /**
     * Reads the visibility of the container view, so it turns false only once close()'s animation
     * has finished and hidden it.
     */
    public boolean isOpened() {
        return mContext.findViewById(R.id.video_full_info_container).getVisibility() == View.VISIBLE;
    }

    public void initView(FrameLayout parent) {
        mParent = parent;

        // The container is looked up before inflation, so it must already exist inside the parent.
        mContainer = mParent.findViewById(R.id.video_full_info_container);
        mTouchable = mContext.findViewById(R.id.touchable_view);


        // With attachToRoot true the inflater returns the parent itself, so the lookups below
        // search the whole parent.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.video_layout_drawer, parent, true);

        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.program_full_info_logo_height);
        mActionBarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_height);


        mImageView = (RelativeLayout) layout.findViewById(R.id.program_logo_container);
        mOverlayView = layout.findViewById(R.id.program_info_drawer);
        mScrollView = (ScrollView) layout.findViewById(R.id.program_scroll_view);
        viewPager = (LinearLayout) layout.findViewById(R.id.serialsViewPager);

        bigPlayImage = (ImageView) layout.findViewById(R.id.mediacontrol_plug);


        // After layout, scrolls down by the logo height minus the toolbar height; with, say, a 240
        // px logo and a 56 px toolbar the view starts 184 px down.
        ScrollUtils.addOnGlobalLayoutListener(mScrollView, new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, mFlexibleSpaceImageHeight - mActionBarSize);
            }
        });

        // Each event is passed to the parent first. The gesture state lives in the listener, so it
        // carries across the events of one gesture and is reset on each ACTION_DOWN.
        mTouchable.setOnTouchListener(new OnTouchListener() {
            float swipeLastX = 0;
            float swipeLastY = 0;
            int diff = 0;
            int diffY = 0;
            int swipeDirection = DIRECTION_NO_MOVE;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("MOOVI", "swipe "+event.getX()+"x"+event.getY());
                // The flag is reset before dispatch so that only code reached while the parent
                // handles this very event can set it; when set, the drag is undone and the event
                // is declined.
                mContext.blockDrawerSwipe = false;
                boolean moveDrawer = mParent.dispatchTouchEvent(event);
                Log.d("MOOVI", "moveDrawer = " + moveDrawer + "; mContext.blockDrawerSwipe = " + mContext.blockDrawerSwipe);
                if ( mContext.blockDrawerSwipe ) {
                    cancelClose();
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        swipeLastX = event.getX();
                        swipeLastY = event.getY();
                        swipeDirection = DIRECTION_NO_MOVE;
                        diff = 0;
                        diffY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // diff grows as the finger moves left, because each step adds the last x
                        // minus the new x. Down at 500 and a move to 430 gives 70, which passes
                        // the 60 threshold if vertical drift stays within ±60.
                        diff += (int) (swipeLastX - event.getX());
                        diffY += (int) (swipeLastY - event.getY());

                        // The direction is chosen once per gesture; a gesture that first drifts
                        // vertically or rightward never becomes a drag.
                        if (swipeDirection == DIRECTION_NO_MOVE && diff > swipeSensibility && Math.abs(diffY) < swipeSensibility) {
                            swipeDirection = DIRECTION_LEFT;


                        }
                        swipeLastX = event.getX();
                        swipeLastY = event.getY();
                        break;

                    // ACTION_UP falls through to the cancel case, so lifting the finger and an
                    // aborted gesture end the drag the same way.
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        if (swipeDirection == DIRECTION_LEFT) {
                            // Example: a drag that ends 250 px left of the start closes the
                            // drawer; one ending 150 px left snaps back. After either, the state
                            // is reset, so the translation step below is skipped.
                            if (diff > criticalDiff) {
                                close();
                            } else {
                                cancelClose();
                            }
                            swipeDirection = DIRECTION_NO_MOVE;
                            diff = 0;
                        }

                        break;


                }
                // The drawer follows the finger leftward only; if the finger returns right past
                // its start, diff is negative and the last offset is kept.
                if ( swipeDirection == DIRECTION_LEFT ) {
                    if (diff >= 0) {
                        ViewHelper.setTranslationX(mContainer, -diff);
                    }
                }
                Log.d("MOOVI", "swipeDirection = " + swipeDirection + "; diff=" + diff);

                // Returning true keeps this view receiving the remaining events of the gesture.
                return true;
            }
        });


    }

    /**
     * getDisplayMetrics fills the metrics from the activity; the width written into the layout
     * params is in pixels.
     */
    public void adjustWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getDisplayMetrics(metrics);

        // stretch the drawer to the full screen width
        ViewGroup.LayoutParams params = mParent.getLayoutParams();
        params.width = metrics.widthPixels;
        mParent.setLayoutParams(params);
    }

    /**
     * Scrolls back to the top first so a new film is not shown mid-page. A cached film is used
     * only when its full flag is set; otherwise the details are fetched and drawing waits for the
     * reply.
     */
    public void loadFilm(final int filmId, final boolean loadEpisodes) {
        mScrollView.smoothScrollTo(0, 0);

        Film cachedFilm = mooviApp.getCurrentUser().getVideoById(filmId);

        if ( cachedFilm != null && cachedFilm.full) {
            selectedFilm = cachedFilm;
            drawFullInfo(loadEpisodes);
        } else {
            Map<String, String> params = new HashMap<String, String>();

            params.put("client_id", mooviApp.mooviLogin);
            params.put("authkey", mooviApp.getCurrentUser().authKey);

            MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, Moovi.getCinemaUrl("video/" + filmId, params), null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("MOOVI", "Response: " + response.toString());

                                // A reply carrying error_description is shown to the user and
                                // nothing is cached or drawn.
                                if (response.has("error_description")) {
                                    mContext.showCinemaError(response.getString("error_description"));
                                    return;
                                }


                                // Reuses the cached Film object when one exists, so fields the
                                // reply does not set keep their earlier values; full marks it so
                                // the next load skips the request.
                                Film currentVideo = mooviApp.getCurrentUser().getVideoById(filmId);
                                if ( currentVideo == null ) {
                                    currentVideo = new Film();
                                }
                                currentVideo.fillFromJson(response.getJSONObject("video"));

                                currentVideo.full = true;

                                // The film is cached before the open check, so a reply that
                                // arrives after closing still spares the next request.
                                mooviApp.getCurrentUser().addFilmToCache(currentVideo);

                                // A drawer closed meanwhile (its slide-out over) stays closed and keeps no film.
                                if ( !isOpened() ) {
                                    return;
                                }
                                selectedFilm = currentVideo;
                                drawFullInfo(loadEpisodes);

                            } catch (JSONException e) {
                                // A malformed reply is only logged; the drawer stays as it was.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Shows the generic error text for any network failure; exceptions while
                    // showing it are dropped.
                    try {
                        mContext.showCinemaError( getResources().getString(R.string.megogo_error_text) );
                    } catch (Exception e) {
                    }
                }
            });

            volleyQueue.add(request);

        }

    }

    /**
     * Redraws every detail from selectedFilm; callable again at any time, which is how the async
     * icon download refreshes the view. Returns at once when the drawer was closed.
     */
    public void drawFullInfo( boolean loadEpisodes ) {



        if ( selectedFilm == null ) {
            return;
        }

        if ( selectedFilm.locked ) {
            bigPlayImage.setImageResource(R.drawable.locked_big_icon);
        } else {
            bigPlayImage.setImageResource(R.drawable.play_big_icon);
        }

        // Locked films get no click handler. The handler reads selectedFilm at click time, so
        // after close() a tap does nothing, and it starts whichever film is shown then.
        if ( !selectedFilm.locked ) {
            bigPlayImage.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if ( selectedFilm == null ) return;
                                                    mContext.throwToFilm(selectedFilm.id, 0, true);
                                                }
                                            }
            );
        } else {
            bigPlayImage.setOnClickListener(null);
        }


        // The string fields are compared with "" through equals, so each must be non-null; an
        // empty value hides its view instead of showing a blank.
        if ( !selectedFilm.serial_name.equals("") ) {
            ((TextView) mParent.findViewById(R.id.serial_title)).setText( selectedFilm.serial_name );
            mParent.findViewById(R.id.serial_title).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.serial_title).setVisibility(GONE);
        }

        ((TextView) mParent.findViewById(R.id.title)).setText( selectedFilm.title );

        String countryTxt = selectedFilm.getCountryString();
        TextView txtView = (TextView) mParent.findViewById(R.id.country);
        if ( !countryTxt.equals("") ) {
            // Templates are filled with String.replace, so every "{}" in the resource text becomes
            // the value.
            txtView.setText( mContext.getResources().getString(R.string.cinema_country).replace("{}", countryTxt) );
            txtView.setVisibility(VISIBLE);
        } else {
            txtView.setVisibility(GONE);
        }

        if ( !selectedFilm.rating_kinopoisk.equals("") ) {
            ((TextView) mParent.findViewById(R.id.kinopoisk_text)).setText( selectedFilm.rating_kinopoisk );
            mParent.findViewById(R.id.kinopoisk_text).setVisibility(VISIBLE);
            mParent.findViewById(R.id.kinopoisk_icon).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.kinopoisk_text).setVisibility(GONE);
            mParent.findViewById(R.id.kinopoisk_icon).setVisibility(GONE);
        }
        if ( !selectedFilm.rating_imdb.equals("") ) {
            ((TextView) mParent.findViewById(R.id.imdb_text)).setText( selectedFilm.rating_imdb );
            mParent.findViewById(R.id.imdb_text).setVisibility(VISIBLE);
            mParent.findViewById(R.id.imdb_icon).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.imdb_text).setVisibility(GONE);
            mParent.findViewById(R.id.imdb_icon).setVisibility(GONE);
        }

        if ( !selectedFilm.age_rating.equals("") ) {
            ((TextView) mParent.findViewById(R.id.age_rating)).setText(selectedFilm.age_rating + "+");
            mParent.findViewById(R.id.age_rating).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.age_rating).setVisibility(GONE);
        }


        if ( !selectedFilm.year.equals("") ) {
            ((TextView) mParent.findViewById(R.id.year)).setText(mContext.getResources().getString(R.string.cinema_year).replace("{}", selectedFilm.year) );
            mParent.findViewById(R.id.year).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.year).setVisibility(GONE);
        }

        String directortTxt = selectedFilm.getDirectorString();
        txtView = (TextView) mParent.findViewById(R.id.director);
        if ( !directortTxt.equals("") ) {
            txtView.setText( mContext.getResources().getString(R.string.cinema_director).replace("{}", directortTxt) );
            txtView.setVisibility(VISIBLE);
        } else {
            txtView.setVisibility(GONE);
        }

        String actorTxt = selectedFilm.getActorString();
        txtView = (TextView) mParent.findViewById(R.id.actors);
        if ( !actorTxt.equals("") ) {
            txtView.setText( mContext.getResources().getString(R.string.cinema_actors).replace("{}", actorTxt) );
            txtView.setVisibility(VISIBLE);
        } else {
            txtView.setVisibility(GONE);
        }


        JustifiedTextView justifyTextView = (JustifiedTextView) mParent.findViewById(R.id.serial_description);

        // The description view is chosen by resource id; this one always takes the film's general
        // description, while the next view is hidden only when the episode text is null, not when
        // it is empty.
        justifyTextView.setText(selectedFilm.description);




        justifyTextView = (JustifiedTextView) mParent.findViewById(R.id.description);
        if (selectedFilm.serie_description == null) {
            justifyTextView.setVisibility(GONE);
        } else {
            // Episodes get an intro line from resources, then a newline, before the episode text.
            String serieIntro = selectedFilm.is_episode ? mContext.getResources().getString(R.string.cinema_serie_intro) + "\n" : "";
            justifyTextView.setText(serieIntro + selectedFilm.serie_description);
            justifyTextView.setVisibility(VISIBLE);
        }


        ImageView logoImageView = (ImageView)mParent.findViewById(R.id.program_logo);

        boolean downloaded = selectedFilm.isBigIconDownloaded();

        // Without a downloaded icon, a progress bar shows and the download reports to iconLoaded,
        // which redraws; with one, the logo is sized into the area and the same bitmap, blurred,
        // becomes the backdrop.
        if ( !downloaded) {
            mParent.findViewById(R.id.program_logo).setVisibility(GONE);
            mParent.findViewById(R.id.program_logo_progressbar).setVisibility(VISIBLE);
            selectedFilm.getLogoBigAcync(this);
        } else {
            mParent.findViewById(R.id.program_logo).setVisibility(VISIBLE);
            mParent.findViewById(R.id.program_logo_progressbar).setVisibility(GONE);

            // The overlay width is read at draw time; before layout it is 0, which makes the
            // fitted size 0 by 0.
            adjustLogoSize(logoImageView, selectedFilm.iconBig, mOverlayView.getWidth(), mFlexibleSpaceImageHeight);
            logoImageView.setImageBitmap(selectedFilm.iconBig);

                Bitmap bm = new BlurBuilder().blur(mContext, selectedFilm.iconBig);
                mParent.findViewById(R.id.program_logo_container).setBackground(new BitmapDrawable(getResources(), bm));
        }

        if (selectedFilm.is_episode) {

            // With loadEpisodes the seasons are rebuilt for the parent series; without it (as
            // after an icon download) existing season views only refresh their selection, avoiding
            // a second request.
            if (loadEpisodes) {
                requestSeries(selectedFilm.episode_parent);
            } else {
                mContext.setCurrentSerieSelection(selectedFilm.id);
                for (VideoSeasonFragment vsf : videoSeasonFragments) {
                    vsf.reloadAdapter();
                }
            }
        }



    }

    /**
     * Seasons already held by the user's currentVideo are drawn without a request; videoId is used
     * only when that list is empty. currentVideo must be non-null here, since its seasons are read
     * at once.
     */
    public void requestSeries(int videoId) {
        if (mooviApp.getCurrentUser().currentVideo.seasons.size() > 0) {

            setupSeasons();

        } else {
            Map<String, String> params = new HashMap<String, String>();

            params.put("client_id", mooviApp.mooviLogin);
            params.put("authkey", mooviApp.getCurrentUser().authKey);

            MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET,
                    Moovi.getCinemaUrl("video/" + videoId, params), null,

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("MOOVI", "Response: " + response.toString());

                                if (response.has("error_description")) {
                                    mContext.showCinemaError(response.getString("error_description"));
                                    return;
                                }


                                // The seasons are written into the user's currentVideo, not into
                                // selectedFilm; without a currentVideo nothing is drawn.
                                Film currentVideo = mooviApp.getCurrentUser().currentVideo;
                                if (currentVideo != null) {
                                    currentVideo.fillSeriesFromJson(response.getJSONObject("video"));
                                    setupSeasons();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        mContext.showCinemaError( getResources().getString(R.string.megogo_error_text) );
                    } catch (Exception e) {
                    }
                }
            });

            volleyQueue.add(request);
        }

    }

    /**
     * Puts a message into the program title view.
     */
    public void printError(String txt) {
        ((TextView) mParent.findViewById(R.id.program_title)).setText(txt);
    }


    /**
     * Both arguments are ignored; the whole drawer is redrawn from selectedFilm with loadEpisodes
     * false, so no season request is repeated.
     */
    @Override
    public void iconLoaded(ObjectWithIcon object, boolean big) {
        drawFullInfo(false);
    }

    /**
     * Fits the bitmap inside an rw by rh box keeping its aspect ratio: a relatively narrower image
     * fills the height, a wider one fills the width.
     */
    private void adjustLogoSize(ImageView logoImageView, Bitmap bigLogo, float rw, float rh) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)logoImageView.getLayoutParams();

        float h = bigLogo.getHeight();
        float w = bigLogo.getWidth();

        float a = w/h;  // отношение сторон изображения
        float sa = rw/rh;   // отношение сторон канвы

        Log.d("MOOVI", "LOGO: WxH=" + w + "x" + h + "; a=" + a + "; tw = " + rw + "; th=" + rh + "; sa=" + sa);

        // Example with a 1080 by 480 box: a 400 by 300 bitmap (ratio 1.33 ≤ 2.25) becomes 640 by
        // 480; a 1000 by 200 bitmap (ratio 5) becomes 1080 by 216.
        if ( a <= sa ) {
            params.height = Math.round(rh);
            params.width = Math.round(rh*a);
            Log.d("MOOVI", "LOGO: case1 WxH=" + params.width + "x" + params.height);
        } else {
            params.width = Math.round(rw);
            params.height = Math.round(rw/a);
            Log.d("MOOVI", "LOGO: case2 WxH=" + params.width + "x" + params.height);
        }
        logoImageView.setLayoutParams(params);
    }


    /**
     * Removes the old season views and clears the list first, so repeated calls never stack
     * duplicate seasons. Views are added in the order of the series' season list.
     */
    public void setupSeasons() {
        viewPager.removeAllViews();
        videoSeasonFragments.clear();

        Film video = mooviApp.getCurrentUser().currentVideo;

        // A season reply that arrives after close() finds no film and builds nothing.
        if (video != null && selectedFilm != null) {

            // Marks the shown episode as the current series selection before the season views are
            // built from the series.
            mContext.setCurrentSerieSelection(selectedFilm.id);

            VideoSeasonFragment season = null;

            for (int i = 0; i < video.seasons.size(); i++) {
                Film.Season s = video.seasons.get(i);
                season = new VideoSeasonFragment(mContext, s.id, s.name);
                videoSeasonFragments.add(season);
                viewPager.addView(season.initView());
            }
        }
    }

}
