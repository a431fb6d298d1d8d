/*
 * Drives the login chain and the session timers against a MiddlewareServer on a local port,
 * stepping Robolectric's main looper for the timers. Tests seed cached credentials with
 * cacheLogin, launch the entry activity and reach each next screen through controller(app, …).
 * Outages are made by stopping the server and starting a new one on the same port; the new one
 * knows no auth key, which is also how key rejection is produced. record() hooks the app's Volley
 * queue to list which API methods complete, so tests can check the chain's order and which timer
 * fired.
 */
package com.galvalor.tv.gp.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Category;
import com.galvalor.tv.gp.mbl.stub.MiddlewareServer;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start-up and signing in (jobs A1–A5) and the session timers (A8, A9): the launcher's login chain
 * against the middleware stand-in, its error screen's Reload / New login buttons, the forced
 * re-login and the settings and auth key timers run by the signed-in screens.
 */
public class LoginJobsTest extends AppTestCase {
    /**
     * The server's refusal text, compared verbatim with the error view.
     */
    private static final String WRONG = "Wrong login or password";

    /** A1: cached credentials give the loading screen, then the whole chain, then the channels screen. */
    @Test
    public void autoLoginRunsTheChainFromTheLoadingScreen() {
        cacheLogin("test", "12345");
        // Recording starts before launch so that the whole chain is caught.
        List<String> calls = record();
        LoginActivity login = launch().get();
        // No login field: the loading layout is shown instead of the form.
        assertNull(login.findViewById(R.id.login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loading_progressbar).getVisibility());
        // the channels screen starts a new task: the login chain leaves the back stack
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, controller(app, ChannelsActivity.class).get().getIntent().getFlags() & task);
        // The first six completed requests give the chain's order; subList cuts off later timer
        // requests, and Math.min keeps a shorter list from throwing.
        assertEquals("[settings/get, login, category/list, channel/list, favorites/get, paused_media/get]",
                calls.subList(0, Math.min(6, calls.size())).toString());
        // Favorites sits at index 1 of the categories after login.
        assertEquals(Category.FAVORITE_CATEGORY_ID, app.categories.get(1).id);
        // 101, the first channel in the All grid, becomes the current channel.
        assertEquals(101, (int) app.getCurrentUser().currentChannelId);
    }

    /** A2: the form shows the server's refusal with both buttons, then signs in and caches the password. */
    @Test
    public void manualLoginShowsTheRefusalThenOpensChannels() {
        LoginActivity login = launch().get();
        // a user types once the settings have named the API host (a former test's host is stale)
        waitFor("settings", () -> Moovi.apiHost.contains(":" + server.getPort() + "/"));
        // A wrong password gets the server's refusal on the error view.
        submit(login, "test", "wrong");
        waitFor("refusal", () -> text(login, R.id.error_text).equals(WRONG));
        assertEquals(View.VISIBLE, login.findViewById(R.id.reload_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.newlogin_button).getVisibility());
        // The refused password is not kept in Moovi.mooviPassword.
        assertEquals("", Moovi.mooviPassword);
        submit(login, "test", "12345");
        // Reaching the channels screen shows that the second submit signed in.
        controller(app, ChannelsActivity.class);
        assertEquals("12345", cache().getString(Moovi.mooviPasswordCache, ""));
    }

    /** A3: Reload retries with the cached password after a connection error, but drops a refused one. */
    @Test
    public void reloadRetriesUnlessTheServerRefusedThePassword() throws Exception {
        cacheLogin("test", "12345");
        // The server is down from launch, so the chain fails with a connection error rather than a
        // refusal.
        int port = serverDown();
        ActivityController<LoginActivity> screen = launch();
        String connectionError = screen.get().getString(R.string.connection_error);
        waitFor("connection error", () -> text(screen.get(), R.id.error_text).equals(connectionError));
        // A new server on the same port answers the Reload.
        server = new MiddlewareServer(port, null).start();
        // A connection error leaves the cached password in place, so Reload's retry completes the
        // chain.
        screen.get().findViewById(R.id.reload_button).performClick();
        controller(app, ChannelsActivity.class);

        // Second half: a cached wrong password is refused, and Reload then does not retry it.
        cacheLogin("test", "wrong");
        ActivityController<LoginActivity> refused = launch();
        waitFor("refusal", () -> text(refused.get(), R.id.error_text).equals(WRONG));
        refused.get().findViewById(R.id.reload_button).performClick();
        // Reload now shows the form, filled in with the cached login and an empty password.
        waitFor("form", () -> refused.get().findViewById(R.id.login) != null && text(refused.get(), R.id.login).equals("test"));
        assertEquals("", text(refused.get(), R.id.password));
        assertEquals("", cache().getString(Moovi.mooviPasswordCache, null));
    }

    /** A4: New login wipes even an accepted password and shows the form prefilled with the login. */
    @Test
    public void newLoginWipesThePasswordAndPrefillsTheForm() throws Exception {
        cacheLogin("test", "12345");
        int port = serverDown();
        ActivityController<LoginActivity> screen = launch();
        waitFor("error", () -> screen.get().findViewById(R.id.newlogin_button).getVisibility() == View.VISIBLE);
        server = new MiddlewareServer(port, null).start();
        // New login is pressed once the server is back, yet the cached password is still wiped.
        screen.get().findViewById(R.id.newlogin_button).performClick();
        String description = screen.get().getString(R.string.login_description);
        // The form's error view shows the plain login_description, not an error.
        waitFor("form", () -> screen.get().findViewById(R.id.login) != null && text(screen.get(), R.id.error_text).equals(description));
        assertEquals("test", text(screen.get(), R.id.login));
        assertEquals("", text(screen.get(), R.id.password));
        assertEquals("", cache().getString(Moovi.mooviPasswordCache, null));
    }

    /** A5: a signed-in screen resumed after the key's expiry time goes back to login, which signs in anew. */
    @Test
    public void expiredKeyOnResumeSignsInAgain() {
        ActivityController<ChannelsActivity> channels = signIn();
        String key = app.getCurrentUser().authKey;
        Moovi.authkeyExpireTime = new Date().getTime() - 1;  // the last successful reply was 780 s ago
        // The expiry check runs on resume, so pausing and resuming triggers it.
        channels.pause().resume();
        assertTrue(channels.get().isFinishing());
        // The user is marked invalid before the login screen signs in again from the cached
        // credentials.
        assertFalse(app.getCurrentUser().valid);
        controller(app, LoginActivity.class);
        controller(app, ChannelsActivity.class);
        // A different key shows that a real new login took place.
        assertNotEquals(key, app.getCurrentUser().authKey);
    }

    /** A5 with A9: when the server no longer knows the key, the renewal's error 1 sends the app back to login. */
    @Test
    public void keyUnknownToTheServerSignsInAgain() throws Exception {
        signIn();
        String key = app.getCurrentUser().authKey;
        // The restarted server no longer knows the key.
        restartServer();
        // After one renewal interval the renew call is refused and the app returns to login.
        idleFor(Moovi.authkeyRenewInterval);
        controller(app, LoginActivity.class);
        controller(app, ChannelsActivity.class);
        assertNotEquals(key, app.getCurrentUser().authKey);
    }

    /** A9: one renewal interval later the app calls authkey/renew, and the reply extends the session. */
    @Test
    public void renewalTimerExtendsTheSession() {
        signIn();
        // Recording starts after sign-in, so the login chain's calls are not listed.
        List<String> calls = record();
        long soon = new Date().getTime() + 60000;
        // Expiry is set one minute ahead, so any later value must come from the renewal reply.
        Moovi.authkeyExpireTime = soon;
        idleFor(Moovi.authkeyRenewInterval);
        waitFor("authkey/renew", () -> !calls.isEmpty());
        assertEquals("[authkey/renew]", calls.toString());  // the only reply that could extend it
        // The new expiry must be more than ten minutes (600000 ms) past soon.
        assertTrue(Moovi.authkeyExpireTime > soon + 600000);
    }

    /** A8: the settings timer fetches the settings again and stores the pool they name, also after an outage. */
    @Test
    public void settingsTimerReadsTheSettingsAgain() throws Exception {
        signIn();
        app.stopAuthkeyRenewInterval();  // a restarted stand-in knows no key: only the settings timer runs
        app.stopUserChannelCheckInterval();
        // The pool stored by the login chain is the value expected after the outage.
        String pool = cache().getString(Moovi.mooviSettingsUrlPoolCache, null);
        List<String> calls = record();
        int port = serverDown();
        idleFor(Moovi.getSettingsInterval);
        // The wait expects exactly two settings/get failures from one tick.
        waitFor("every settings URL failed", () -> Collections.frequency(calls, "settings/get") == 2);
        server = new MiddlewareServer(port, null).start();
        // Removing the cached pool first makes the next tick's write observable.
        cache().edit().remove(Moovi.mooviSettingsUrlPoolCache).commit();
        idleFor(Moovi.getSettingsInterval);
        // The pool stored again equals the one from sign-in.
        waitFor("pool stored", () -> pool.equals(cache().getString(Moovi.mooviSettingsUrlPoolCache, null)));
    }

    /** Signs in from cached credentials and returns the channels screen. */
    private ActivityController<ChannelsActivity> signIn() {
        cacheLogin("test", "12345");
        launch();
        return controller(app, ChannelsActivity.class);
    }

    /** Runs the main looper's timers through one interval of the given seconds (and a second more). */
    private static void idleFor(int seconds) {
        // The extra second makes sure that a timer due exactly at the interval has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
    }

    private static void submit(Activity form, String login, String password) {
        ((TextView) form.findViewById(R.id.login)).setText(login);
        ((TextView) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.login_button).performClick();
    }


    /** Stops the stand-in and returns its port, where a fresh one (knowing no auth key) can start. */
    private int serverDown() {
        int port = server.getPort();
        // The port is read before stopping, so a new server can bind the same one, which the app's
        // cached API host still names.
        server.stop();
        return port;
    }

    private void restartServer() throws Exception {
        // The field then refers to the new instance, so a later serverDown stops that one.
        server = new MiddlewareServer(serverDown(), null).start();
    }

    /** The API methods of the requests the app's current Volley queue completes from now on, in order. */
    private List<String> record() {
        // A copy-on-write list lets waitFor read and iterate it while the listener may still be
        // appending.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Only this queue's requests are recorded.
        app.getVolleyQueue().addRequestFinishedListener(r -> {
            // Cancelled requests are skipped; the regex keeps the path after /api/ up to any query
            // string, so …/api/channel/list?client_id=test gives channel/list.
            if (!r.isCanceled()) calls.add(r.getUrl().replaceAll(".*/api/([^?]*).*", "$1"));
        });
        return calls;
    }
}
