package com.dalnoza.bhinstitute;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import com.dalnoza.bhinstitute.babysmart.LoginScreen;
import com.dalnoza.bhinstitute.babysmart.R;
import com.dalnoza.bhinstitute.mobxz.WebDisplay;
import com.dalnoza.bhinstitute.stubs.StubServer;

/**
 * What the tests share: the stub server, waiting for the app's background work, and logging in.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked after each idle and test, so the condition gets one last look
        // before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // This runs queued main-thread work, so results that background threads post back get
            // applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                // The short pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method returns without checking the
                // condition again.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Logs in through LoginScreen against the stub server and opens the WebDisplay that it starts. */
    public static WebDisplay login(String user, String pass) {
        return openMain(user, pass).get();
    }

    /** As login, with the controller that takes the main screen through the rest of its life. */
    public static ActivityController<WebDisplay> openMain(String user, String pass) {
        LoginScreen login = typeCredentials(user, pass, true);
        // Login completes asynchronously, so this waits until it has started its next screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // setup runs create, start and resume, so the screen is ready to take clicks.
        return Robolectric.buildActivity(WebDisplay.class, next).setup();
    }

    /** Opens LoginScreen with the stub server running, types the credentials and taps Login. */
    public static LoginScreen typeCredentials(String user, String pass, boolean remember) {
        // The stub server has to be up before the Login click sends the credentials.
        StubServer.start();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(pass);
        ((CheckBox) login.findViewById(R.id.login_savePass)).setChecked(remember);
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.login_username));
        login.findViewById(R.id.login_Login).performClick();
        return login;
    }
}
