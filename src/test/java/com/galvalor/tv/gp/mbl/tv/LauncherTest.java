/*
 * Launches the app's entry activity with no cached credentials, checks that the login form
 * appears, presses the login button with the field empty and expects the empty_login error on the
 * login field; it also checks that the left_to_right animation resource exists with the anim type.
 */
package com.galvalor.tv.gp.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.galvalor.tv.gp.mbl.AppTestCase;
import com.galvalor.tv.gp.mbl.R;

import org.junit.Test;

/** The app starts from its manifest on the login form, whose own check refuses an empty login. */
public class LauncherTest extends AppTestCase {
    @Test
    public void launcherShowsLoginFormAndRefusesEmptyLogin() {
        LoginActivity activity = launch().get();
        EditText login = activity.findViewById(R.id.login);
        assertNotNull(login);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.empty_login), String.valueOf(login.getError()));
        assertEquals("anim", activity.getResources().getResourceTypeName(R.anim.left_to_right));
    }
}
