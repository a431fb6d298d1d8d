package com.galvalor.tv.gp.mbl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.stub.MiddlewareServer;
import com.galvalor.tv.gp.mbl.tv.LoginActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        server = new MiddlewareServer(0, null).start();
        app = (Moovi) RuntimeEnvironment.getApplication();
        cache().edit().putString(Moovi.mooviSettingsUrlPoolCache, new JSONArray()
                .put("http://127.0.0.1:" + server.getPort() + "/tvmiddleware/api/settings/get?saturn=1").toString())
                .commit();
        // The process starts again with the cache written: Moovi reads it in onCreate.
        app.onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected android.content.SharedPreferences cache() {
        return app.getSharedPreferences(Moovi.mooviCache, Context.MODE_PRIVATE);
    }

    /** Caches a login and password, as a former manual login did, and restarts the process. */
    protected void cacheLogin(String login, String password) {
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
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits for `from` to start an activity of the given class and brings it up. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            Intent intent = started[0];
            while (intent == null && (intent = shadowOf(from).getNextStartedActivity()) != null
                    && !cls.getName().equals(intent.getComponent().getClassName())) {
                intent = null;
            }
            started[0] = intent;
            return intent != null;
        });
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }
}
