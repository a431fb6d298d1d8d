/*
 * Drives the TV screen of a signed-in app through taps, touches, typed PINs, sensor readings and
 * lifecycle steps. It then checks what the player was given, the EPG, the info drawer and what the
 * server stores. Each test signs in from the launcher and opens a channel as the channels grid
 * does, keeping both screens' controllers in the fields channels and tv. This lets open() and
 * back() move them through pause, stop and resume in the order of an activity switch. The player's
 * current stream is read from VlcPlayer's private URL by reflection, and archive() turns an
 * archive URL's offset back into a start time.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.FastRewindButton;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.User;
import com.galvalor.tv.gp.mbl.tv.LoginActivity;
import com.galvalor.tv.gp.mbl.tv.VlcPlayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TV screen (jobs C2–C18, A12–A14): live and archive playback through the video engine's
 * stand-in, the EPG by day, programme info, favourites, the 18+ PIN, stream errors, orientation,
 * resuming on the next start and the logo cache, against the middleware stand-in.
 */
public class TvJobsTest extends AppTestCase {
    /**
     * Set by signedIn on every sign-in and read by open and back. A new sign-in replaces the
     * earlier controller.
     */
    private ActivityController<ChannelsActivity> channels;
    /**
     * Set by open. Tests that turn or leave the screen use this.tv, because a local tv names the
     * activity.
     */
    private ActivityController<TvActivity> tv;

    @Before
    public void autoRotateOn() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    @After
    public void forgetPin() {
        Moovi.lastPinOk = false;  // static: would outlive the test
    }

    /**
     * C2, C10, C11: a grid cell opens the channel waiting on its programme's poster over a blurred
     * copy, with 22 day tabs of its EPG, the current programme marked; a serial's row opens the info
     * drawer with the season's episodes, and an earlier episode plays from the archive; the drawer
     * closed before its episodes arrive lets them go.
     */
    @Test
    public void channelOpensOnItsPosterWithEpgAndSerialInfo() throws Exception {
        // Child 2 of the first grid is the third channel, Cinema One, which the later checks take
        // as channel 103.
        ChannelsActivity from = login();
        View cell = ((GridView) from.findViewById(R.id.viewpager).findViewById(R.id.channelsGrid)).getChildAt(2);
        assertEquals("Cinema One", text(cell, R.id.channel_name));
        cell.performClick();
        TvActivity tv = open(from);
        assertEquals("Cinema One", text(tv.findViewById(R.id.toolbar), R.id.toolbar_name));
        ViewGroup poster = tv.findViewById(R.id.program_video_icon_container);
        waitFor("poster", () -> poster.getVisibility() == View.VISIBLE);
        Program current = app.getCurrentUser().currentProgram;
        assertEquals(app.getCurrentUser().getChannelById(103).program_name, current.name);
        // The poster is the programme's own big icon bitmap. The background is a copy scaled to a
        // fifth of its width, e.g. 600 px wide gives 120.
        assertSame(current.iconBig, ((BitmapDrawable) ((ImageView) poster.findViewById(R.id.program_video_icon)).getDrawable()).getBitmap());
        assertEquals(Math.round(current.iconBig.getWidth() * 0.2f), ((BitmapDrawable) poster.getBackground()).getBitmap().getWidth());
        assertEquals(R.drawable.play_big_icon, res(tv.findViewById(R.id.main_center_button)));
        // Nothing plays until play is pressed.
        assertNull(playing(tv));

        waitFor("EPG", () -> !tv.programsCache.isEmpty());
        // Gives the EPG pager time to lay out its day pages.
        idle(600);
        ProgramsFragment epg = tv.getProgramsFragment();
        ViewGroup tabs = (ViewGroup) epg.tabLayout.getChildAt(0);
        // There are 22 tabs with today at index 14: fourteen earlier days, then today and seven
        // more. Tab 13 is yesterday, shown as "dd MMMM" in English.
        assertEquals(22, tabs.getChildCount());
        assertEquals(tv.getString(R.string.today), text(tabs.getChildAt(14), R.id.tv_tab_title));
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM", Locale.ENGLISH);
        assertEquals(day.format(new Date(System.currentTimeMillis() - 86400000L)), text(tabs.getChildAt(13), R.id.tv_tab_title));
        // The current programme may have begun before midnight, in which case yesterday's tab is
        // the one selected.
        boolean startedToday = day.format(current.timeStart).equals(day.format(new Date()));
        assertTrue(tabs.getChildAt(startedToday ? 14 : 13).isSelected());
        // Matched by start time too, since a name can repeat within a day.
        View row = row(epg.getCurrentItem().programsList, current.name, current.timeStart.getTime());
        assertEquals(R.drawable.round_program_item_selected, background(row.findViewById(R.id.program_item_container)));

        // Opens yesterday's page, where the test programmes are found.
        tabs.getChildAt(13).performClick();
        idle(600);
        // a programme with neither a subtitle nor a long description: its plain title, one description
        row(epg.getCurrentItem().programsList, "Feature Film", 0).findViewById(R.id.program_item_container).performClick();
        View drawer = tv.findViewById(R.id.program_full_info_container);
        // The drawer opens and fills asynchronously. The title is checked too, so the wait does
        // not end on an earlier programme.
        waitFor("film info", () -> tv.mProgramInfoDrawer.isOpened() && text(drawer, R.id.program_title).equals("Feature Film"));
        assertEquals(View.GONE, drawer.findViewById(R.id.program_full_description_drawer).getVisibility());
        row(epg.getCurrentItem().programsList, "Detective Stories", 0).findViewById(R.id.program_item_container).performClick();
        // A serial's title adds ". Episode " and its number to the name.
        waitFor("serial info", () -> text(drawer, R.id.program_title).startsWith("Detective Stories. Episode "));
        assertTrue(tv.mProgramInfoDrawer.isOpened());
        assertEquals("Country: UK", text(drawer, R.id.country));
        assertEquals("Cast: A. Actor, B. Actor", text(drawer, R.id.actors));
        assertEquals("12+", text(drawer, R.id.age_rating));
        waitFor("poster", () -> drawer.findViewById(R.id.program_logo).getVisibility() == View.VISIBLE);
        assertTrue(drawer.findViewById(R.id.program_logo_container).getBackground() instanceof BitmapDrawable);
        waitFor("season", () -> ((ViewGroup) drawer.findViewById(R.id.serialsViewPager)).getChildCount() == 1);
        assertEquals("Сезон 1", text(drawer, R.id.seasonTitle));
        RecyclerView episodes = drawer.findViewById(R.id.serialsGrid);
        List<Program.Season.Serie> series = tv.mProgramInfoDrawer.currentProgram.seasons.get(0).series;
        assertEquals(series.size(), episodes.getAdapter().getItemCount());
        int shown = 0;
        while (series.get(shown).startTime != tv.mProgramInfoDrawer.currentProgram.timeStart.getTime()) shown++;
        // The loop above finds the index of the episode whose start matches the programme shown.
        // That episode is marked selected, and the one before it is picked next, so shown must be
        // above 0.
        assertEquals(R.drawable.round_program_item_selected, background(episode(episodes, shown).findViewById(R.id.serie_item_container)));
        Program.Season.Serie earlier = series.get(shown - 1);
        // The episode's icon loads that episode into the drawer, and the plug below then plays it.
        episode(episodes, shown - 1).findViewById(R.id.icon_button).performClick();
        waitFor("earlier episode", () -> text(drawer, R.id.program_title).equals("Detective Stories. " + earlier.name));
        drawer.findViewById(R.id.mediacontrol_plug).performClick();
        // archive() compares in seconds, while episode starts are in ms.
        waitFor("episode from the archive", () -> archive(tv, 103, earlier.startTime / 1000));
        assertEquals(earlier.startTime, app.getCurrentUser().currentProgram.timeStart.getTime());
        // Lets the drawer finish closing after playback starts.
        idle(1000);
        assertFalse(tv.mProgramInfoDrawer.isOpened());

        row(epg.getCurrentItem().programsList, "Detective Stories", 0).findViewById(R.id.program_item_container).performClick();
        // one task at a time up to its programme's answer, then closed while its episodes are asked for
        for (int i = 0; i < 3000 && tv.mProgramInfoDrawer.currentProgram == null; i++) {
            // Runs the looper one task at a time, sleeping 5 ms when nothing is due, for at most
            // 3000 rounds. This lets the drawer be closed the moment its programme is set, before
            // its episodes are answered.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        tv.drawerBack(null);
        // Twenty rounds of 50 ms let the late episodes answer reach the closed drawer. The test
        // only needs no exception to escape.
        for (int i = 0; i < 20; i++) {  // their answer arrives
            Thread.sleep(50);
            idle(0);
        }
    }

    /**
     * C3, C18, C9, C7: play starts the live stream with the audio track chosen earlier; a tap hides and
     * shows the controls, which also hide by themselves; pause saves a paused record on the server, play
     * resumes from the archive at that moment and drops the record; "live" goes back to live.
     */
    @Test
    public void playPauseResumeAndBackToLive() {
        // Stores track 2 under channel 101's key, made from the mooviChannelTrack template with
        // {ID} replaced.
        cache().edit().putInt(Moovi.mooviChannelTrack.replace("{ID}", "101"), 2).commit();  // chosen earlier
        TvActivity tv = tv(101);
        ImageView centre = tv.findViewById(R.id.main_center_button);
        centre.performClick();
        // playBackStalled goes false once the stream plays.
        waitFor("live stream", () -> !tv.vlcPlayer.playBackStalled);
        assertTrue(playing(tv).contains("/streams/live/101/"));
        assertEquals(R.drawable.paused_big_icon, res(centre));
        // The stored track is applied to the media player.
        assertEquals(2, tv.vlcPlayer.getMediaPlayer().getAudioTrack());

        View video = tv.findViewById(R.id.video_mediacontroller);
        // The panel is the container's parent, whose alpha the tap fades: 0 when hidden and 1 when
        // shown, each after 500 ms.
        View panel = (View) tv.findViewById(R.id.mediacontrol_container).getParent();
        video.performClick();
        idle(500);
        assertEquals(0f, panel.getAlpha(), 0);
        video.performClick();
        idle(500);
        assertEquals(1f, panel.getAlpha(), 0);
        // The controls hide on their own, and waitFor polls until controlVisible is false.
        waitFor("controls hiding by themselves", () -> !tv.vlcPlayer.vlcMediacontrol.controlVisible);
        idle(500);
        assertEquals(0f, panel.getAlpha(), 0);

        press(tv, R.id.main_center_button);
        waitFor("pause", () -> tv.vlcPlayer.playBackPaused && !tv.vlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(tv.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
        // playTime is in ms, while the record's pause_time is in seconds.
        long pausedAt = tv.vlcPlayer.playTime / 1000;
        waitFor("paused record", () -> paused().length() == 1);
        assertEquals(pausedAt, paused().optJSONObject(0).optLong("pause_time"));
        press(tv, R.id.main_center_button);
        // Play after pause plays the archive from the pause moment and removes the record from the
        // server.
        waitFor("archive from the pause", () -> archive(tv, 101, pausedAt));
        waitFor("record dropped", () -> paused().length() == 0);

        press(tv, R.id.to_live_button);
        waitFor("live again", () -> playing(tv).contains("/streams/live/101/"));
    }

    /**
     * C10, C4, C5, C6, C16: an earlier programme's play icon in the EPG plays it from the archive; a touch
     * on the timeline seeks within it; holding rewind steps back by the seconds the button counts;
     * previous / next play the neighbouring programmes; playing past the end makes the next one current.
     */
    @Test
    public void archiveSeekRewindNeighboursAndProgrammeEnd() {
        TvActivity tv = tv(101);
        waitFor("EPG", () -> !tv.programsCache.isEmpty());
        idle(600);
        ProgramsFragment epg = tv.getProgramsFragment();
        ((ViewGroup) epg.tabLayout.getChildAt(0)).getChildAt(13).performClick();
        // Yesterday's programmes are all in the past, and so in the archive.
        idle(600);
        ListView yesterday = epg.getCurrentItem().programsList;
        View row = row(yesterday, "Business Hour", 0);
        // The Program behind the row, which must become the current programme once played.
        Program programme = (Program) yesterday.getItemAtPosition(yesterday.getPositionForView(row));
        long start = programme.timeStart.getTime() / 1000;
        row.findViewById(R.id.play_button).performClick();
        // start is in seconds, as archive() expects.
        waitFor("archive", () -> archive(tv, 101, start) && !tv.vlcPlayer.playBackStalled);
        assertSame(programme, app.getCurrentUser().currentProgram);

        // Waits past the control fade so the timeline reflects the programme played.
        idle(1100);
        showControls(tv);
        View timeline = tv.findViewById(R.id.firstline_container);
        int width = tv.findViewById(R.id.timeline_container).getWidth();
        // A tap halfway along maps to half the duration: for width 1000 and a duration of 3600 s,
        // that is the start plus 1800. Integer division rounds an odd width down.
        seek(timeline, width / 2);
        long middle = start + programme.duration * (width / 2) / width;
        waitFor("seek", () -> archive(tv, 101, middle) && !tv.vlcPlayer.playBackStalled);

        FastRewindButton rewind = tv.findViewById(R.id.fast_rew);
        showControls(tv);
        long before = tv.vlcPlayer.playTime / 1000;
        // Holding the button steps its count, one step per looper task. The tasks run until the
        // text reads "90 sec" or 40 tasks have passed.
        touch(rewind, MotionEvent.ACTION_DOWN, 1);
        for (int i = 0; i < 40 && !text(rewind, R.id.fast_text).equals("90 sec"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();  // held: the button steps every 100 ms
        }
        touch(rewind, MotionEvent.ACTION_UP, 1);
        assertEquals("90 sec", text(rewind, R.id.fast_text));
        assertEquals(View.VISIBLE, rewind.findViewById(R.id.fast_text).getVisibility());
        assertEquals(-1f, rewind.findViewById(R.id.fast_icon_1).getScaleX(), 0);  // the arrows point back
        assertEquals(1f, rewind.findViewById(R.id.fast_icon).getScaleX(), 0);     // and its word reads right
        // Releasing the button seeks 90 s before where playback was.
        waitFor("rewind", () -> archive(tv, 101, before - 90));

        // The programme before it in programsCache is what "previous" must play.
        Program previous = tv.programsCache.get(tv.programsCache.indexOf(programme) - 1);
        press(tv, R.id.prev_program);
        waitFor("previous programme", () -> archive(tv, 101, previous.timeStart.getTime() / 1000));
        assertSame(previous, app.getCurrentUser().currentProgram);
        press(tv, R.id.next_program);
        // "Next" from the previous programme comes back to the first one.
        waitFor("next programme", () -> archive(tv, 101, start) && !tv.vlcPlayer.playBackStalled);
        assertSame(programme, app.getCurrentUser().currentProgram);

        idle(1100);  // the timeline follows the programme played
        showControls(tv);
        seek(timeline, width - 1);
        // width - 1 is the last pixel, a moment before the end: for width 1000 and 3600 s, that is
        // the start plus 3596.
        long end = start + programme.duration * (width - 1) / width;
        waitFor("seek to the end", () -> archive(tv, 101, end) && !tv.vlcPlayer.playBackStalled);
        Program next = tv.programsCache.get(tv.programsCache.indexOf(programme) + 1);
        // Advances the looper 2 s past the programme's end: timeEnd in ms, minus the seek point in
        // ms, plus 2000.
        idle(programme.timeEnd.getTime() - end * 1000 + 2000);
        // Playing past the end makes the following programme current.
        waitFor("next programme current", () -> next.timeStart.equals(app.getCurrentUser().currentProgram.timeStart));
        assertEquals(next.name, app.getCurrentUser().currentProgram.name);
    }

    /** C4: watching the programme on air from the archive, a seek past the present goes live. */
    @Test
    public void seekPastNowInTheArchiveOfTheProgrammeOnAirGoesLive() {
        TvActivity tv = tv(101);
        // Playing live, then pausing and playing again, puts the programme on air into the archive
        // from the pause.
        tv.findViewById(R.id.main_center_button).performClick();
        waitFor("live stream", () -> !tv.vlcPlayer.playBackStalled);
        press(tv, R.id.main_center_button);
        waitFor("pause", () -> tv.vlcPlayer.playBackPaused);
        long pausedAt = tv.vlcPlayer.playTime / 1000;
        press(tv, R.id.main_center_button);
        waitFor("archive from the pause", () -> archive(tv, 101, pausedAt) && !tv.vlcPlayer.playBackStalled);

        showControls(tv);
        // The right edge of the current programme lies after now, so the player goes back to live.
        seek(tv.findViewById(R.id.firstline_container), tv.findViewById(R.id.timeline_container).getWidth() - 1);
        waitFor("live", () -> playing(tv).contains("/streams/live/101/") && !tv.vlcPlayer.playBackStalled);
    }

    /** C10: a drag past the end or the start of a day's programmes, begun on a row, turns to the next or previous day. */
    @Test
    public void dragFromAProgrammeRowPastTheListsEndsSwitchesTheDay() {
        TvActivity tv = tv(101);
        waitFor("EPG", () -> !tv.programsCache.isEmpty());
        idle(600);
        ProgramsFragment epg = tv.getProgramsFragment();
        ViewGroup tabs = (ViewGroup) epg.tabLayout.getChildAt(0);
        int day = 0;
        while (!tabs.getChildAt(day).isSelected()) day++;
        // day is the selected tab's index, found by the loop above.
        ListView list = epg.getCurrentItem().programsList;
        // A drag of two rows' height plus 20 px runs the list past its end.
        int rows = 2 * tv.getResources().getDimensionPixelSize(R.dimen.program_item_height) + 20;

        // Scrolls to the last row. Dragging up from it (negative dy) runs past the end and selects
        // the next day.
        list.setSelection(list.getCount() - 1);
        idle(100);
        dragFromRow(list, list.getChildCount() - 1, -rows);
        idle(600);
        assertTrue(tabs.getChildAt(day + 1).isSelected());

        list = epg.getCurrentItem().programsList;
        // A scroll of the list's height times its row count reaches the top, whatever the size of
        // the rows.
        list.scrollListBy(-list.getHeight() * list.getCount());  // to its start
        idle(100);
        // Dragging down from the second row past the start turns back to the first day.
        dragFromRow(list, 1, rows);
        idle(600);
        assertTrue(tabs.getChildAt(day).isSelected());
    }

    /**
     * C8, C12, C9, A12: full screen asks for landscape and locks the orientation; turned, the EPG moves
     * into the pull-up panel over the video, with the current programme's card; a tap fades the controls
     * and the toolbar; tilting the phone then unlocks the orientation.
     */
    @Test
    public void fullScreenLandscapePanelAndTiltUnlock() {
        TvActivity tv = tv(101);
        tv.findViewById(R.id.main_center_button).performClick();
        waitFor("live stream", () -> !tv.vlcPlayer.playBackStalled);
        press(tv, R.id.fullscreen_button);
        // Full screen asks for sensor landscape and sets the static lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.getRequestedOrientation());
        assertTrue(Moovi.orientationLocked);

        // The turn is a copy of the current configuration, set to landscape with width and height
        // swapped in dp.
        Configuration turned = new Configuration(tv.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = tv.getResources().getConfiguration().screenWidthDp;
        // Applied through the field's controller, since the local tv is only the activity.
        this.tv.configurationChange(turned);
        idle(1100);
        // Once turned, the EPG fragment's view lives in the slider, and its portrait container is
        // empty.
        assertSame(tv.findViewById(R.id.slider_programs_fragment), tv.getProgramsFragment().getView().getParent());
        assertEquals(0, ((ViewGroup) tv.findViewById(R.id.programs_fragment)).getChildCount());
        // The video frame takes the whole window height.
        assertEquals(tv.getWindow().getDecorView().getHeight(), tv.findViewById(R.id.video_surface_frame).getHeight());
        assertEquals(R.drawable.partscreen, res(tv.findViewById(R.id.fullscreen_button_icon)));
        View card = tv.findViewById(R.id.program_current_fragment);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(app.getCurrentUser().currentProgram.name, text(card, R.id.program_name));
        SlidingUpPanelLayout slider = tv.findViewById(R.id.sliding_layout);
        slider.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);  // pulled up
        settle(tv);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, slider.getPanelState());
        // When expanded, the panel's content child shows at 0.9 alpha, and its header names the
        // channel: First News for 101.
        assertEquals(0.9f, slider.getChildAt(1).getAlpha(), 0.001f);
        assertEquals("First News", text(slider, R.id.slider_programs_header_name));
        // The header's close button collapses the panel.
        tv.findViewById(R.id.slider_programs_header_close).performClick();
        settle(tv);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, slider.getPanelState());

        // A tap fades the toolbar and the programme card together with the controls, and a second
        // tap brings the toolbar back.
        tv.findViewById(R.id.video_mediacontroller).performClick();
        idle(500);
        assertEquals(0f, tv.findViewById(R.id.toolbar).getAlpha(), 0);
        assertEquals(0f, card.getAlpha(), 0);
        tv.findViewById(R.id.video_mediacontroller).performClick();
        idle(500);
        assertEquals(1f, tv.findViewById(R.id.toolbar).getAlpha(), 0);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        tilt(sensors, new float[] {0, 0, 9.81f}, new float[] {0, 20, -40});  // lying flat
        tilt(sensors, new float[] {0, 9.81f, 0}, new float[] {0, 40, 20});   // held upright
        // The readings go straight to the registered listeners. After the upright one the lock is
        // off, and 1100 ms later the requested orientation is unspecified.
        assertFalse(Moovi.orientationLocked);
        idle(1100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tv.getRequestedOrientation());
    }

    /** C13: the star adds the channel to the server's favourites and the Favorites tab, then takes it out. */
    @Test
    public void favouriteChannelOnAndOff() {
        // The star is off at first for 102. A click turns it on, saves it on the server and shows
        // a toast.
        ImageView star = tv(102).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.favorite, res(star));
        star.performClick();
        assertEquals(R.drawable.favorite_selected, res(star));
        assertEquals(app.getString(R.string.favorite_saved), ShadowToast.getTextOfLatestToast());
        waitFor("favourite on the server", () -> favourites().length() == 1);
        assertEquals(102, favourites().optJSONObject(0).optInt("channel_id"));
        // Back on the channels screen, a Favorites tab at index 1 lists only 102.
        ChannelsActivity list = back();
        assertEquals(app.getString(R.string.favorites), list.tabLayout.getTabAt(1).getText());
        assertEquals("[102]", ((ChannelsFragment) list.pagerAdapter.getItem(1)).channelIds.toString());

        // Reopening 102 shows the star on. A second click removes the favourite, and tab 1 is then
        // no longer Favorites.
        list.throwToChannelEpg(102);
        ImageView again = open(list).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.favorite_selected, res(again));
        again.performClick();
        assertEquals(R.drawable.favorite, res(again));
        assertEquals(app.getString(R.string.favorite_deleted), ShadowToast.getTextOfLatestToast());
        waitFor("favourite gone from the server", () -> favourites().length() == 0);
        assertNotEquals(app.getString(R.string.favorites), back().tabLayout.getTabAt(1).getText());
    }

    /** C14: an 18+ channel plays only through the PIN pop-up, which refuses a wrong PIN and takes the account password. */
    @Test
    public void adultChannelAsksForThePin() {
        Moovi.lastPinOk = false;  // as in a fresh process
        TvActivity tv = tv(105);
        tv.findViewById(R.id.main_center_button).performClick();
        // The PIN pop-up opens instead of the stream.
        idle(0);
        ViewGroup popup = tv.findViewById(R.id.pin_code_container);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(tv.getString(R.string.parental_pin_enter), text(popup, R.id.hint));
        EditText pin = popup.findViewById(R.id.parental_pin);
        // Typed one character at a time through append, each firing the field's watchers as a key
        // would. The wrong PIN changes the hint, the field is then emptied, and nothing plays.
        type(pin, "54321");
        assertEquals(tv.getString(R.string.parental_pin_fail), text(popup, R.id.hint));
        waitFor("PIN cleared", () -> pin.length() == 0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertNull(playing(tv));
        // The account password is accepted, so the pop-up closes and 105's live stream starts.
        type(pin, "12345");
        assertEquals(View.GONE, popup.getVisibility());
        // "" + turns a null URL into "null", which does not match, so the wait keeps polling.
        waitFor("live stream", () -> ("" + playing(tv)).contains("/streams/live/105/"));
    }

    /** C2, C14: the screen left within half a second of a grid cell's click or of a wrong PIN: nothing fails. */
    @Test
    public void screenLeftRightAfterACellClickOrAWrongPin() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Errors thrown on background threads reach the default handler. Collecting them here lets
        // the test fail on them, and the finally block puts the old handler back.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            TvActivity tv = tv(105);
            tv.findViewById(R.id.main_center_button).performClick();
            idle(0);
            type(tv.findViewById(R.id.parental_pin), "54321");
            // The TV screen is destroyed right after the wrong PIN, while its follow-up work may
            // still be pending.
            this.tv.pause().stop().destroy();
            // The channels screen then comes back, a cell is clicked, and that screen is destroyed
            // too. The 1 s sleep gives background work time to run into the closed screens.
            channels.restart().resume();
            ((GridView) channels.get().findViewById(R.id.viewpager).findViewById(R.id.channelsGrid)).getChildAt(0).performClick();
            channels.pause().stop().destroy();
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // Passes only if no thread threw.
        assertEquals(List.of(), crashes);
    }

    /** C7: a jump to live on another channel takes that channel's programme, not one of the channel it leaves. */
    @Test
    public void jumpToAnotherChannelTakesItsProgramme() {
        TvActivity first = tv(102);
        waitFor("EPG of 102", () -> !first.programsCache.isEmpty());
        // Goes back to the channels screen, then opens 101.
        back().throwToChannelEpg(101);
        TvActivity tv = open(channels.get());
        waitFor("EPG of 101", () -> !tv.programsCache.isEmpty());
        // Jumping to 102 live from 101's screen, with 101's EPG loaded, must set a programme of
        // 102.
        tv.throwToChannel(102, false);
        assertEquals(102, app.getCurrentUser().currentProgram.channel.id);
    }

    /** C15: a refused stream shows the server's reason and the poster; a tap on play asks for the stream again. */
    @Test
    public void refusedStreamShowsTheReasonAndReloadsOnTap() throws Exception {
        // Channel 106 is marked refused in the server data. Play shows the server's reason as a
        // toast and keeps the poster and the play icon.
        TvActivity tv = tv(106);
        ImageView centre = tv.findViewById(R.id.main_center_button);
        centre.performClick();
        waitFor("refusal", () -> "Broadcast interrupted for technical reasons".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(playing(tv));
        View poster = tv.findViewById(R.id.program_video_icon_container);
        waitFor("poster", () -> poster.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.play_big_icon, res(centre));
        // The controls are kept from hiding while the refusal stands.
        assertTrue(tv.vlcPlayer.vlcMediacontrol.blockHidingOfControl);

        // The channel's entry from the data file, without its refusal mark, is given back to the
        // server.
        JSONObject channel = dataChannel(106);
        channel.remove("stream_refused");
        server.addChannel(channel);  // the broadcast is back
        // Play asks for the stream again; this time it plays and the poster goes.
        centre.performClick();
        waitFor("live stream", () -> ("" + playing(tv)).contains("/streams/live/106/") && !tv.vlcPlayer.playBackStalled);
        assertEquals(View.GONE, poster.getVisibility());
    }

    /** C17: when a channel's programmes cannot be had, its EPG page offers a reload, which signs in again. */
    @Test
    public void epgReloadSignsInAgain() throws Exception {
        ChannelsActivity from = login();
        // Removing 102 from the server leaves its EPG page without programmes.
        server.removeChannel(102);
        from.throwToChannelEpg(102);
        TvActivity tv = open(from);
        idle(11000);  // the page waits 10 s for the programmes
        View reload = tv.getProgramsFragment().getCurrentItem().getView().findViewById(R.id.reload_button);
        assertEquals(View.VISIBLE, reload.getVisibility());
        String key = app.getCurrentUser().authKey;
        // Reload goes through LoginActivity back to ChannelsActivity with a new authkey.
        reload.performClick();
        controller(tv, LoginActivity.class);
        controller(tv, ChannelsActivity.class);
        assertNotEquals(key, app.getCurrentUser().authKey);
    }

    /** A13: a channel playing when the app is left plays again on the app's next start. */
    @Test
    public void lastPlaybackResumesOnTheNextStart() {
        TvActivity tv = tv(101);
        tv.findViewById(R.id.main_center_button).performClick();
        waitFor("live stream", () -> !tv.vlcPlayer.playBackStalled);
        // Leaving the screen while it plays marks the app to start from TV.
        this.tv.pause().stop();
        assertTrue(app.startFromTv());

        // The application's onCreate runs again, as on the next start.
        app.onCreate();  // the next start
        TvActivity again = open(signedIn());
        // Opened without extras, so the channel comes from what was saved rather than from the
        // intent.
        assertNull(again.getIntent().getExtras());
        waitFor("live stream", () -> ("" + playing(again)).contains("/streams/live/101/") && !again.vlcPlayer.playBackStalled);
        // The mark is cleared once playback has resumed.
        assertFalse(app.startFromTv());
    }

    /** A14: channel logos are downloaded for the grid and cached as files, which the next sign-in reads. */
    @Test
    public void logosAreDownloadedAndCached() throws Exception {
        ChannelsActivity from = login();
        Channel channel = app.getCurrentUser().getChannelById(101);
        // The first grid cell is channel 101.
        View cell = ((GridView) from.findViewById(R.id.viewpager).findViewById(R.id.channelsGrid)).getChildAt(0);
        waitFor("logo", () -> cell.findViewById(R.id.channel_logo).getVisibility() == View.VISIBLE);
        // The cell shows the channel's downloaded icon rather than the no-logo default.
        assertSame(channel.icon, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.channel_logo)).getDrawable()).getBitmap());
        assertNotSame(User.defaultNoLogoIcon, channel.icon);
        // The file sits in the app's cache directory, named by getLogoFileName with a .png suffix.
        File cached = new File(from.getCacheDir(), channel.getLogoFileName("ch101") + ".png");
        waitFor("logo file", cached::exists);

        // The cached file is replaced by a 4x4 red PNG. After the app starts again and signs in, a
        // new Channel object holds a red icon, so the logo was read from the file.
        Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            mark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.onCreate();
        signedIn();
        Channel again = app.getCurrentUser().getChannelById(101);
        assertNotSame(channel, again);
        assertEquals(Color.RED, again.icon.getPixel(0, 0));
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; 0 runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Signs in from the launcher with the stand-in's account; returns the channels screen. */
    private ChannelsActivity login() {
        cacheLogin("test", "12345");
        return signedIn();
    }

    /** The channels screen the launcher opens with a cached password. */
    private ChannelsActivity signedIn() {
        channels = controller(launch().get(), ChannelsActivity.class);
        return channels.get();
    }

    /** Signs in and opens the channel as a grid cell does (ChannelsActivity.throwToChannelEpg). */
    private TvActivity tv(int channelId) {
        ChannelsActivity from = login();
        // The channel is opened the way a grid cell's click opens it.
        from.throwToChannelEpg(channelId);
        return open(from);
    }

    /** The TV screen the channels screen starts, brought up over it. */
    private TvActivity open(Activity from) {
        // The channels screen is paused before the TV screen is created and stopped after it is
        // up, the order Android uses when one activity starts another.
        channels.pause();
        tv = controller(from, TvActivity.class);
        channels.stop();
        return tv.get();
    }

    /** Back from the TV screen to the channels screen. */
    private ChannelsActivity back() {
        // Back is pressed first so the screen's own back handling runs, then the lifecycle is
        // moved by hand. idle(0) lets the resumed list run what it posted.
        tv.get().onBackPressed();
        tv.pause().stop().destroy();
        channels.restart().resume();
        idle(0);
        return channels.get();
    }

    /** The stream the player was last given, or null. */
    private static String playing(TvActivity tv) {
        try {
            // nowPlayingUrl is private in VlcPlayer, so it is read by reflection; it is null when
            // no stream was given.
            Field url = VlcPlayer.class.getDeclaredField("nowPlayingUrl");
            url.setAccessible(true);
            return url.get(tv.vlcPlayer) == null ? null : url.get(tv.vlcPlayer).toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the player was last given the channel's archive from that start (s): VlcPlayer asks for it
     * as an offset back from now, of 20 s at least.
     */
    private static boolean archive(TvActivity tv, int channelId, long start) {
        // The URL holds an offset in seconds back from now. For a start 1000 s ago, offsets 995 to
        // 1005 match; for a start 10 s ago the floor of 20 applies, so 15 to 25 match.
        Matcher m = Pattern.compile("/streams/archive/" + channelId + "/mono-timeshift_rel-([0-9]+)\\.m3u8\\?token=.").matcher("" + playing(tv));
        // "" + playing gives "null" when there is no stream, which never matches.
        return m.find() && Math.abs(Math.max(20, System.currentTimeMillis() / 1000 - start) - Long.parseLong(m.group(1))) <= 5;
    }

    /** Clicks a player control, first tapping the video to bring the controls back if they hid. */
    private static void press(TvActivity tv, int id) {
        showControls(tv);
        tv.findViewById(id).performClick();
        idle(0);
    }

    /** Taps the video until the controls are fully shown (they hide by themselves 5 s after showing). */
    private static void showControls(TvActivity tv) {
        View panel = (View) tv.findViewById(R.id.mediacontrol_container).getParent();
        // Up to three rounds: tap only while the controls are hidden, then wait 500 ms for the
        // fade, until they are visible at full alpha.
        for (int i = 0; i < 3 && !(tv.vlcPlayer.vlcMediacontrol.controlVisible && panel.getAlpha() == 1); i++) {
            if (!tv.vlcPlayer.vlcMediacontrol.controlVisible) tv.findViewById(R.id.video_mediacontroller).performClick();
            idle(500);
        }
    }

    private static void seek(View timeline, int x) {
        // A tap, down then up at x, is how the timeline seeks.
        touch(timeline, MotionEvent.ACTION_DOWN, x);
        touch(timeline, MotionEvent.ACTION_UP, x);
    }

    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // The touch is at a height of 1 px, inside the view's top row.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags from the middle of a list row's programme by dy px, in steps, as a finger does. */
    private static void dragFromRow(ListView list, int child, int dy) {
        View row = list.getChildAt(child), item = row.findViewById(R.id.program_item_container);
        // The start point is in list coordinates: the row's top plus the item's offset within it,
        // at the item's centre.
        float x = item.getLeft() + item.getWidth() / 2f, y = row.getTop() + item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends eleven events 10 ms apart (down, nine moves, up) with y moving linearly; for dy
        // -300, each step is 30 px up.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, x, y + dy * i / 10f, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void type(EditText field, String text) {
        // Each character is appended separately, so text watchers see one change per key.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
        idle(0);
    }

    /** Lets a sliding panel run to its place: the screen is drawn, as views settle while drawn. */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            idle(500);
            // Drawing the decor onto a bitmap of its size gives the slider a draw pass. The window
            // must be laid out, as createBitmap refuses a zero size.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** One accelerometer and one magnetic field reading, as the phone's sensors report them. */
    private static void tilt(SensorManager sensors, float[] gravity, float[] field) {
        // Each reading is sent to the registered listeners as a single event.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), gravity).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), field).build());
    }

    /** The EPG row of the programme with that name (and start, unless 0), scrolled into view. */
    private static View row(ListView list, String name, long start) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A start of 0 matches any start time, and items other than Program are skipped.
            if (item instanceof Program && ((Program) item).name.equals(name) && (start == 0 || ((Program) item).timeStart.getTime() == start)) {
                list.setSelection(i);
                idle(0);
                // After setSelection, the row is the child at its position minus the first visible
                // one.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no EPG row " + name);
    }

    /** The item of a horizontal list at that position, scrolled into view. */
    private static View episode(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(0);
        // The view holder exists only once the list has laid out the scrolled position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    private static int res(ImageView view) {
        // Returns the resource id the ImageView's drawable was loaded from, as Robolectric's
        // shadow records it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private JSONArray paused() {
        // Reads the server with the app's current authkey, so it sees the account the app signed
        // in with.
        return api("paused_media/get", "client_id=test&authkey=" + app.getCurrentUser().authKey).optJSONArray("data");
    }

    private JSONArray favourites() {
        return api("favorites/get", "client_id=test&authkey=" + app.getCurrentUser().authKey).optJSONArray("data");
    }
    /** A channel as the stand-in's data file has it. */
    private static JSONObject dataChannel(int id) throws Exception {
        StringBuilder json = new StringBuilder();
        // Read from the working directory; lines whose trimmed text starts with "//" are dropped
        // before parsing.
        for (String line : Files.readAllLines(Paths.get("stubs/middleware/data.json"))) {
            if (!line.trim().startsWith("//")) json.append(line).append('\n');
        }
        JSONArray list = new JSONObject(json.toString()).getJSONArray("channels");
        // The loop has no end bound: it returns on the first matching id, and getJSONObject throws
        // JSONException once i runs past the list.
        for (int i = 0; ; i++) {
            if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        }
    }
}
