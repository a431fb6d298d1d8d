/*
 * Shows a slide-in panel with the full details of one TV program and, for serials, its episode
 * list. The activity calls show() and then loadProgram(). loadProgram requests program/fullinfo
 * through the shared Volley queue, fills currentProgram and renders it with drawFullInfo. For a
 * serial, loadSerialContent then requests program/seriesinfo, and setupSeasons builds one
 * SeasonFragment view per season. A separate touch view forwards every touch to the panel and
 * turns a leftward drag into a slide that either closes the panel or snaps it back. close() clears
 * currentProgram and currentSerialTitleId at once, so a series response that arrives later no
 * longer matches and is dropped.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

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
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FrameLayout only to reach resources and view constants; the views it drives live inside
 * the parent passed to the constructor, into which the drawer layout is inflated.
 */
class ProgramInfoDrawer extends FrameLayout implements IconFragment {

    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;
    View mContainer;
    View mTouchable;
    FrameLayout mParent;
    private Moovi mooviApp;
    Program currentProgram;
    TvActivity mContext;
    RequestQueue volleyQueue;
    ScrollView mScrollView;
    /**
     * Pixels of horizontal travel, with vertical travel kept under the same bound, before a drag
     * counts as a leftward swipe.
     */
    static final int swipeSensibility = 60;
    /**
     * Pixels of accumulated leftward travel at release above which the swipe closes the panel
     * instead of snapping back.
     */
    static final int criticalDiff = 200;

    static final int DIRECTION_NO_MOVE = 0;
    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_NOT_LEFT = 2;

    private RelativeLayout mImageView;
    private View mOverlayView;
    private int mActionBarSize;
    private int mFlexibleSpaceImageHeight;
    private int mTitleHeight;

    private LinearLayout viewPager;
    private ImageView bigPlayImage;

    /**
     * Channel and start time of the loaded program, kept so the big play button can start
     * timeshift for the same program.
     */
    private int channel_id;
    private long program_start_time;
    private int lastScrollY = 0;
    /**
     * Kept in the same order as the views added to viewPager, so notifyAllDataSetChanged reaches
     * every visible season list.
     */
    private ArrayList<SeasonFragment> seasonFragments = new ArrayList<>();
    /**
     * Title id whose episodes are already loaded; 0 means none, and close() resets it so a
     * reopened panel loads again.
     */
    private int currentSerialTitleId = 0;

    /**
     * initView runs before the application and queue are fetched; it only looks up and inflates
     * views and does not need them.
     */
    public ProgramInfoDrawer(TvActivity context, FrameLayout parent) {
        super(context);
        mContext = context;
        initView(parent);
        mooviApp = ((Moovi) mContext.getApplication());
        volleyQueue = mooviApp.getVolleyQueue();
    }

    /**
     * Makes both the panel and the touch view visible; the touch view has to be visible too, or
     * swipes never reach the handler in initView.
     */
    public void show() {
        mContainer.setVisibility(VISIBLE);
        mTouchable.setVisibility(VISIBLE);

        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right);
        mContainer.startAnimation(a);

        // Runs after the animation starts, so the parent's width is reset to the screen width on
        // every open.
        adjustWidth();
    }

    /**
     * Undoes the drag offset set during a swipe, returning the panel to its resting position.
     */
    public void cancelClose() {
        ViewHelper.setTranslationX(mContainer, 0);
    }

    /**
     * Clears the program state before the animation starts, so a series response that comes back
     * during or after the slide-out fails its identity check and is ignored.
     */
    public void close() {
        currentProgram = null;
        currentSerialTitleId = 0;
        mooviApp.checkStatusBar(mContext);
        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides both views only once the slide-out has finished, then clears the logo, the
                // blurred background, the details block, the drag offset and the season views, so
                // the next open starts empty.
                mContainer.setVisibility(GONE);
                mTouchable.setVisibility(GONE);
                ((ImageView)mParent.findViewById(R.id.program_logo)).setImageResource(0);
                ((RelativeLayout)mParent.findViewById(R.id.program_logo_container)).setBackground(null);
                (mParent.findViewById(R.id.details_container)).setVisibility(View.GONE);
                ViewHelper.setTranslationX(mContainer, 0);
                (viewPager).removeAllViews();
                lastScrollY = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mContainer.startAnimation(a);
    }

    /**
     * Answers from the panel's visibility, which show() sets and the end of the close animation
     * clears; during the slide-out it still reports open.
     */
    public boolean isOpened() {
        return mContext.findViewById(R.id.program_full_info_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Must run before any other method, because every later lookup goes through mParent,
     * mContainer and the views found here.
     */
    public void initView(FrameLayout parent) {
        mParent = parent;
        mContainer = parent.findViewById(R.id.program_full_info_container);
        mTouchable = mContext.findViewById(R.id.touchable_view);
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.program_layout_drawer, parent, true);
        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.program_full_info_logo_height);
        mActionBarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        mImageView = (RelativeLayout) view.findViewById(R.id.program_logo_container);
        mOverlayView = view.findViewById(R.id.program_info_drawer);
        mScrollView = (ScrollView) view.findViewById(R.id.program_scroll_view);
        viewPager = (LinearLayout) view.findViewById(R.id.serialsViewPager);
        bigPlayImage = (ImageView) view.findViewById(R.id.mediacontrol_plug);
        // After layout, scrolls the content down by the header image height minus the toolbar
        // height.
        ScrollUtils.addOnGlobalLayoutListener(mScrollView, new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, mFlexibleSpaceImageHeight - mActionBarSize);
            }
        });

        // The touch view first hands every event to the panel itself; only when the panel's
        // content does not set blockDrawerSwipe does it track the gesture as a swipe.
        mTouchable.setOnTouchListener(new OnTouchListener() {

            // Gesture state lives in the listener and lasts across events; ACTION_DOWN resets it
            // at the start of each new touch.
            float swipeLastX=0;
            float swipeLastY=0;
            int diff=0;
            int diffY=0;
            int swipeDirection = DIRECTION_NO_MOVE;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("MOOVI", "swipe " + event.getX() + "x" + event.getY());


                // Cleared before dispatch so that only the content's handling of this very event
                // can set it.
                mContext.blockDrawerSwipe = false;

                // Event may change obj inside
                boolean moveDrawer = mParent.dispatchTouchEvent(event);
                Log.d("MOOVI", "moveDrawer = " + moveDrawer + "; mContext.blockDrawerSwipe = " + mContext.blockDrawerSwipe);


                // When the content claims the gesture, any drag offset is removed and the event is
                // reported as not consumed.
                if (mContext.blockDrawerSwipe) {
                    cancelClose();
                    return false;
                }




                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch starts with no direction and zero travel measured from this
                        // point.
                        swipeDirection = DIRECTION_NO_MOVE;
                        diff = 0;
                        diffY = 0;
                        swipeLastX = event.getX();
                        swipeLastY = event.getY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Leftward motion gives positive travel: moving from x=500 to x=430 adds
                        // 70 to diff.
                        diff+=(int)(swipeLastX - event.getX());
                        diffY+=(int)(swipeLastY - event.getY());

                        // The direction is chosen at most once per touch. With diff=70 and
                        // diffY=-20, both bounds of 60 pass and the swipe becomes leftward; with
                        // diffY=80 it stays undecided, but the check repeats on later moves.
                        if (swipeDirection == DIRECTION_NO_MOVE && diff > swipeSensibility && Math.abs(diffY) < swipeSensibility) {
                            swipeDirection = DIRECTION_LEFT;
                        }

                        swipeLastX = event.getX();
                        swipeLastY = event.getY();
                        break;
                    // Release and cancel are handled alike; a touch that never became a leftward
                    // swipe changes nothing here.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (swipeDirection == DIRECTION_LEFT) {
                            // The total travel decides the outcome: a drag from x=500 to x=250
                            // gives diff=250, above 200, so the panel closes; a drag to x=350
                            // gives 150 and it snaps back.
                            if (diff > criticalDiff) {
                                close();
                            } else {
                                cancelClose();
                            }
                            diff = 0;
                            swipeDirection = DIRECTION_NO_MOVE;
                        }
                }

                // While a leftward swipe is active, the panel follows the finger by shifting left
                // by the accumulated travel; a net rightward drift (negative diff) leaves it where
                // it was.
                if (swipeDirection == DIRECTION_LEFT && diff>=0) {
                    ViewHelper.setTranslationX(mContainer, -diff);
                }


                Log.d("MOOVI", "swipeDirection = " + swipeDirection + "; diff=" + diff);
                // Every event not blocked by the content is consumed, so later events of the same
                // gesture keep arriving here.
                return true;
            }
        });
    }

    /**
     * Stretches the parent to the full screen width reported by the activity, overriding the width
     * from the layout.
     */
    public void adjustWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mContext.getDisplayMetrics(displayMetrics);
        ViewGroup.LayoutParams layoutParams = mParent.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        mParent.setLayoutParams(layoutParams);
    }

    /**
     * Call after show(); the response fills the views asynchronously, and a fullinfo response that
     * arrives after close() still creates and draws a new program.
     */
    public void loadProgram(final int channel_id, final long program_start_time) {
        // Returns to the top so a newly loaded program is not shown at the previous program's
        // scroll position.
        mScrollView.smoothScrollTo(0,0);
        this.channel_id = channel_id;
        this.program_start_time = program_start_time;
        Moovi.getDay(new Date(program_start_time));
        Moovi.getTime(new Date(program_start_time));

        Map<String, String> args = new HashMap<>();
        args.put("client_id", Moovi.mooviLogin);
        args.put("authkey", mooviApp.getCurrentUser().authKey);
        args.put("cid", Integer.toString(channel_id));
        // The API takes seconds while the caller passes milliseconds: a start of 90500 ms is sent
        // as "90".
        args.put("starttime", Long.toString(program_start_time/1000));

        // Adds the full flag only when the application is set to show forbidden content.
        if (Moovi.showForbiddenContent == 1) {
            args.put("full", "1");
        }

        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("program/fullinfo", args), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.d("MOOVI", "Response: " + response.toString());


                    // The server signals failure through an error_description field in a normal
                    // response: critical codes trigger a new login, and any other error message
                    // replaces the program title.
                    if (response.has("error_description")) {
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            try {
                                mooviApp.reLogin(mContext);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            printError(response.getString("error_description"));
                        }

                    } else {
                        JSONObject programObject = response.getJSONObject("program");
                        // Reuses the program object within one open session; close() nulls it, so
                        // each session gets a new object, which loadSerialContent relies on to
                        // spot stale responses.
                        if (currentProgram == null) {
                            currentProgram = new Program();
                        }
                        currentProgram.fillFromJson(programObject);
                        Channel channel = mooviApp.getCurrentUser().getChannelById(channel_id);
                        currentProgram.channel = channel;
                        // A program counts as recordable only if its channel is found for the
                        // current user and that channel records.
                        currentProgram.hasRecord = channel != null && channel.hasRecord;

                        drawFullInfo();
                        // Serials also load their episode list, as season index 0 under a label
                        // made from the season number when the server sends one.
                        if (programObject.getBoolean("is_serial")) {
                            String serial_name = "";
                            if (programObject.has("season") && !programObject.isNull("season")) {
                                serial_name = "Сезон " + programObject.getInt("season");
                            }
                            loadSerialContent(programObject.getInt("channel_id"),
                                    programObject.getInt("title_id"),
                                    0,
                                    serial_name);
                        }
                        User currentUser = mooviApp.getCurrentUser();
                        if (currentUser != null && currentUser.valid) {
                            currentUser.refreshAuthkeyExpire();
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
                    if (mContext != null) {
                        printError(mContext.getString(R.string.connection_error));
                    }
                } catch (Exception e) {
                }
            }
        });

        volleyQueue.add(request);
    }

    public void drawFullInfo() {
        if (currentProgram==null) return;
        // && binds tighter than ||, so the program is forbidden if its channel is known and
        // locked, or if the program itself is locked.
        boolean isForbidden = currentProgram.channel != null && currentProgram.channel.locked || currentProgram.locked;
        // Playback is offered only for programs on a recording channel whose start time is already
        // in the past.
        boolean hasRecord = currentProgram.hasRecord && currentProgram.timeStart.getTime() < System.currentTimeMillis();
        bigPlayImage.setImageResource(isForbidden ? R.drawable.locked_big_icon : R.drawable.play_big_icon);
        bigPlayImage.setVisibility(hasRecord ? VISIBLE : GONE);

        // A locked recording still shows the lock icon but gets no click handler; a replaced
        // program also drops the handler left by the previous one.
        if (!isForbidden && hasRecord) {
            bigPlayImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.throwToTimeshift(channel_id, program_start_time);
                }
            });
        } else {
            bigPlayImage.setOnClickListener(null);
        }


        ((TextView) mParent.findViewById(R.id.program_title)).setText(currentProgram.name + (currentProgram.subtitle == null ? "" : ". " + currentProgram.subtitle));
        ((JustifiedTextView) mParent.findViewById(R.id.program_description_drawer)).setText(currentProgram.description);
        // Each optional field below follows one pattern: an empty string hides its views,
        // otherwise the text is set and the views are shown again, since an earlier program may
        // have hidden them.
        if (currentProgram.fullDescription.equals("")) {
            ((JustifiedTextView) mParent.findViewById(R.id.program_full_description_drawer)).setVisibility(GONE);
        } else {
            ((JustifiedTextView) mParent.findViewById(R.id.program_full_description_drawer)).setText(currentProgram.fullDescription);
            mParent.findViewById(R.id.program_full_description_drawer).setVisibility(VISIBLE);
        }

        String countryString = currentProgram.getCountryString();
        TextView country = (TextView) mParent.findViewById(R.id.country);
        if (!countryString.equals("")) {
            String template = mContext.getResources().getString(R.string.cinema_country);
            // Templates from resources hold a {} placeholder that is replaced with the joined
            // value.
            country.setText(template.replace("{}", countryString));
            country.setVisibility(VISIBLE);
        } else {
            country.setVisibility(GONE);
        }

        if (!currentProgram.rating_kinopoisk.equals("")) {
            ((TextView) mParent.findViewById(R.id.kinopoisk_text)).setText(currentProgram.rating_kinopoisk);
            mParent.findViewById(R.id.kinopoisk_text).setVisibility(VISIBLE);
            mParent.findViewById(R.id.kinopoisk_icon).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.kinopoisk_text).setVisibility(GONE);
            mParent.findViewById(R.id.kinopoisk_icon).setVisibility(GONE);
        }

        if (!currentProgram.rating_imdb.equals("")) {
            ((TextView) mParent.findViewById(R.id.imdb_text)).setText(currentProgram.rating_imdb);
            mParent.findViewById(R.id.imdb_text).setVisibility(VISIBLE);
            mParent.findViewById(R.id.imdb_icon).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.imdb_text).setVisibility(GONE);
            mParent.findViewById(R.id.imdb_icon).setVisibility(GONE);
        }

        if (!currentProgram.age_rating.equals("")) {
            ((TextView) mParent.findViewById(R.id.age_rating)).setText(currentProgram.age_rating+"+");
            mParent.findViewById(R.id.age_rating).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.age_rating).setVisibility(GONE);
        }

        if (!currentProgram.year.equals("")) {
            String template = mContext.getResources().getString(R.string.cinema_year);
            ((TextView) mParent.findViewById(R.id.year)).setText(template.replace("{}",currentProgram.year));
            mParent.findViewById(R.id.year).setVisibility(VISIBLE);
        } else {
            mParent.findViewById(R.id.year).setVisibility(GONE);
        }

        String directorString = currentProgram.getDirectorString();
        TextView director = (TextView) mParent.findViewById(R.id.director);
        if (!directorString.equals("")) {
            String template = mContext.getResources().getString(R.string.cinema_director);
            director.setText(template.replace("{}", directorString));
            director.setVisibility(VISIBLE);
        } else {
            director.setVisibility(GONE);
        }

        String actorString = currentProgram.getActorString();
        TextView actor = (TextView) mParent.findViewById(R.id.actors);
        if (!actorString.equals("")) {
            String template = mContext.getResources().getString(R.string.cinema_actors);
            actor.setText(template.replace("{}", actorString));
            actor.setVisibility(VISIBLE);
        } else {
            actor.setVisibility(GONE);
        }

        (mParent.findViewById(R.id.details_container)).setVisibility(View.VISIBLE);
        ImageView logo = (ImageView) mParent.findViewById(R.id.program_logo);
        // Without the big icon, shows a progress bar and starts a load with this drawer as the
        // callback; iconLoaded then calls drawFullInfo again to reach the second branch.
        if (!currentProgram.isBigIconDownloaded()) {
            (mParent.findViewById(R.id.program_logo)).setVisibility(View.GONE);
            (mParent.findViewById(R.id.program_logo_progressbar)).setVisibility(View.VISIBLE);
            currentProgram.getLogoBigAcync(this);
        } else {
            (mParent.findViewById(R.id.program_logo)).setVisibility(View.VISIBLE);
            (mParent.findViewById(R.id.program_logo_progressbar)).setVisibility(View.GONE);
            // Sizes the logo to fit within the panel width and header height before the bitmap is
            // set, and uses a blurred copy as the header background.
            adjustLogoSize(logo, currentProgram.iconBig, mOverlayView.getWidth(), mFlexibleSpaceImageHeight);
            logo.setImageBitmap(currentProgram.iconBig);
            Bitmap blured = new BlurBuilder().blur(mContext,currentProgram.iconBig);
            ((RelativeLayout)mParent.findViewById(R.id.program_logo_container)).setBackground(new BitmapDrawable(getResources(), blured));
        }
    }

    /**
     * Builds a single season with index 0 from title_id, then fills its episodes from the response
     * and rebuilds the season views.
     */
    public void loadSerialContent(int channel_id, final int title_id, int season, String season_name) {
        Map<String, String> args = new HashMap<>();
        args.put("client_id", Moovi.mooviLogin);
        args.put("authkey", mooviApp.getCurrentUser().authKey);
        args.put("cid", Integer.toString(channel_id));
        // When season is 1, the request uses title_id minus 10; the call in this file always
        // passes 0, so it sends title_id unchanged.
        args.put("title_id", Integer.toString(season == 1 ? title_id-10 : title_id));

        if (Moovi.showForbiddenContent == 1) {
            args.put("full", "1");
        }
        // The same serial already has its episodes loaded, so only the existing season lists are
        // refreshed and no request is sent.
        if (currentSerialTitleId == title_id) {
            notifyAllDataSetChanged();
            return;
        }
        // The season list is rebuilt from scratch, so index 0 is always the season just created
        // here.
        currentProgram.seasons.clear();
        Program.Season curSeason = currentProgram.new Season();
        curSeason.id = title_id;
        curSeason.name = season_name;
        currentProgram.seasons.add(curSeason);

        final int finalSeason = season;
        // Captured by identity and compared in the response; after close() or a newer fullinfo
        // session, currentProgram is a different object or null.
        final Program requestProgram = currentProgram;
        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("program/seriesinfo", args), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.d("MOOVI", "Response: " + response.toString());


                    if (response.has("error_description")) {
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            try {
                                mooviApp.reLogin(mContext);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            printError(response.getString("error_description"));
                        }

                    } else if (requestProgram == currentProgram) {
                        // A drawer closed (or closed and opened again) since the request has no
                        // place for these episodes, and they are dropped.
                        JSONArray seriesObject = response.getJSONArray("series");
                        // finalSeason indexes the list rebuilt above; with the 0 passed in this
                        // file it is the one season added before the request.
                        Program.Season season = currentProgram.seasons.get(finalSeason);

                        if (season!=null) {
                            for (int i=0; i<seriesObject.length(); i++) {
                                JSONObject seriesItemObject = seriesObject.getJSONObject(i);
                                Program.Season.Serie serie = season.new Serie();
                                // An episode's name is its subtitle when present and non-empty,
                                // otherwise its title.
                                serie.name = (seriesItemObject.has("subtitle") && !(seriesItemObject.getString("subtitle").equals("")) ? seriesItemObject.getString("subtitle") : seriesItemObject.getString("title"));
                                serie.iconUrl = seriesItemObject.getString("image_small");
                                serie.channelId = seriesItemObject.getInt("channel_id");
                                // Episode start times arrive in seconds and are stored in
                                // milliseconds, the reverse of the conversion in loadProgram.
                                serie.startTime = seriesItemObject.getLong("time_start")*1000;
                                Channel channel = mooviApp.getCurrentUser().getChannelById(serie.channelId);
                                serie.hasRecord = channel!=null && channel.hasRecord;
                                serie.locked = seriesItemObject.getInt("locked") == 1;
                                season.series.add(serie);
                            }
                        }
                        // Marked as loaded only after a successful, matching response, so a failed
                        // or dropped request leaves the next call free to retry.
                        currentSerialTitleId = title_id;
                        setupSeasons();

                        User currentUser = mooviApp.getCurrentUser();
                        if (currentUser != null && currentUser.valid) {
                            currentUser.refreshAuthkeyExpire();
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
                    if (mContext != null) {
                        printError(mContext.getString(R.string.connection_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        volleyQueue.add(request);
    }

    /**
     * Errors have no separate view; the message replaces the program title text.
     */
    public void printError(String error) {
        ((TextView) mParent.findViewById(R.id.program_title)).setText(error);
    }

    /**
     * Called when the program's icon load completes; redrawing everything lets drawFullInfo pick
     * the downloaded-logo branch.
     */
    @Override
    public void iconLoaded(ObjectWithIcon object, boolean isBigIcon) {
        drawFullInfo();
    }

    /**
     * Scales the image to fit inside the container and keep its aspect ratio, touching the
     * container on one axis.
     */
    private void adjustLogoSize(ImageView imageView, Bitmap image, float containerWidth, float containerHeight) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();

        float height = image.getHeight();
        float width = image.getWidth();

        float a = width/height;
        float sa = containerWidth/containerHeight;
        float tw = containerWidth;
        float th = containerHeight;

        Log.d("MOOVI", "LOGO: WxH=" + width + "x" + height + "; a=" + a + "; tw = " + tw + "; th=" + th + "; sa=" + sa);

        // When the image is relatively taller than the container, height fills it: a 400x300 image
        // (a=1.33) in a 1080x540 container (sa=2) gets height 540 and width round(1.33*540)=720.
        if (a <= sa) {
            /* case: image's side ratio is less than container's side ratio */
            layoutParams.height = Math.round(th);
            layoutParams.width = Math.round(a*th);
            Log.d("MOOVI", "LOGO: case1 WxH=" + layoutParams.width + "x" + layoutParams.height);
        } else {
            /* case: image's side ratio is more than container's side ratio */
            layoutParams.width = Math.round(tw);
            // Otherwise width fills it: a 1600x400 image (a=4) in the same container gets width
            // 1080 and height 1080/4=270.
            layoutParams.height = Math.round(tw/a);
            Log.d("MOOVI", "LOGO: case2 WxH=" + layoutParams.width + "x" + layoutParams.height);
        }

        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Replaces all season views and fragments from currentProgram.seasons, keeping seasonFragments
     * and the view order in step.
     */
    private void setupSeasons() {
        (viewPager).removeAllViews();
        seasonFragments.clear();
        for (int i=0; i<currentProgram.seasons.size(); i++) {
            Program.Season season = currentProgram.seasons.get(i);
            SeasonFragment fragment = new SeasonFragment(mContext, season.id, season.name);
            seasonFragments.add(fragment);
            (viewPager).addView(fragment.initView());
        }
    }

    /**
     * Asks every current season fragment to refresh; used when the same serial is requested again
     * instead of reloading it.
     */
    private void notifyAllDataSetChanged() {
        for (SeasonFragment fragment: seasonFragments) {
            fragment.notifyDataSetChanged();
        }
    }
}
