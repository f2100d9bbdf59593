/*
 * Runs the app without a device as one JUnit test. It starts the stub server, builds Splash, then
 * keeps building whatever activity the current screen started, and prints to standard output what
 * the last screen reached shows. Printing walks the view tree depth first from the window's decor
 * view.
 */
package com.dalnoza.bhinstitute.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalnoza.bhinstitute.babysmart.Splash;
import com.dalnoza.bhinstitute.stubs.StubServer;

/**
 * The start command's launcher (see README.md): Robolectric, as the host, starts the app at Splash,
 * follows each screen that the app starts, and prints what the screen that it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so each start is followed once.
        // Only the first intent a screen starts is followed, and the loop ends at the first screen
        // that starts nothing during setup.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in parentheses instead of its text.
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view.getId() != View.NO_ID) {
            // A view that is neither text nor group is printed only when it has an id, shown as
            // the id's resource entry name.
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
    }
}
