/*
 * Checks app start-up with Robolectric. Credentials saved beforehand in LoginScreen's preferences
 * file must appear in the login fields, the splash must hand over to LoginScreen and finish, and
 * the login screen must show the version name.
 */
package com.dalnoza.bhinstitute.babysmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginWithVersionAndRememberedCredentials() {
        // commit() writes synchronously, so the values are stored before the splash is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(LoginScreen.class.getName(), Context.MODE_PRIVATE)
                .edit().putString("user", "anna").putString("pass", "secret").commit();

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so any extras it passed reach LoginScreen as they
        // would in the app.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
        assertEquals("1.0", ((TextView) login.findViewById(R.id.login_version)).getText().toString());
        assertEquals("anna", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
    }
}
