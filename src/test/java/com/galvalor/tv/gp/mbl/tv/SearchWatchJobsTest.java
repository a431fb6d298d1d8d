/*
 * Drives the search screen and the saved-content screen of a signed-in app through taps, typed
 * queries and keyboard actions. It then checks grids, dialogs and the intents they start against
 * what the server holds. Answers arrive on other threads and are delivered through the main
 * looper, so every check either waits with waitFor while running the looper or idles the looper
 * first. The watch tests must call saveContent first, because it signs in on the server directly
 * and fills auth and pausedAt, which stored() and later assertions read. Grid helpers scroll an
 * item into view before reading it, since a GridView has child views only for visible positions.
 */
package com.galvalor.tv.gp.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.SearchResult;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;
import java.util.function.Predicate;

/** Search (F1, F2) and the favourites / paused lists (E1–E4) against the middleware stand-in. */
public class SearchWatchJobsTest extends AppTestCase {
    /**
     * Query prefix with the client id and the authkey the server returned in saveContent. It is
     * null until saveContent runs, so stored() and every api call built on it must come after
     * that.
     */
    private String auth;
    /**
     * Epoch seconds, 1800 s before saveContent ran, saved as channel 103's pause point. Players
     * hold milliseconds, hence the comparisons with pausedAt * 1000.
     */
    private long pausedAt;

    /**
     * The tabs All, Channels, TV archive and Films share one query. Before any search the All page
     * shows the "not called" text, and a page with no match shows "not found".
     */
    @Test
    public void searchFromDrawerFindsChannelsProgrammesAndFilmsPerTab() {
        SearchActivity search = fromDrawer(login(), R.string.search, SearchActivity.class);
        // The pager adapter is set only once the filters arrive, so the tabs cannot be read before
        // that.
        waitFor("filter tabs", () -> search.searchFilterPagerAdapter != null);
        idle();
        // Child 0 of the tab layout is the strip holding one view per tab, which titles() reads.
        ViewGroup tabs = (ViewGroup) search.searchFilterTabLayout.getChildAt(0);
        assertEquals("All|Channels|TV archive|Films", titles(tabs));
        SearchResultsFragment all = page(search, 0);
        assertEquals(search.getString(R.string.search_not_called), all.noResultsView.getText().toString());
        assertEquals(View.VISIBLE, all.noResultsView.getVisibility());

        // a search replaced before its answer came: only the second one's results ("road" finds a film)
        TextView field = search.findViewById(R.id.search_text);
        // The first query goes out, and its answer cannot be delivered while the looper is not
        // run. The second search below therefore replaces it before it lands.
        field.setText("road");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        sleep(500);  // its answer waits on the main looper
        SearchResultsFragment found = search(search, "news");
        // search() returns the page of the current tab, still tab 0, so it is the same fragment as
        // all.
        assertEquals(all, found);
        assertTrue(all.resultsList.stream().anyMatch(r -> r.type.equals("channel") && r.channel_id == 101));
        assertTrue(all.resultsList.stream().anyMatch(r -> r.type.equals("archive")));
        // The absence of a film among the results shows that the held answer for "road" was
        // dropped rather than shown.
        assertFalse(all.resultsList.stream().anyMatch(r -> r.type.equals("vod")));
        assertEquals("First News", text(cell(all.searchResultsGrid, 0), R.id.search_title));
        // searching again empties the grid at once, before the answer comes
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, all.searchResultsGrid.getCount());
        // Waits out this repeated search so the tab clicks below start from a settled page.
        loaded(search, 0);

        // A tab click asks again for the same query under that tab's filter, and loaded waits for
        // that answer.
        tabs.getChildAt(1).performClick();
        SearchResultsFragment channels = loaded(search, 1);
        assertEquals(1, channels.resultsList.size());
        assertEquals(101, channels.resultsList.get(0).channel_id);

        tabs.getChildAt(3).performClick();
        SearchResultsFragment films = loaded(search, 3);
        // "news" matches no film, so the Films page shows the not-found text over an empty grid.
        assertEquals(search.getString(R.string.search_not_found), films.noResultsView.getText().toString());
        assertEquals(View.VISIBLE, films.noResultsView.getVisibility());
        assertEquals(0, films.searchResultsGrid.getCount());

        search(search, "long road");
        assertEquals(1, films.resultsList.size());
        assertEquals("The Long Road", text(cell(films.searchResultsGrid, 0), R.id.search_title));
        assertEquals(View.GONE, films.noResultsView.getVisibility());

        tabs.getChildAt(0).performClick();
        // Back on All, the query is still "long road", which finds only the film.
        assertEquals(1, loaded(search, 0).resultsList.size());
        // An empty query returns the page to its never-searched state.
        search(search, "");
        assertEquals(search.getString(R.string.search_not_called), all.noResultsView.getText().toString());
        assertEquals(0, all.searchResultsGrid.getCount());
    }

    /**
     * Channel results open live TV and past archive results open TvActivity at their start. Future
     * archive results only show a dialog, and film results open the video player.
     */
    @Test
    public void searchResultOpensChannelFilmArchiveOrTellsWhenAFutureProgrammeStarts() {
        SearchActivity search = searchScreen(login());
        SearchResultsFragment all = search(search, "news");

        click(all, r -> r.type.equals("channel"), R.id.search_item_info);
        Intent live = started(search, TvActivity.class);
        assertEquals(101, live.getIntExtra(TvActivity.intentChannelId, 0));
        // Without a play time, TvActivity is started for live.
        assertFalse(live.hasExtra(TvActivity.intentPlayTime));

        // Result times are epoch seconds while the intent extras carry milliseconds, hence the *
        // 1000 below.
        long now = System.currentTimeMillis() / 1000;
        // Picks an archive result that began over an hour ago; its icon button starts the archive
        // at its begin time.
        SearchResult past = click(all, r -> r.type.equals("archive") && r.program_begin_time < now - 3600, R.id.icon_button);
        Intent archive = started(search, TvActivity.class);
        assertEquals(101, archive.getIntExtra(TvActivity.intentChannelId, 0));
        assertEquals(past.program_begin_time * 1000, archive.getLongExtra(TvActivity.intentPlayTime, 0));
        assertEquals(past.program_begin_time * 1000, archive.getLongExtra(TvActivity.intentProgramStartTime, 0));

        // A programme that has not begun cannot play. The dialog's message is the template with
        // {DATE} and {TIME} replaced by Moovi's day and time text for its start.
        SearchResult future = click(all, r -> r.type.equals("archive") && r.program_begin_time > now, R.id.search_item_info);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Date begins = new Date(future.program_begin_time * 1000);
        assertEquals(search.getString(R.string.future_program_text).replace("{DATE}", Moovi.getDay(begins))
                .replace("{TIME}", Moovi.getTime(begins)), shadowOf(dialog).getMessage().toString());
        assertEquals(search.getString(R.string.future_program_title), shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        // Still on the All tab, "road" finds film 201.
        SearchResultsFragment films = search(search, "road");
        click(films, r -> r.type.equals("vod"), R.id.search_item_info);
        assertEquals(201, started(search, VideoActivity.class).getIntExtra(VideoActivity.intentVideoId, 0));
    }

    @Test
    public void searchLeftBeforeItsFiltersCameAsksForThemOnReturn() {
        Intent intent = new Intent(login(), SearchActivity.class);
        ActivityController<SearchActivity> screen;
        synchronized (server) {  // the stand-in answers once the screen has been left
            screen = Robolectric.buildActivity(SearchActivity.class, intent).setup().pause();
        }
        // On resume the screen must ask for the filters again, so the wait ends only if the
        // adapter is set after that second request.
        screen.resume();
        waitFor("filter tabs", () -> screen.get().searchFilterPagerAdapter != null);
    }

    @Test
    public void searchErrorIsShownAndConfirmingItLeavesForTheChannels() {
        // Stopping the server makes the search request fail.
        SearchActivity search = searchScreen(login());
        server.stop();
        TextView text = search.findViewById(R.id.search_text);
        text.setText("news");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The error is posted from another thread, so each poll runs the looper first.
        waitFor("error dialog", () -> {
            idle();
            return ShadowAlertDialog.getLatestDialog() != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(search.getString(R.string.search_error), shadowOf(dialog).getTitle().toString());
        assertEquals(search.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
        // Confirming the error leaves for ChannelsActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(search, ChannelsActivity.class);
    }

    @Test
    public void watchListsFromDrawerShowSavedFilmsChannelsAndRecords() throws Exception {
        // Records are saved before the app signs in, so the lists it loads already hold them.
        saveContent();
        MenuWatchActivity watch = fromDrawer(login(), R.string.watch, MenuWatchActivity.class);
        idle();
        // With no list key in the intent, both tabs show.
        assertEquals(View.VISIBLE, watch.findViewById(R.id.watch_filter_tabs_container).getVisibility());
        assertEquals(watch.getString(R.string.myfavorites) + "|" + watch.getString(R.string.mypauses),
                titles((ViewGroup) watch.watchFilterTabLayout.getChildAt(0)));
        GridView favorites = grid(watch, "favorites");
        // The favourites list the film first and then the channel. The channel cell's details end
        // with its current programme's name.
        assertEquals(2, favorites.getCount());
        View film = cell(favorites, 0);
        assertEquals("The Long Road", text(film, R.id.watch_title));
        View channel = cell(favorites, 1);
        assertEquals("First News", text(channel, R.id.watch_title));
        assertTrue(text(channel, R.id.watch_details).endsWith(" " + app.getCurrentUser().getChannelById(101).program_name));

        ((ViewGroup) watch.watchFilterTabLayout.getChildAt(0)).getChildAt(1).performClick();
        // Lets the pager bring in the paused page before its grid is looked up.
        idle();
        GridView paused = grid(watch, "paused");
        assertEquals(2, paused.getCount());
        assertEquals("Summer Comedy", text(cell(paused, 0), R.id.watch_title));
        View record = cell(paused, 1);
        assertEquals("Cinema One", text(record, R.id.watch_title));
        // A channel record's details begin with the "record from" text.
        assertTrue(text(record, R.id.watch_details).startsWith(watch.getString(R.string.record_from) + " "));

        // The drawer's paused row opens the screen for that one list, with no tabs and a single
        // page.
        MenuWatchActivity single = fromDrawer(watch, R.string.mypauses, MenuWatchActivity.class);
        idle();
        assertEquals(View.GONE, single.findViewById(R.id.watch_filter_tabs_container).getVisibility());
        assertEquals(1, single.watchFilterViewPager.getAdapter().getCount());
        assertEquals(2, grid(single, "paused").getCount());

        // extras without the list's key still give every tab
        MenuWatchActivity other = Robolectric.buildActivity(MenuWatchActivity.class,
                new Intent(watch, MenuWatchActivity.class).putExtra("source", 1)).setup().get();
        assertEquals(View.VISIBLE, other.findViewById(R.id.watch_filter_tabs_container).getVisibility());
    }

    @Test
    public void listsReloadedOnResumeAreThePagesATurnReLays() throws Exception {
        saveContent();
        ActivityController<MenuWatchActivity> screen = Robolectric.buildActivity(MenuWatchActivity.class,
                new Intent(login(), MenuWatchActivity.class)).setup();
        // A third paused record is added on the server without the app knowing, so it can only be
        // seen after a reload.
        api("paused_media/add", auth + "&film_id=203&pause_time=60");
        // This static flag asks the screen to reload its lists when it resumes.
        Moovi.needToReloadWatchList = true;
        screen.pause().resume();
        waitFor("reloaded list", () -> grid(screen.get(), "paused").getCount() == 3);
        int portrait = grid(screen.get(), "paused").getRequestedColumnWidth();
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        // Switches Robolectric's resource qualifiers to landscape so the recreated screen reads
        // landscape values. The configuration below carries the same orientation.
        RuntimeEnvironment.setQualifiers("+land");
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // After the change, grid() finds the newly added page, whose column width is laid out for
        // landscape and so differs from the portrait one.
        assertNotEquals(portrait, grid(screen.get(), "paused").getRequestedColumnWidth());
    }

    @Test
    public void savedItemOpensThePlayerAtItsSavedPoint() throws Exception {
        // Each saved item opens its player where it was left: favourites from the start (0), and
        // paused items at their pause point.
        saveContent();
        MenuWatchActivity watch = watchScreen(login(), null);
        View film = cell(grid(watch, "favorites"), 0);
        film.findViewById(R.id.watch_item_info).performClick();
        assertEquals(0, started(watch, VideoActivity.class).getLongExtra(VideoActivity.intentVideoTime, -1));
        cell(grid(watch, "favorites"), 1).findViewById(R.id.icon_button).performClick();
        Intent live = started(watch, TvActivity.class);
        assertEquals(101, live.getIntExtra(TvActivity.intentChannelId, 0));
        // A favourite channel opens live, with play time 0.
        assertEquals(0, live.getLongExtra(TvActivity.intentPlayTime, -1));

        ((ViewGroup) watch.watchFilterTabLayout.getChildAt(0)).getChildAt(1).performClick();
        idle();
        cell(grid(watch, "paused"), 0).findViewById(R.id.icon_button).performClick();
        Intent resume = started(watch, VideoActivity.class);
        assertEquals(202, resume.getIntExtra(VideoActivity.intentVideoId, 0));
        // 1835 s paused becomes 1835000 ms. Building the player from the same intent shows that
        // VlcPlayer takes this as its play time.
        assertEquals(1835000, resume.getLongExtra(VideoActivity.intentVideoTime, 0));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, resume).setup().get();
        assertEquals(1835000, player.getVlcPlayer().playTime);

        cell(grid(watch, "paused"), 1).findViewById(R.id.watch_item_info).performClick();
        Intent record = started(watch, TvActivity.class);
        assertEquals(103, record.getIntExtra(TvActivity.intentChannelId, 0));
        // The channel record plays from pausedAt. Its programme start is the record's time_start
        // on the server, both in ms.
        assertEquals(pausedAt * 1000, record.getLongExtra(TvActivity.intentPlayTime, 0));
        assertEquals(stored("paused_media").getJSONObject(1).getLong("time_start") * 1000,
                record.getLongExtra(TvActivity.intentProgramStartTime, 0));
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, record).setup().get();
        assertEquals(pausedAt * 1000, tv.getVlcPlayer().playTime);
    }

    @Test
    public void deleteAsksFirstThenTheStandInForgetsTheItem() throws Exception {
        // Cancelling the confirm keeps both favourites, and confirming removes the item on the
        // server and from the grid. Emptying the list shows its empty view.
        saveContent();
        MenuWatchActivity favorites = watchScreen(login(), MenuWatchActivity.bundleFavoriteContent);
        GridView grid = grid(favorites, "favorites");
        AlertDialog confirm = delete(grid, 0);
        assertEquals(favorites.getString(R.string.watch_delete_confirm), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, Moovi.favoritesRecords.size());
        assertEquals(2, grid(favorites, "favorites").getCount());

        delete(grid, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the main looper has due within the next 400 ms, advancing its clock,
        // before polling the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("film favourite deleted", () -> stored("favorites").length() == 1);
        // Position 0 was the film, so the channel favourite is what remains.
        assertEquals(101, stored("favorites").getJSONObject(0).getInt("channel_id"));
        assertEquals(1, grid(favorites, "favorites").getCount());

        delete(grid(favorites, "favorites"), 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("channel favourite deleted", () -> stored("favorites").length() == 0);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty_list_container).getVisibility());

        MenuWatchActivity paused = watchScreen(favorites, MenuWatchActivity.bundlePausedContent);
        // Position 1 is the channel 103 record, so film 202's record remains.
        delete(grid(paused, "paused"), 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("paused record deleted", () -> stored("paused_media").length() == 1);
        assertEquals(202, stored("paused_media").getJSONObject(0).getInt("film_id"));
    }

    @Test
    public void pullingTheListDownAtTheTopReloadsIt() throws Exception {
        // A 400 px pull from the top sets the reload icon to half opacity without reloading.
        // Pulling on to 900 px reloads, and lifting the finger hides the icon.
        saveContent();
        MenuWatchActivity paused = watchScreen(login(), MenuWatchActivity.bundlePausedContent);
        api("paused_media/add", auth + "&film_id=203&pause_time=60");
        View touch = paused.findViewById(R.id.touchable_view);
        drag(touch, MotionEvent.ACTION_DOWN, 10);
        drag(touch, MotionEvent.ACTION_MOVE, 410);
        assertEquals(0.5f, paused.findViewById(R.id.reload_icon).getAlpha(), 0.01f);
        idle();
        // Still two records, so the 400 px pull did not reload.
        assertEquals(2, grid(paused, "paused").getCount());
        drag(touch, MotionEvent.ACTION_MOVE, 900);
        waitFor("reloaded list", () -> grid(paused, "paused").getCount() == 3);
        drag(touch, MotionEvent.ACTION_UP, 900);
        assertEquals(0f, paused.findViewById(R.id.reload_icon).getAlpha(), 0.01f);
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    private static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the interrupt into an unchecked failure so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Logs in from the launcher with the cached stand-in account and returns the channels screen. */
    private ChannelsActivity login() {
        return signIn("test", "12345");
    }

    /** Opens the drawer with its menu button and clicks the row with that title. */
    private <T extends Activity> T fromDrawer(Activity from, int title, Class<T> cls) {
        from.findViewById(R.id.menu).performClick();
        idle();
        ListView list = from.findViewById(R.id.drawer_list);
        // Only rows laid out as children are searched, so a row scrolled out of the drawer is not
        // found and the AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (from.getString(title).equals(text(list.getChildAt(i), R.id.name))) {
                // The index is passed as both the position and the row id.
                list.performItemClick(list.getChildAt(i), i, i);
                return next(from, cls);
            }
        }
        throw new AssertionError("no drawer row " + from.getString(title));
    }


    private static String titles(ViewGroup tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Joins the tab titles with "|", e.g. "All|Channels|TV archive|Films", with no
            // separator before the first.
            sb.append(i > 0 ? "|" : "").append(text(tabs.getChildAt(i), R.id.tv_tab_title));
        }
        return sb.toString();
    }


    /** The grid cell of the item at that position, scrolled into view. */
    private static View cell(GridView grid, int position) {
        // setSelection scrolls the item into view, and idle lets the grid lay out.
        grid.setSelection(position);
        idle();
        // Child views are indexed from the first visible position, so position 5 with position 3
        // first visible is child 2.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertNotNull("cell " + position, cell);
        return cell;
    }

    // ---- search

    /** SearchActivity as the drawer starts it, once its filter tabs are in. */
    private static SearchActivity searchScreen(Activity from) {
        // Built directly rather than through the drawer.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(from, SearchActivity.class)).setup().get();
        waitFor("filter tabs", () -> search.searchFilterPagerAdapter != null);
        idle();
        return search;
    }

    private static SearchResultsFragment page(SearchActivity search, int tab) {
        return (SearchResultsFragment) search.searchFilterPagerAdapter.getItem(tab);
    }

    /** Waits for the tab's answer to arrive and its overlay to go. */
    private static SearchResultsFragment loaded(SearchActivity search, int tab) {
        SearchResultsFragment page = page(search, tab);
        // The overlay stays over the results while a request is out. The answer arrives from
        // another thread, so each poll idles the looper first.
        waitFor("search results of tab " + tab, () -> {
            idle();
            return search.findViewById(R.id.search_results_overlay).getVisibility() == View.GONE;
        });
        return page;
    }

    /** Types the query and presses the keyboard's search action; returns the current tab once answered. */
    private static SearchResultsFragment search(SearchActivity search, String query) {
        TextView text = search.findViewById(R.id.search_text);
        text.setText(query);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns the page of whichever tab is current, since the query runs under that tab's
        // filter.
        return loaded(search, search.currentSearchFilterTabPosition);
    }

    /** Clicks the view of the first result that matches. */
    private static SearchResult click(SearchResultsFragment page, Predicate<SearchResult> which, int viewId) {
        // Walks the adapter's items rather than the laid-out cells, so results off screen are
        // found too; cell() then scrolls to the match.
        for (int i = 0; i < page.searchResultsGrid.getCount(); i++) {
            SearchResult r = (SearchResult) page.searchResultsGrid.getItemAtPosition(i);
            if (which.test(r)) {
                cell(page.searchResultsGrid, i).findViewById(viewId).performClick();
                // Idles so that whatever the click posts, such as an activity start or a dialog,
                // is done before the caller checks.
                idle();
                return r;
            }
        }
        throw new AssertionError("no such search result");
    }

    // ---- my content
    /** The stand-in's records of the account (favorites or paused_media). */
    private JSONArray stored(String what) {
        try {
            // The answer's "data" array holds the records. Checked exceptions become unchecked so
            // this can be used inside waitFor lambdas.
            return api(what + "/get", auth).getJSONArray("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves on the stand-in, with the calls Moovi.addTimeshiftRecordToApi sends: favourites film 201 and
     * channel 101; paused film 202 at 1835 s and channel 103 half an hour ago.
     */
    private void saveContent() throws Exception {
        // Signs in on the server directly for an authkey, apart from the app's own sign-in.
        auth = "client_id=test&authkey=" + api("login", "client_id=test&password=12345").getString("authkey");
        // Half an hour back, in seconds.
        pausedAt = System.currentTimeMillis() / 1000 - 1800;
        api("favorites/add", auth + "&film_id=201&pause_time=0");
        api("favorites/add", auth + "&channel_id=101");
        api("paused_media/add", auth + "&film_id=202&pause_time=1835");
        api("paused_media/add", auth + "&channel_id=103&pause_time=" + pausedAt);
    }

    /** MenuWatchActivity as the drawer starts it: all tabs (null) or one list. */
    private MenuWatchActivity watchScreen(Activity from, String list) {
        Intent intent = new Intent(from, MenuWatchActivity.class);
        // Without the bundleId extra, the screen shows every tab.
        if (list != null) intent.putExtra(MenuWatchActivity.bundleId, list);
        MenuWatchActivity watch = Robolectric.buildActivity(MenuWatchActivity.class, intent).setup().get();
        idle();
        return watch;
    }

    /** The grid of the list shown on screen for that filter. */
    private static GridView grid(MenuWatchActivity watch, String filter) {
        for (Fragment f : watch.getSupportFragmentManager().getFragments()) {
            // Only added fragments count, so a page dropped by a rotation or a pager change is
            // skipped. The first fragment for that filter wins.
            if (f instanceof WatchResultsFragment && f.isAdded() && filter.equals(((WatchResultsFragment) f).watchFilter)) {
                return ((WatchResultsFragment) f).watchResultsGrid;
            }
        }
        throw new AssertionError("no " + filter + " list");
    }

    private static AlertDialog delete(GridView grid, int position) {
        // Each cell's delete button asks first, and the confirm dialog is the latest one shown.
        cell(grid, position).findViewById(R.id.delete_watched_item_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void drag(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event has equal down and event times at x 100. Only y changes between calls, so a
        // sequence of calls reads as a vertical drag.
        MotionEvent e = MotionEvent.obtain(t, t, action, 100, y, 0);
        view.dispatchTouchEvent(e);
        // The event came from obtain's pool, so it is returned after dispatch.
        e.recycle();
    }
}
