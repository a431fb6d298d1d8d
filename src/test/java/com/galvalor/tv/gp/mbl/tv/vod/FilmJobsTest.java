/*
 * Drives the film and series screens under Robolectric. Each test logs in, opens CinemaActivity or
 * VideoActivity with intents from filmIntent and video, and steps the main looper through waitFor
 * and idle until replies from the local MiddlewareServer arrive. Assertions read widget text,
 * drawable resource ids and player fields, and confirm effects on the server by reading its
 * favorites and paused_media lists through stored. Touches and rotations go through touch and
 * turn, and enginePosition reads the libVLC MediaPlayer's private time field. Tests that stop the
 * server put a new MiddlewareServer on the same port back into the server field.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Film;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.stub.MiddlewareServer;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Films and series (jobs D1–D8): the cinema grid reached from the drawer, the film screen and its
 * player, episodes, seasons, the info drawer, favourites, the landscape panel and the error dialogs,
 * all against the middleware stand-in and the libVLC stand-in.
 */
public class FilmJobsTest extends AppTestCase {

    /**
     * Category 10 gets 22 extra films before login, so the Films tab holds 25 (3 + 22). The grid
     * first shows a page of 20. Selecting index 19 loads the other 5. Selecting index 24 then only
     * records that page 1 is the last, so selecting the end again must fetch nothing more.
     */
    @Test
    public void filmsRowOpensCategoryTabsWhoseGridLoadsTheNextPageAtItsEnd() throws Exception {
        // This runs before login so that every screen opened afterwards loads the rewritten data.
        serveExtraFilms(22);
        ChannelsActivity channels = login();
        channels.findViewById(R.id.menu).performClick();
        ListView menu = channels.findViewById(R.id.drawer_list);
        int row = 0;
        // The drawer rows are scanned by their name label rather than by a fixed index, so the
        // row's position in the drawer does not matter.
        while (!title(menu.getAdapter().getView(row, null, menu), R.id.name).equals(channels.getString(R.string.megogo))) {
            row++;
        }
        // performItemClick takes the row view, its position and an id, and the row index serves as
        // the id.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        CinemaActivity cinema = next(channels, CinemaActivity.class);

        // The tab strip's first child holds one view per category tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) cinema.findViewById(R.id.tabs)).getChildAt(0);
        waitFor("category tabs", () -> tabs.getChildCount() == 2);
        assertEquals("Films", title(tabs.getChildAt(0), R.id.tv_tab_title));
        assertEquals("Series", title(tabs.getChildAt(1), R.id.tv_tab_title));
        GridView films = grid(cinema, 0);
        // getCount reflects the adapter, while getChildCount shows the cells are laid out, so
        // getChildAt(0) below is not null.
        waitFor("first page", () -> films.getCount() == 20 && films.getChildCount() > 0);
        View cell = films.getChildAt(0);
        assertEquals("The Long Road", title(cell, R.id.cinema_title));
        assertTrue(title(cell, R.id.cinema_country).contains("USA"));
        assertEquals("16+", title(cell, R.id.age_rating));

        // Moving to the last of the 20 cells is what triggers the request for the next page.
        films.setSelection(19);
        waitFor("next page", () -> films.getCount() == 25);
        // The pager item is cast to CinemaFragment to reach its paging fields lastPage and
        // totalFilms.
        CinemaFragment page = (CinemaFragment) cinema.pagerAdapter.getItem(0);
        // no page follows the last one (page 1 of 0..1)
        films.setSelection(24);
        waitFor("last page", () -> page.lastPage == 1 && page.totalFilms == 25);
        // Scrolling back, then to the end again, and idling 500 ms gives any further request time
        // to complete, so an unchanged count of 25 shows that no page was asked for past the last
        // one.
        films.setSelection(0);
        films.setSelection(24);
        idle(Duration.ofMillis(500));
        assertEquals(1, page.lastPage);
        assertEquals(25, films.getCount());

        tabs.getChildAt(1).performClick();
        GridView serials = grid(cinema, 1);
        waitFor("series tab", () -> serials.getChildCount() == 1);
        assertEquals("Harbor Town", title(serials.getChildAt(0), R.id.cinema_title));
        // Selecting the Series tab records its category id, 11, on the current user, and the next
        // CinemaActivity starts on that tab.
        assertEquals(Integer.valueOf(11), app.getCurrentUser().currentCinemaCategoryId);
        // the next visit starts on the category chosen last
        CinemaActivity again = Robolectric.buildActivity(CinemaActivity.class, new Intent(channels, CinemaActivity.class)).setup().get();
        // pagerAdapter stays null until the categories arrive, so it is checked before the pager's
        // current item.
        waitFor("series tab again", () -> again.pagerAdapter != null && again.viewPager.getCurrentItem() == 1);
    }

    /**
     * Film 201 opens from the info area of its cell and serial 204 from its icon button. A
     * serial's screen makes its first episode, 20411, the current video while the intent still
     * carries 204.
     */
    @Test
    public void gridCellsOpenTheFilmAndTheSerialsFirstEpisode() {
        ChannelsActivity channels = login();
        CinemaActivity cinema = Robolectric.buildActivity(CinemaActivity.class, new Intent(channels, CinemaActivity.class)).setup().get();
        GridView films = grid(cinema, 0);
        // Without extra films the Films tab holds three cells.
        waitFor("films", () -> films.getChildCount() == 3);
        films.getChildAt(0).findViewById(R.id.cinema_item_info).performClick();
        VideoActivity film = next(cinema, VideoActivity.class);
        assertEquals(201, film.getIntent().getIntExtra(VideoActivity.intentVideoId, 0));
        // Because filmIntent turns autoplay off, the player stops at waitForStartCommand, and by
        // then the details are filled in.
        waitFor("film details", () -> film.vlcPlayer != null && film.vlcPlayer.waitForStartCommand);
        View details = film.getVideoDetailsFragment().getView();
        // The toolbar name view is itself a TextView, which is why title gets id 0.
        assertEquals("The Long Road", title(film.findViewById(R.id.toolbar_name), 0));
        assertEquals("The Long Road", title(details, R.id.title));
        assertTrue(title(details, R.id.country).contains("USA"));
        assertTrue(title(details, R.id.director).contains("J. Smith"));
        // serial_title is gone for a plain film, while an episode shows the serial's name there.
        assertEquals(View.GONE, details.findViewById(R.id.serial_title).getVisibility());
        waitFor("poster over the waiting player", () -> film.programVideoIconContainer.getVisibility() == View.VISIBLE);

        // Switching the pager to tab 1 makes that tab's fragment build its serial grid.
        cinema.viewPager.setCurrentItem(1);
        GridView serials = grid(cinema, 1);
        waitFor("serials", () -> serials.getChildCount() == 1);
        serials.getChildAt(0).findViewById(R.id.icon_button).performClick();
        VideoActivity serial = next(cinema, VideoActivity.class);
        assertEquals(204, serial.getIntent().getIntExtra(VideoActivity.intentVideoId, 0));
        waitFor("first episode", () -> serial.vlcPlayer != null && serial.vlcPlayer.waitForStartCommand);
        assertEquals(20411, app.getCurrentUser().currentVideo.id);
        View episode = serial.getVideoDetailsFragment().getView();
        assertEquals("Harbor Town", title(episode, R.id.serial_title));
        assertEquals("Harbor Town — Season 1, Episode 1", title(episode, R.id.title));
    }

    /**
     * Play, pause, tap seek, fast-forward, drag seek and a failure run as one sequence, and each
     * step starts from the position the previous one left.
     */
    @Test
    public void filmPlaysPausesWithARecordSeeksAndFastForwards() throws Exception {
        VideoActivity video = openVideo(201).get();
        View centre = video.findViewById(R.id.main_center_button);
        centre.performClick();
        waitFor("playing", () -> !video.vlcPlayer.playBackStalled && video.vlcPlayer.getMediaPlayer().isPlaying());

        centre.performClick();
        // Pausing posts a paused_media record for the shown film to the server and shows the
        // record_saved toast.
        waitFor("paused record on the stand-in", () -> stored("paused_media").length() == 1);
        assertEquals(201, stored("paused_media").getJSONObject(0).getInt("film_id"));
        assertEquals(video.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(video.vlcPlayer.playBackPaused);

        // a tap in the middle of the timeline plays from half the film (duration 5400 s)
        View timeline = video.findViewById(R.id.firstline_container);
        // The tap's x is half the width of timeline_container, while the events go to
        // firstline_container. Position is x / width × duration, so 0.5 × 5400000 ms = 2700000 ms.
        float middle = video.findViewById(R.id.timeline_container).getWidth() / 2f;
        touch(timeline, MotionEvent.ACTION_DOWN, middle);
        touch(timeline, MotionEvent.ACTION_UP, middle);
        // playTime is the screen's own position, and enginePosition checks that the same value
        // reached the MediaPlayer.
        assertEquals(2700000, video.vlcPlayer.playTime);
        assertEquals(2700000, enginePosition(video));
        assertFalse(video.vlcPlayer.playBackPaused);
        // Seeking resumes playback, which removes the paused record from the server.
        waitFor("paused record removed", () -> stored("paused_media").length() == 0);

        View forward = video.findViewById(R.id.fast_ffwd);
        // a short press: the button repeats every 100 ms while held, so it is released after its first step
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        forward.dispatchTouchEvent(down);
        for (int i = 0; i < 10 && video.vlcPlayer.playTime == 2700000; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Releasing stops the repeat. One step adds 30000 ms, so 2700000 becomes 2730000.
        touch(forward, MotionEvent.ACTION_UP, 1);
        assertEquals(2730000, video.vlcPlayer.playTime);
        // The engine position is awaited separately because it is applied after the screen's
        // playTime changes.
        waitFor("fast forward applied", () -> enginePosition(video) == 2730000);

        // a drag to three quarters released past the timeline's end plays from there
        touch(timeline, MotionEvent.ACTION_DOWN, middle);
        // The MOVE goes to 1.5 × middle, three quarters of the width, and the UP to 2 × middle +
        // 10. The expected value is the MOVE point's 0.75 × 5400000 = 4050000 ms, and the delta
        // allows 10 s either way.
        touch(timeline, MotionEvent.ACTION_MOVE, middle * 1.5f);
        touch(timeline, MotionEvent.ACTION_UP, middle * 2 + 10);
        assertEquals(4050000, video.vlcPlayer.playTime, 10000);

        // a stream that fails shows the error over the film
        video.vlcPlayer.vlcMediacontrol.playbackFailed();
        // The failure is reported as a toast, so the latest toast text is compared with
        // stream_error.
        assertEquals(video.getString(R.string.stream_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Episode 20411 opens first in its season, so next starts at full alpha and prev dimmed to
     * 0.5. After moving to 20412, prev becomes full too.
     */
    @Test
    public void nextAndPreviousEpisodeButtonsPlayTheNeighbours() {
        VideoActivity video = openVideo(20411).get();
        View next = video.findViewById(R.id.next_program), prev = video.findViewById(R.id.prev_program);
        // The alpha values are read only after a second of idling, once the buttons have been
        // updated.
        idle(Duration.ofSeconds(1));
        assertEquals(1f, next.getAlpha(), 0);
        assertEquals(0.5f, prev.getAlpha(), 0);

        next.performClick();
        // Both the episode id and an unstalled player are awaited, so the toolbar title is read
        // after the new episode has started.
        waitFor("episode 2 playing", () -> app.getCurrentUser().currentVideo.id == 20412 && !video.vlcPlayer.playBackStalled);
        assertEquals("Harbor Town — Season 1, Episode 2", title(video.findViewById(R.id.toolbar_name), 0));
        idle(Duration.ofSeconds(1));
        assertEquals(1f, prev.getAlpha(), 0);

        prev.performClick();
        waitFor("episode 1 playing", () -> app.getCurrentUser().currentVideo.id == 20411 && !video.vlcPlayer.playBackStalled);
    }

    @Test
    public void playInTheLastMinuteMovesToTheNextEpisodeOrClosesTheFilm() {
        // video does not log in by itself, so one login here serves both screens.
        login();
        // resumed 50 s before the end of a 2700 s episode
        VideoActivity episode = video(20411, 2650000).get();
        // Play is pressed with 50 s left. The screen moves to episode 20412, and playTime / 60000
        // == 0 shows the new episode plays within its first minute rather than from the resumed
        // offset.
        episode.findViewById(R.id.main_center_button).performClick();
        waitFor("next episode playing", () -> app.getCurrentUser().currentVideo.id == 20412 && !episode.vlcPlayer.playBackStalled);
        assertEquals(0, episode.vlcPlayer.playTime / 60000);

        // Film 201 resumed at 5350000 of 5400000 ms is also 50 s from its end, but for this film
        // the same tap finishes the activity.
        VideoActivity film = video(201, 5350000).get();
        film.findViewById(R.id.main_center_button).performClick();
        assertTrue(film.isFinishing());
    }

    /** A film or programme sent without a country gives an empty country line, as the details expect. */
    @Test
    public void filmAndProgrammeWithoutACountryGiveNone() throws Exception {
        Film film = new Film();
        film.fillFromJson(new JSONObject().put("id", 205).put("title", "No Country"));
        assertEquals("", film.getCountryString());
        Program programme = new Program();
        // Every other field the programme reads is present, so country is the only field missing
        // from the JSON.
        programme.fillFromJson(new JSONObject().put("title", "News").put("begin_time", 0).put("end_time", 60)
                .put("desc", "").put("desc_large", "").put("rating", 0));
        assertEquals("", programme.getCountryString());
    }

    /**
     * Serial 204 has two seasons, with two episodes and one. The tile of the current episode, the
     * first of season 1, gets the selected background and the others the plain one.
     */
    @Test
    public void serialShowsItsSeasonsWithTheCurrentEpisodeMarked() {
        VideoActivity video = openVideo(204).get();
        ViewGroup seasons = seasons(video);
        assertEquals("Season 1", title(seasons.getChildAt(0), R.id.seasonTitle));
        assertEquals("Season 2", title(seasons.getChildAt(1), R.id.seasonTitle));
        RecyclerView first = seasons.getChildAt(0).findViewById(R.id.serialsGrid);
        RecyclerView second = seasons.getChildAt(1).findViewById(R.id.serialsGrid);
        assertEquals(2, first.getAdapter().getItemCount());
        assertEquals(1, second.getAdapter().getItemCount());
        assertEquals("Episode 2", title(first.getChildAt(1), R.id.serie_title));
        // background compares the resource id each drawable was created from, not rendered pixels.
        assertEquals(R.drawable.round_program_item_selected, background(first.getChildAt(0)));
        assertEquals(R.drawable.round_program_item, background(first.getChildAt(1)));
    }

    @Test
    public void episodeTileOpensTheInfoDrawerWhosePlayButtonPlaysIt() {
        VideoActivity video = openVideo(204).get();
        ViewGroup seasons = seasons(video);
        RecyclerView first = seasons.getChildAt(0).findViewById(R.id.serialsGrid);
        // Tapping episode 2's icon fills the info drawer with that episode's details.
        first.getChildAt(1).findViewById(R.id.icon_button).performClick();

        View drawer = video.findViewById(R.id.video_full_info_container);
        waitFor("drawer", () -> title(drawer, R.id.title).equals("Harbor Town — Season 1, Episode 2"));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals("Harbor Town", title(drawer, R.id.serial_title));
        assertTrue(title(drawer, R.id.country).contains("Canada"));
        assertTrue(title(drawer, R.id.actors).contains("F. Stone"));
        ViewGroup drawerSeasons = drawer.findViewById(R.id.serialsViewPager);
        // The drawer has its own season pager, laid out apart from the details' pager.
        waitFor("drawer seasons", () -> drawerSeasons.getChildCount() == 2);

        // mediacontrol_plug plays the episode shown in the drawer. The drawer is checked after a
        // second of idling, once it has closed.
        drawer.findViewById(R.id.mediacontrol_plug).performClick();
        waitFor("episode 2 playing", () -> app.getCurrentUser().currentVideo.id == 20412 && !video.vlcPlayer.playBackStalled);
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, drawer.getVisibility());

        // closed by its back button, and by a swipe to the left
        for (boolean swipe : new boolean[] {false, true}) {
            first.getChildAt(0).findViewById(R.id.icon_button).performClick();
            waitFor("drawer again", () -> title(drawer, R.id.title).endsWith("Episode 1") && drawer.getVisibility() == View.VISIBLE);
            if (swipe) {
                // The swipe on touchable_view runs right to left, going down at x 400, moving to
                // 300 and then 100, and lifting at 100, a travel of 300 px to the left.
                View touchable = video.findViewById(R.id.touchable_view);
                touch(touchable, MotionEvent.ACTION_DOWN, 400);
                touch(touchable, MotionEvent.ACTION_MOVE, 300);
                touch(touchable, MotionEvent.ACTION_MOVE, 100);
                touch(touchable, MotionEvent.ACTION_UP, 100);
            } else {
                drawer.findViewById(R.id.details_back_btn).performClick();
            }
            idle(Duration.ofSeconds(1));
            assertEquals(View.GONE, drawer.getVisibility());
        }
    }

    /**
     * Serial 204 resolves to episode 20411, so the favourite posted has film_id 20411. The star's
     * drawable switches between favorite and favorite_selected.
     */
    @Test
    public void favouriteButtonShowsAddsAndDeletesTheShownFilmOnTheStandIn() throws Exception {
        // a serial opens on its first episode, and that episode is the film the star marks
        VideoActivity video = openVideo(204).get();
        ImageView star = video.findViewById(R.id.favorite_button);
        assertEquals(R.drawable.favorite, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        waitFor("favourite on the stand-in", () -> stored("favorites").length() == 1);
        assertEquals(20411, stored("favorites").getJSONObject(0).getInt("film_id"));
        assertEquals(R.drawable.favorite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());

        // opened again, and on the next episode, the star shows the episode shown
        VideoActivity again = video(204, 0).get();
        // On the new screen the star is selected for the favourited 20411. After next it turns
        // plain for 20412, because it follows the episode shown.
        ImageView shown = again.findViewById(R.id.favorite_button);
        assertEquals(R.drawable.favorite_selected, shadowOf(shown.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.next_program).performClick();
        waitFor("episode 2", () -> app.getCurrentUser().currentVideo.id == 20412);
        assertEquals(R.drawable.favorite, shadowOf(shown.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.prev_program).performClick();
        waitFor("episode 1", () -> app.getCurrentUser().currentVideo.id == 20411);
        // Tapping the star on an episode that is already a favourite deletes it on the server.
        shown.performClick();
        waitFor("favourite deleted on the stand-in", () -> stored("favorites").length() == 0);
        assertEquals(R.drawable.favorite, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotationMovesTheDetailsIntoTheSlidingPanel() {
        // Film 203 starts in portrait, where the sliding panel is gone.
        ActivityController<VideoActivity> controller = openVideo(203);
        VideoActivity video = controller.get();
        SlidingUpPanelLayout panel = video.findViewById(R.id.sliding_layout);
        assertEquals(View.GONE, panel.getVisibility());

        // the device turns: only the orientation differs from the screen's configuration
        Configuration turned = new Configuration(video.getResources().getConfiguration());
        // setQualifiers makes resources resolve landscape layouts, and the configuration passed to
        // configurationChange tells the activity it turned, so the two agree.
        RuntimeEnvironment.setQualifiers("+land");
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, panel.getVisibility());
        View current = video.findViewById(R.id.program_current_fragment);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals("Strangers meet on a night train.", title(current, R.id.program_description));
        // The id of the details view's parent shows which container holds the details after the
        // turn.
        assertEquals(R.id.slider_programs_fragment, ((View) video.getVideoDetailsFragment().getView().getParent()).getId());
        assertEquals("Night Train", title(video.findViewById(R.id.slider_programs_header_name), 0));

        // Tapping the current programme card asks the panel to expand.
        current.performClick();
        // no frames are drawn here: the panel's slide is stepped as each drawn frame steps it
        for (int i = 0; i < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            idle(Duration.ofMillis(16));
            panel.computeScroll();
        }
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    @Test
    public void errorsShowTheFilmsErrorDialog() throws Exception {
        ChannelsActivity channels = login();
        // a film the stand-in does not know: its error reply, and OK leaves the film screen
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, filmIntent(999)).setup().get();
        AlertDialog dialog = dialog(video, "Film not found");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for zero time runs the tasks already queued, including the finish that OK
        // triggers.
        idle(Duration.ZERO);
        assertTrue(video.isFinishing());

        // no film to show
        assertTrue(Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)).setup().get().isFinishing());

        // the cinema without its server: OK returns to the channels
        int port = server.getPort();
        server.stop();
        CinemaActivity cinema = Robolectric.buildActivity(CinemaActivity.class, new Intent(channels, CinemaActivity.class)).setup().get();
        // With the server stopped, the cinema shows connection_error, and confirming it opens
        // ChannelsActivity.
        dialog(cinema, cinema.getString(R.string.connection_error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(cinema, ChannelsActivity.class);
        // The server is restarted on the same port with a null data path, so the server field
        // refers to a running server again.
        server = new MiddlewareServer(port, null).start();
    }

    @Test
    public void screensWhoseSessionRanOutTakeARotationAndAFavouriteTap() {
        ChannelsActivity channels = login();
        // the auth key runs out: each screen sends the user to log in and finishes, with no pager or player
        Moovi.authkeyExpireTime = 0;
        ActivityController<CinemaActivity> cinema = Robolectric.buildActivity(CinemaActivity.class, new Intent(channels, CinemaActivity.class)).setup();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, filmIntent(201)).setup();
        // Rotating both screens and tapping the star after they have begun finishing must complete
        // without an exception, even though neither pager nor player was built.
        turn(cinema);
        turn(video);
        idle(Duration.ofMillis(100));
        video.get().findViewById(R.id.favorite_button).performClick();
        assertTrue(cinema.get().isFinishing() && video.get().isFinishing());
    }

    @Test
    public void drawerShowsEachEpisodesRatingsAndBuildsNoSeasonsOnceClosed() {
        VideoActivity video = openVideo(204).get();
        ViewGroup seasons = seasons(video);
        RecyclerView first = seasons.getChildAt(0).findViewById(R.id.serialsGrid);
        View drawer = video.findViewById(R.id.video_full_info_container);
        // episode 1 without ratings, age or year, then episode 2 with them
        Film bare = app.getCurrentUser().getVideoById(20411);
        bare.rating_kinopoisk = bare.rating_imdb = bare.age_rating = bare.year = "";
        first.getChildAt(0).findViewById(R.id.icon_button).performClick();
        // With empty strings the rating text is hidden.
        assertEquals(View.GONE, drawer.findViewById(R.id.kinopoisk_text).getVisibility());
        first.getChildAt(1).findViewById(R.id.icon_button).performClick();
        waitFor("episode 2", () -> title(drawer, R.id.title).endsWith("Episode 2"));
        // Episode 2 carries every value, so all six views show.
        for (int id : new int[] {R.id.kinopoisk_text, R.id.kinopoisk_icon, R.id.imdb_text, R.id.imdb_icon, R.id.age_rating, R.id.year}) {
            assertEquals(View.VISIBLE, drawer.findViewById(id).getVisibility());
        }
        assertEquals("7.6", title(drawer, R.id.kinopoisk_text));

        // closed while the seasons of the episode shown are still asked for
        drawer.findViewById(R.id.details_back_btn).performClick();
        idle(Duration.ofSeconds(1));
        // Clearing the seasons makes the next opening request them again. The drawer is closed
        // right after, before the reply arrives, and it must stay gone once the reply fills the
        // seasons.
        app.getCurrentUser().currentVideo.seasons.clear();
        first.getChildAt(0).findViewById(R.id.icon_button).performClick();
        drawer.findViewById(R.id.details_back_btn).performClick();
        waitFor("seasons reply", () -> !app.getCurrentUser().currentVideo.seasons.isEmpty());
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, drawer.getVisibility());
    }

    // ---- helpers ----------------------------------------------------------------------------------------

    private ChannelsActivity login() {
        // Every test signs in with this one account on the server.
        return signIn("test", "12345");
    }

    /** The film screen as CinemaActivity.throwToFilm opens it, after a login. */
    private ActivityController<VideoActivity> openVideo(int id) {
        login();
        return video(id, 0);
    }

    /** The film screen from the given position (ms), as a saved record opens it, waiting for a play tap. */
    private ActivityController<VideoActivity> video(int id, long time) {
        // The time is in milliseconds. Autoplay is off, so waitFor returns once the player sets
        // waitForStartCommand.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, filmIntent(id)
                .putExtra(VideoActivity.intentVideoTime, time)).setup();
        waitFor("film screen", () -> controller.get().vlcPlayer.waitForStartCommand);
        return controller;
    }

    /** The details' season pager of serial 204, once both its seasons are laid out. */
    private static ViewGroup seasons(VideoActivity video) {
        ViewGroup seasons = video.getVideoDetailsFragment().getView().findViewById(R.id.serialsViewPager);
        waitFor("seasons", () -> seasons.getChildCount() == 2);
        // The extra 100 ms lets the season pages lay out the episode grids whose children the
        // tests read.
        idle(Duration.ofMillis(100));
        return seasons;
    }

    private Intent filmIntent(int id) {
        // Autoplay is always off here, so every screen opened through this intent waits for a play
        // tap.
        return new Intent(app, VideoActivity.class).putExtra(VideoActivity.intentVideoId, id).putExtra(VideoActivity.intentAutoPlay, false);
    }

    private static GridView grid(CinemaActivity cinema, int tab) {
        // Both the pager adapter and the tab fragment's grid are awaited, because the categories
        // and the fragment views arrive asynchronously.
        waitFor("tab " + tab, () -> cinema.pagerAdapter != null && ((CinemaFragment) cinema.pagerAdapter.getItem(tab)).cinemaGrid != null);
        return ((CinemaFragment) cinema.pagerAdapter.getItem(tab)).cinemaGrid;
    }

    /** The device turns: only the orientation differs from the screen's configuration. */
    private static void turn(ActivityController<?> controller) {
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers("+land");
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
    }

    private static AlertDialog dialog(Activity activity, String message) {
        // Waits until the latest dialog is showing, then checks that its title is the cinema error
        // string and its message the given text before returning it for a button tap.
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.megogo_error), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String title(View view, int id) {
        // An id of 0 means the view itself is the TextView; otherwise its child with that id is.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock by the given time and runs the tasks due in that span.
        // Duration.ZERO runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void touch(View view, int action, float x) {
        // Builds a single-pointer event at (x, 1) stamped with the current uptime, dispatches it,
        // recycles it, and drains the main looper so that work posted by the touch is done before
        // the next call.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position the libVLC stand-in plays from, in ms. */
    private static long enginePosition(VideoActivity video) {
        try {
            // The private time field is read by reflection to get the MediaPlayer's own position
            // instead of the screen's playTime. A missing field surfaces as an
            // IllegalStateException.
            Field time = MediaPlayer.class.getDeclaredField("time");
            time.setAccessible(true);
            return time.getLong(video.vlcPlayer.getMediaPlayer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The favourites or paused records the stand-in holds for the logged-in account. */
    private JSONArray stored(String list) {
        // Reads the server's list + "/get" endpoint with the test client id and the current auth
        // key. optJSONArray gives null when data is absent.
        return api(list + "/get", "client_id=test&authkey=" + app.getCurrentUser().authKey).optJSONArray("data");
    }

    /** Restarts the stand-in on its port with a copy of its data holding more films in category 10. */
    private void serveExtraFilms(int count) throws Exception {
        // The copy goes into a new temporary directory, and each file is marked deleteOnExit.
        Path dir = Files.createTempDirectory("films");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/middleware/data.json").toPath())) {
            // Lines starting with // are dropped before the rest is parsed as JSON.
            if (!line.trim().startsWith("//")) lines.add(line);
        }
        JSONObject data = new JSONObject(String.join("\n", lines));
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < count; i++) {
            // Each extra film copies the first video with a new id and a matching title, so a
            // count of 22 gives ids 301 to 322. Every other field comes from that first video.
            videos.put(new JSONObject(videos.getJSONObject(0).toString()).put("id", 301 + i).put("title", "Film " + (301 + i)));
        }
        Files.write(dir.resolve("data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        // The image file is copied next to the new data file.
        Files.copy(new File("stubs/middleware/image.png").toPath(), dir.resolve("image.png"));
        for (Path file : new Path[] {dir, dir.resolve("data.json"), dir.resolve("image.png")}) {
            file.toFile().deleteOnExit();
        }
        // The server is stopped and restarted on the same port, so the app's requests reach the
        // server holding the new data.
        int port = server.getPort();
        server.stop();
        server = new MiddlewareServer(port, dir.resolve("data.json").toString()).start();
    }
}
