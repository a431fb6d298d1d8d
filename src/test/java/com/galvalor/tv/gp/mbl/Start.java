/*
 * Runs the app as one JUnit test. It launches LoginActivity from the manifest and, when the login
 * and password system properties are set, fills in and submits the login form. It then follows
 * each activity that the previous one starts. Every screen it reaches is rendered at 480×800 into
 * a numbered PNG under target/ and logged. Native graphics mode makes drawing produce real pixels.
 */
package com.galvalor.tv.gp.mbl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.components.Moovi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start command (README): the middleware stand-in, then the app from its manifest under
 * Robolectric. With -Dlogin and -Dpassword it types them into the login form and presses the login
 * button. It prints each screen it reaches and saves a PNG of it into target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {
    /**
     * Numbers the screenshots in the order they are taken during one run.
     */
    private int screens = 0;

    @Test
    public void start() throws IOException {
        System.out.println("Middleware stand-in on http://127.0.0.1:" + server.getPort());
        Activity activity = launch().get();
        show(activity);
        String login = System.getProperty("login");
        // Only on a screen that has a login field. It waits until Moovi.apiHost contains the
        // server's port, meaning the settings reply has arrived, so the login goes to this server.
        if (login != null && activity.findViewById(R.id.login) != null) {
            waitFor("settings", () -> Moovi.apiHost.contains(":" + server.getPort() + "/"));
            ((TextView) activity.findViewById(R.id.login)).setText(login);
            ((TextView) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.login_button).performClick();
        }
        // The chain ends when an activity starts nothing within 20 s; activity then holds the last
        // screen reached.
        for (Activity next; (next = following(activity)) != null; activity = next) {
            show(next);
        }
        // The error text, if any, is read from the last screen reached.
        TextView error = activity.findViewById(R.id.error_text);
        if (error != null && error.length() > 0) {
            System.out.println("Message: " + error.getText());
        }
    }

    /** The activity the given one starts within 20 s, brought up; null when it starts none. */
    private Activity following(Activity from) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            // An intent without an explicit component is consumed and ignored.
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // The class is loaded by name from the intent, so any activity the app starts
                    // can be followed without listing it here.
                    return Robolectric.buildActivity(cls, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private void show(Activity activity) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 480×800 so the decor view has that size
        // to draw at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Gives names such as target/screen-2-ChannelsActivity.png; the target directory must
        // already exist, because FileOutputStream does not create it.
        String file = "target/screen-" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screens + ": " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
