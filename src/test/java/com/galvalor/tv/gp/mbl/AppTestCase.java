/*
 * Base for Robolectric tests that run the app end to end against a MiddlewareServer on a local
 * port. Before each test, the settings URL pool in the app's preferences is pointed at that server
 * and Moovi.onCreate runs again so the app reads it; cacheLogin does the same for credentials.
 * Moves from one screen to the next are followed by taking the next started intent from the shadow
 * of the starting context and building that activity with Robolectric. waitFor runs the main
 * looper while it polls, because network replies are delivered there.
 */
package com.galvalor.tv.gp.mbl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.stub.MiddlewareServer;
import com.galvalor.tv.gp.mbl.tv.LoginActivity;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: the middleware stand-in on 127.0.0.1, the app's cached settings URL
 * pool pointing at it, and the activities the app starts brought up one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected MiddlewareServer server;
    protected Moovi app;

    @Before
    public void startServer() throws Exception {
        // The port the server actually listens on is read back with getPort for every URL built
        // here.
        server = new MiddlewareServer(0, null).start();
        app = (Moovi) RuntimeEnvironment.getApplication();
        // The pool is a JSON array string holding one URL; commit writes it synchronously so that
        // onCreate below can read it.
        cache().edit().putString(Moovi.mooviSettingsUrlPoolCache, new JSONArray()
                .put("http://127.0.0.1:" + server.getPort() + "/tvmiddleware/api/settings/get?saturn=1").toString())
                .commit();
        // The process starts again with the cache written: Moovi reads it in onCreate.
        app.onCreate();
    }

    @After
    public void stopServer() {
        // Stopped after each test, so every test gets a fresh server.
        server.stop();
    }

    protected android.content.SharedPreferences cache() {
        return app.getSharedPreferences(Moovi.mooviCache, Context.MODE_PRIVATE);
    }

    /** Caches a login and password, as a former manual login did, and restarts the process. */
    protected void cacheLogin(String login, String password) {
        // commit rather than apply, so the credentials are written before onCreate reads them.
        cache().edit().putString(Moovi.mooviLoginCache, login).putString(Moovi.mooviPasswordCache, password).commit();
        app.onCreate();
    }

    /** The launcher activity, started from the launch intent of the manifest. */
    protected ActivityController<LoginActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** Idles the main looper until the condition holds (network replies arrive on it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second deadline; the condition is checked once more afterwards so the assertion
        // reports the final state.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper; the short sleep gives network threads time
            // to post their replies.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Signs in from the launcher with a cached account; the channels screen it opens. */
    protected ChannelsActivity signIn(String login, String password) {
        cacheLogin(login, password);
        // Waits for LoginActivity to start ChannelsActivity and brings that activity up.
        return next(launch().get(), ChannelsActivity.class);
    }

    /** Waits for `from` (an activity, or the app) to start an activity of the given class; its intent. */
    protected static Intent started(ContextWrapper from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            // Drains started intents until one matches the class; the ones that do not match are
            // consumed and lost. A one-element array holds the match because the lambda cannot
            // assign a local variable.
            for (Intent i; found[0] == null && (i = ((ShadowContextWrapper) Shadow.extract(from)).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The activity of the given class that `from` starts, brought up. */
    protected static <T extends Activity> ActivityController<T> controller(ContextWrapper from, Class<T> cls) {
        // Built from the very intent that was started, so its extras reach the new activity.
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }

    protected static <T extends Activity> T next(ContextWrapper from, Class<T> cls) {
        return controller(from, cls).get();
    }

    /** A GET to the stand-in's API, as the app sends it: the JSON reply. */
    protected JSONObject api(String method, String query) {
        // A plain GET outside the app's request queue; any failure, such as an error status or a
        // reply that is not JSON, becomes an IllegalStateException.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/tvmiddleware/api/" + method
                + "?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
