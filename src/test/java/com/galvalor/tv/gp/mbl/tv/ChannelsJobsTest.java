/*
 * Drives the signed-in channels screen under Robolectric against the test server that AppTestCase
 * supplies. Each test signs in, then steps the main looper and draws frames so that posted work,
 * timers and the drawer's slide really run before anything is asserted. A category's grid is read
 * by finding the ChannelsFragment whose category argument matches and listing its adapter items,
 * so a grid only counts once its page has a view. Drawer rows are found by their shown title
 * rather than by position, because the row set changes with the account and the language.
 * Server-side changes go through server.addChannel, server.removeChannel and direct API calls,
 * while the app's state is read back from app, cache() and Moovi's static fields.
 */
package com.galvalor.tv.gp.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsFragment;
import com.galvalor.tv.gp.mbl.tv.vod.CinemaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The channels screen (category tabs, grid cells, the Favorites tab), its channel-changes and
 * current-programme renewals, the drawer menu with logout, the language switch, and the locked,
 * parental and information screens the drawer opens.
 */
public class ChannelsJobsTest extends AppTestCase {
    /**
     * A 1×1 target that every frames() draw pass renders into; only the draw calls matter, not the
     * pixels, so one shared bitmap serves all tests.
     */
    private static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /**
     * Runs before every test, so the order in which tests run cannot change what a test sees.
     */
    @Before
    public void freshProcess() {
        // a "hide" account's login in an earlier test of this JVM sets it; a new process starts without it
        Moovi.blockLockedSettings = false;
    }

    @Test
    public void gridShowsCategoryTabsCellsWithLogoProgrammeAndFavoritesTab() throws Exception {
        // Channel 107 is added and 102 is favourited on the server before signing in, so both
        // arrive with the login chain's channel and favourites downloads.
        addShowChannel();
        favourite(102);
        ChannelsActivity activity = signIn("test", "12345");
        // All and Favorites come first, ahead of the server's categories, which puts Sport at
        // index 4.
        assertEquals(5, activity.tabLayout.getTabCount());
        assertEquals("All", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.favorites), activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("Sport", activity.tabLayout.getTabAt(4).getText().toString());
        // Category id 1 is All, listing every visible channel in order; 104 is absent because
        // locked content starts hidden, as lockedContentShownAndHidden shows.
        waitFor("All grid", () -> ids(activity, 1).equals(List.of(101, 102, 103, 105, 106, 107)));

        activity.tabLayout.getTabAt(1).select();
        // The Favorites page's fragment carries category id -1, and only 102 was favourited.
        waitFor("Favorites grid", () -> ids(activity, -1).equals(List.of(102)));
        activity.tabLayout.getTabAt(4).select();
        // Sport is category 4: 106 comes from the server's own data and 107 from addShowChannel's
        // category_list of 1 and 4.
        waitFor("Sport grid", () -> ids(activity, 4).equals(List.of(106, 107)));
        // The logo loads asynchronously, so the check repeats until the cell exists and its image
        // view has turned visible.
        waitFor("logo of 107", () -> cell(activity, 4, 107) != null
                && cell(activity, 4, 107).findViewById(R.id.channel_logo).getVisibility() == View.VISIBLE);
        View cell = cell(activity, 4, 107);
        // the downloaded logo, scaled to the logo size (the no_logo fallback is smaller)
        Bitmap logo = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.channel_logo)).getDrawable()).getBitmap();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.channel_logo_width), logo.getWidth());
        // The spinner is hidden once the logo has arrived.
        assertEquals(View.GONE, cell.findViewById(R.id.channel_logo_progressbar).getVisibility());
        assertEquals("Test Show", text(cell, R.id.channel_name));
        assertEquals("Show A", text(cell, R.id.channel_program));
        // The expected time is formatted by Moovi.getTime from the model's begin time, so the test
        // does not depend on the format itself.
        assertEquals(Moovi.getTime(app.getCurrentUser().getChannelById(107).program_begin_time),
                text(cell, R.id.channel_program_time));
        // an hour into a two-hour programme: the line fills half of its container
        float ratio = (float) cell.findViewById(R.id.timeline_line).getWidth()
                / cell.findViewById(R.id.timeline_container).getWidth();
        // The %tR times in addShowChannel drop the seconds, so 60 to 61 minutes of 120 have passed
        // (about 0.50 to 0.51); the bounds also allow for layout rounding.
        assertTrue("progress " + ratio, ratio > 0.45 && ratio < 0.56);
    }

    @Test
    public void programmeInACellRenewsWhenItEnds() throws Exception {
        addShowChannel();
        ChannelsActivity activity = signIn("test", "12345");
        // The waits below read category 4's grid, so they depend on Sport's page having a view
        // while tab 3 is selected.
        activity.tabLayout.getTabAt(3).select();
        waitFor("Show A", () -> "Show A".equals(programme(activity, 107)));
        Channel channel = app.getCurrentUser().getChannelById(107);
        // The model is rewritten so its programme ended an hour ago, which makes the cell's next
        // binding see an expired programme.
        channel.program_name = "Old Show";
        channel.program_begin_time = new Date(System.currentTimeMillis() - 7200000);
        channel.program_end_time = new Date(System.currentTimeMillis() - 3600000);
        channel.program_duration = 3600;
        String api = Moovi.apiHost;
        Moovi.apiHost = api + "down/";  // the first renewal fails, the next one still runs
        // Rebinding every cell is what triggers the renewal request here.
        grid(activity, 4).invalidateViews();
        frames(activity);
        // The failed request surfaces as the connection_error toast.
        waitFor("connection error", () -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // The host is restored before the second rebind, showing that a failed renewal does not
        // stop later ones; the cell then gets "Show A" from the server again.
        Moovi.apiHost = api;
        grid(activity, 4).invalidateViews();
        frames(activity);
        waitFor("Show A again", () -> "Show A".equals(programme(activity, 107)));
    }

    @Test
    public void channelChangesTimerReloadsTheGrid() throws Exception {
        ChannelsActivity activity = signIn("test", "12345");
        // Before the change 107 does not exist and 102 is listed.
        waitFor("All grid", () -> ids(activity, 1).equals(List.of(101, 102, 103, 105, 106)));
        addShowChannel();
        // Both changes are made only on the server; the app sees neither until its channel-changes
        // check runs.
        server.removeChannel(102);
        // the timer's first ticks are skipped: the check runs on the tick after two intervals
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2 * Moovi.channelChangesInterval + 1));
        waitFor("All grid reloaded", () -> ids(activity, 1).contains(107) && !ids(activity, 1).contains(102));
        // A reload caused by the check announces itself with the channels_changed toast.
        assertEquals(activity.getString(R.string.channels_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelAddedWhileParentalControlHidesAnAdultOneTakesItsPlace() throws Exception {
        // A stored parental PIN turns parental control on before signing in, so the 18+ channel
        // 105 is filtered out from the start.
        cache().edit().putString(Moovi.mooviParentalPin, "1234").commit();
        ChannelsActivity activity = signIn("test", "12345");
        waitFor("All grid without 105", () -> ids(activity, 1).equals(List.of(101, 102, 103, 106)));
        addShowChannel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2 * Moovi.channelChangesInterval + 1));
        // 107 has parent_control 0, so it appears while 105 stays hidden; the list grows by
        // exactly the new channel.
        waitFor("All grid reloaded", () -> ids(activity, 1).equals(List.of(101, 102, 103, 106, 107)));
        assertEquals(activity.getString(R.string.channels_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerMarksChannelsRowStartsEachRowsScreenAndBackClosesItFirst() {
        ChannelsActivity activity = signIn("test", "12345");
        ListView list = openDrawer(activity);
        List<String> titles = new ArrayList<>();
        for (String title : activity.getResources().getStringArray(R.array.menu_titles)) {
            titles.add(title);
        }
        // With a full account every title of menu_titles appears, in the array's order.
        assertEquals(titles, rowTitles(list));
        // This is the channels screen, so row 0 carries the selected icon while the other rows
        // keep their plain ones.
        assertEquals(R.drawable.menu_channels_selected, rowIcon(list, 0));
        assertEquals(R.drawable.menu_megogo, rowIcon(list, 1));
        // The first Back only closes the open drawer, and the activity stays.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawerOpen(activity));
        assertFalse(activity.isFinishing());

        // Each row holds its title, the screen it must start and the bundleId extra it must carry;
        // MenuWatchActivity serves three rows, told apart by that extra, which is null for the
        // plain one.
        Object[][] rows = {{R.string.megogo, CinemaActivity.class, null}, {R.string.search, SearchActivity.class, null},
                {R.string.watch, MenuWatchActivity.class, null},
                {R.string.myfavorites, MenuWatchActivity.class, MenuWatchActivity.bundleFavoriteContent},
                {R.string.mypauses, MenuWatchActivity.class, MenuWatchActivity.bundlePausedContent},
                {R.string.locked, MenuLockedActivity.class, null}, {R.string.parental_control, MenuParentalActivity.class, null},
                {R.string.information, MenuInfoActivity.class, null}};
        for (Object[] row : rows) {
            // clickRow reopens the drawer every time, and the assertion after it checks that the
            // click closed the drawer again.
            clickRow(activity, (Integer) row[0]);
            assertEquals(row[2], started(activity, (Class<?>) row[1]).getStringExtra(MenuWatchActivity.bundleId));
            assertFalse(drawerOpen(activity));
        }
        // With the drawer closed, Back finishes the channels screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerHidesFilmsAndLockedRowsForABasicHideAccount() {
        ChannelsActivity activity = signIn("basic", "basic1");
        List<String> rows = rowTitles(openDrawer(activity));
        // The two hidden rows leave eight.
        assertEquals(8, rows.size());
        assertFalse(rows.contains(activity.getString(R.string.megogo)));
        assertFalse(rows.contains(activity.getString(R.string.locked)));
        // Back closes the drawer so that clickRow can reopen it; the rows that remain still start
        // their screens.
        activity.onBackPressed();
        frames(activity);
        clickRow(activity, R.string.search);
        started(activity, SearchActivity.class);
    }

    @Test
    public void logoutFromDrawerReturnsToLoginForm() throws Exception {
        ChannelsActivity activity = signIn("test", "12345");
        // The key is kept to check afterwards that the server no longer accepts it.
        String key = app.getCurrentUser().authKey;
        clickRow(activity, R.string.logout);
        LoginActivity login = next(activity, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login));
        // Logout blanks the cached password but keeps the cached login.
        assertEquals("", cache().getString(Moovi.mooviPasswordCache, null));
        assertEquals("test", cache().getString(Moovi.mooviLoginCache, null));
        // A request with the old key now gets an error_description reply, which shows that logout
        // reached the server.
        assertTrue(api("channel/list", "client_id=test&authkey=" + key).has("error_description"));
    }

    @Test
    public void logoutRefusedByServerShowsError() throws Exception {
        ChannelsActivity activity = signIn("test", "12345");
        // the session ended elsewhere: the server refuses this key
        api("logout", "client_id=test&authkey=" + app.getCurrentUser().authKey);
        clickRow(activity, R.string.logout);
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.logout_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Because the server refused the logout, the app keeps the cached password.
        assertEquals("12345", cache().getString(Moovi.mooviPasswordCache, null));
    }

    @Test
    public void languageButtonRestartsTheAppInRussian() {
        ChannelsActivity activity = signIn("test", "12345");
        TextView button = activity.findViewById(R.id.main_lang_button);
        // The button names the language it switches to, so under English it shows the Russian
        // label.
        assertEquals(activity.getString(R.string.lang_rus), button.getText().toString());
        button.performClick();
        // The switch goes through the login screen, which signs in again from the cache and opens
        // a new channels screen.
        ChannelsActivity russian = next(next(activity, LoginActivity.class), ChannelsActivity.class);
        assertEquals("ru", cache().getString(Moovi.mooviLanguageLocale, null));
        // Expected strings come from a Russian configuration of the app's own resources, so the
        // test follows the translations instead of hard-coding them.
        Configuration ru = new Configuration(app.getResources().getConfiguration());
        ru.setLocale(new Locale("ru"));
        Resources ruRes = app.createConfigurationContext(ru).getResources();
        assertEquals(ruRes.getString(R.string.lang_eng), text(russian, R.id.main_lang_button));
        assertEquals(ruRes.getString(R.string.channels), rowTitles(openDrawer(russian)).get(0));
    }

    @Test
    public void lockedContentShownAndHidden() {
        ChannelsActivity activity = signIn("test", "12345");
        clickRow(activity, R.string.locked);
        MenuLockedActivity locked = next(activity, MenuLockedActivity.class);
        // The button names the action it will take: while locked content is hidden it offers to
        // show it.
        assertEquals(locked.getString(R.string.locked_show), text(locked, R.id.button_enable));
        locked.findViewById(R.id.button_enable).performClick();
        assertEquals(locked.getString(R.string.locked_hide), text(locked, R.id.button_enable));
        // Showing locked content reloads the user's channels, which now include 104.
        waitFor("104 listed", () -> app.getCurrentUser().getChannelById(104) != null);
        // Back from the locked screen opens a new channels screen instead of returning to the old
        // one.
        locked.onBackPressed();
        ChannelsActivity shown = next(locked, ChannelsActivity.class);
        // Back clears the task below the channels screen
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, shown.getIntent().getFlags() & task);
        // 104 now takes its place in the All grid.
        waitFor("104 in the grid", () -> ids(shown, 1).equals(List.of(101, 102, 103, 104, 105, 106)));

        clickRow(shown, R.string.locked);
        MenuLockedActivity again = next(shown, MenuLockedActivity.class);
        again.findViewById(R.id.button_enable).performClick();
        waitFor("104 gone", () -> app.getCurrentUser().getChannelById(104) == null);
        // The choice is stored as 0 in the cache; the default of -1 makes a missing key fail the
        // assertion.
        assertEquals(0, cache().getInt(Moovi.mooviShowLockedContent, -1));
    }

    @Test
    public void parentalPinTurnsOnWithConfirmationAndOffWithThePin() {
        ChannelsActivity activity = signIn("test", "12345");
        clickRow(activity, R.string.parental_control);
        MenuParentalActivity parental = next(activity, MenuParentalActivity.class);
        View button = parental.findViewById(R.id.button_enable);
        // Parental control starts off, so the button asks for a new PIN.
        button.performClick();
        assertEquals(View.VISIBLE, parental.findViewById(R.id.pin_container).getVisibility());
        assertEquals(parental.getString(R.string.parental_off_enter_pin), text(parental, R.id.pin_header_text));
        // typePin waits for the field to be cleared between steps, so each entry starts empty.
        typePin(parental, "1234");
        assertEquals(parental.getString(R.string.parental_off_confirm_pin), text(parental, R.id.pin_header_text));
        typePin(parental, "5678");
        assertEquals(parental.getString(R.string.parental_confirm_not_match), text(parental, R.id.hint));
        // A mismatched confirmation leaves control off.
        assertFalse(app.hasParentalControl());

        // Starting over with matching entries turns control on and stores the PIN.
        button.performClick();
        typePin(parental, "1234");
        typePin(parental, "1234");
        assertEquals(parental.getString(R.string.parental_enabled), text(parental, R.id.hint));
        assertEquals("1234", cache().getString(Moovi.mooviParentalPin, null));
        // Turning it on drops 105 from the user's channels.
        waitFor("18+ channel dropped", () -> app.getCurrentUser().getChannelById(105) == null);

        button.performClick();
        assertEquals(parental.getString(R.string.parental_on_enter_pin), text(parental, R.id.pin_header_text));
        // A wrong PIN refuses to turn control off; the next attempt starts with another press of
        // the button.
        typePin(parental, "0000");
        assertEquals(parental.getString(R.string.parental_disable_error), text(parental, R.id.hint));
        button.performClick();
        typePin(parental, "1234");
        assertEquals(parental.getString(R.string.parental_disabled), text(parental, R.id.hint));
        assertFalse(app.hasParentalControl());
        // Turning it off brings 105 back into the user's channels.
        waitFor("18+ channel back", () -> app.getCurrentUser().getChannelById(105) != null);
    }

    @Test
    public void infoScreenShowsAccountAndItsDrawerMarksInformation() throws Exception {
        ChannelsActivity activity = signIn("test", "12345");
        clickRow(activity, R.string.information);
        MenuInfoActivity info = next(activity, MenuInfoActivity.class);
        // Provider, login and uid are the values the app shows for the signed-in account.
        assertEquals("Stand-in TV", text(info, R.id.menu_provider));
        assertEquals("test", text(info, R.id.menu_login));
        assertEquals("robolectric_robolectric", text(info, R.id.menu_uid));
        // The version shown is the package's versionName.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(info, R.id.menu_version));

        ListView list = openDrawer(info);
        int row = rowTitles(list).indexOf(info.getString(R.string.information));
        // On the information screen its own row gets the selected icon and the channels row goes
        // plain.
        assertEquals(R.drawable.menu_info_selected, rowIcon(list, row));
        assertEquals(R.drawable.menu_channels, rowIcon(list, 0));
        info.onBackPressed();
        frames(info);
        assertFalse(drawerOpen(info));
        // Choosing channels from another screen starts the channels screen and finishes this one.
        clickRow(info, R.string.channels);
        started(info, ChannelsActivity.class);
        assertTrue(info.isFinishing());
    }

    // ---- helpers ----


    /** Channel 107 (All, Sport) whose current programme "Show A" began an hour ago and ends in an hour. */
    private void addShowChannel() throws Exception {
        // Times are UTC clock times written as HH:MM by %tR, with the seconds dropped, so "Show A"
        // actually began 60 to 61 minutes ago.
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        // A category_list of 1 and 4 puts 107 in All and Sport; parent_control 0 keeps it visible
        // while a parental PIN is set.
        server.addChannel(new JSONObject().put("id", 107).put("name", "Test Show").put("category_list", new JSONArray().put(1).put(4))
                .put("has_record", 0).put("record_depth", 0).put("popularity_rating", 1).put("parent_control", 0)
                .put("schedule", new JSONArray()
                        .put(new JSONObject().put("at", String.format("%tR", now.minusHours(1))).put("title", "Show A"))
                        .put(new JSONObject().put("at", String.format("%tR", now.plusHours(1))).put("title", "Show B"))));
    }

    /** Marks a channel as a favourite of the test account on the server, as its other device would. */
    private void favourite(int channelId) throws Exception {
        // The login reply's authkey authorises the favorites/add call.
        String key = api("login", "client_id=test&password=12345").getString("authkey");
        api("favorites/add", "client_id=test&authkey=" + key + "&channel_id=" + channelId);
    }



    /**
     * Half a second of the fake clock in frames: posted work, layout passes and animations run, and
     * each frame is drawn, which drives the drawer's slide (it scrolls from its draw pass).
     */
    private static void frames(Activity activity) {
        // Ten 50 ms steps make up the half second, and drawing after each step lets the drawer
        // move its slide along between steps.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(CANVAS);
        }
    }

    /** The grid of a category's page, or null while its fragment has no view. */
    private static GridView grid(ChannelsActivity activity, int categoryId) {
        // Frames run first so that a tab selected a moment ago has created its page.
        frames(activity);
        // Fragments are matched by their bundleCategoryId argument, not by position, so the
        // Favorites page (id -1) and the category pages are told apart.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelsFragment && f.getView() != null
                    && f.getArguments().getInt(ChannelsFragment.bundleCategoryId) == categoryId) {
                return f.getView().findViewById(R.id.channelsGrid);
            }
        }
        return null;
    }

    /** The channel ids a category's grid lists (none while it has no grid). */
    private static List<Object> ids(ChannelsActivity activity, int categoryId) {
        GridView grid = grid(activity, categoryId);
        List<Object> ids = new ArrayList<>();
        // The adapter items are the channel ids themselves; comparing them with List.of(101, …)
        // holds only because they are Integers.
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
            ids.add(grid.getAdapter().getItem(i));
        }
        return ids;
    }

    /** The cell the grid shows for a channel, or null. */
    private static View cell(ChannelsActivity activity, int categoryId, int channelId) {
        GridView grid = grid(activity, categoryId);
        // Cells are tagged with their channel id; findViewWithTag compares tags with equals, so
        // the boxed int matches an Integer tag.
        return grid == null ? null : grid.findViewWithTag(channelId);
    }

    /** The programme the Sport grid's cell of a channel shows, or null. */
    private static String programme(ChannelsActivity activity, int channelId) {
        View cell = cell(activity, 4, channelId);
        return cell == null ? null : text(cell, R.id.channel_program);
    }

    private static boolean drawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer with the screen's menu button. */
    private static ListView openDrawer(Activity activity) {
        // Clicking the screen's own menu button opens the drawer, and frames then run its slide to
        // the end before the open check.
        activity.findViewById(R.id.menu).performClick();
        frames(activity);
        assertTrue("drawer open", drawerOpen(activity));
        return activity.findViewById(R.id.drawer_list);
    }

    /** Opens the drawer and clicks the row with that title. */
    private static void clickRow(Activity activity, int title) {
        ListView list = openDrawer(activity);
        // Rows are located by title because their positions differ between accounts.
        int row = rowTitles(list).indexOf(activity.getString(title));
        assertTrue("row " + activity.getString(title), row >= 0);
        // getView builds a fresh row view for the click, and row serves as both the position and
        // the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Frames let the started activity or the closing drawer settle before callers assert.
        frames(activity);
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh by the adapter, so titles are read even for rows that
            // are not on screen.
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return titles;
    }

    private static int rowIcon(ListView list, int row) {
        ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.icon);
        // The resource id that Robolectric's shadow records for the drawable identifies which icon
        // the row shows.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Types the digits one by one into the hidden PIN field, once the screen has cleared it. */
    private static void typePin(MenuParentalActivity activity, String pin) {
        TextView field = activity.findViewById(R.id.parental_pin);
        // The screen clears the field after each complete PIN; waiting for that keeps new digits
        // out of the previous entry.
        waitFor("PIN field cleared", () -> field.length() == 0);
        for (char digit : pin.toCharArray()) {
            // One change per digit, as typing would produce.
            field.append(String.valueOf(digit));
        }
    }


}
