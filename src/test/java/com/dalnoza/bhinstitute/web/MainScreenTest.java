/*
 * Checks WebDisplay's toolbar: which buttons each user's settings make visible, and what logout,
 * home, help and the e-cart button do. Confirmation dialogs are answered through answer. It clicks
 * a button of the latest alert dialog and then idles the main looper, so the work the click posted
 * runs before the next assertion; PageLinksTest reuses it.
 */
package com.dalnoza.bhinstitute.web;

import static com.dalnoza.bhinstitute.web.LoginTest.dialogMessage;
import static com.dalnoza.bhinstitute.web.LoginTest.remembered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.babysmart.LoginScreen;
import com.dalnoza.bhinstitute.babysmart.R;
import com.dalnoza.bhinstitute.mobxz.WebDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** WebDisplay's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Every toolbar button id in the order shown reports them. The expected strings below list the
     * visible buttons in this same order, so reordering the array changes every expectation.
     */
    private static final int[] BUTTONS = {R.id.web_home, R.id.web_help, R.id.web_ecart, R.id.web_logout,
            R.id.web_calc, R.id.web_courses, R.id.web_scanProduct, R.id.web_chat, R.id.web_comment, R.id.web_map,
            R.id.web_gps_status, R.id.web_bluetooth};

    static void answer(boolean yes) {
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Without idling, anything the click posted to the main thread would still be pending when
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the resource entry names of the visible buttons with single spaces. trim drops the
     * trailing space, and no visible button gives the empty string.
     */
    private static String shown(WebDisplay web) {
        StringBuilder names = new StringBuilder();
        for (int id : BUTTONS) {
            if (web.findViewById(id).getVisibility() == View.VISIBLE) {
                names.append(web.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return names.toString().trim();
    }

    @Test
    public void theUsersSettingsChooseTheButtons() {
        assertEquals("web_home web_help web_ecart web_logout web_calc web_courses web_scanProduct web_chat"
                + " web_comment web_gps_status web_bluetooth", shown(TestSupport.login("anna", "anna123")));
        // Home, help and logout are visible for all three users tested here; this user's settings
        // turn on nothing more.
        assertEquals("web_home web_help web_logout", shown(TestSupport.login("ben", "ben123")));
        // live chat off, with no chat address
        assertEquals("web_home web_help web_logout web_courses web_gps_status",
                shown(TestSupport.login("dora", "dora & co+1/2")));
    }

    @Test
    public void logoutAsksThenClearsTheRememberedCredentials() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        web.findViewById(R.id.web_logout).performClick();
        assertEquals("Do you want to logout?", dialogMessage());
        // Declining keeps the screen open; the second click and a yes finish it and start
        // LoginScreen.
        answer(false);
        assertFalse(web.isFinishing());
        web.findViewById(R.id.web_logout).performClick();
        answer(true);
        assertTrue(web.isFinishing());
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        // The LoginScreen built from the intent logout started must show an empty username, and
        // the preferences must be cleared as well.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
        assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals("", remembered("user"));
        assertEquals("", remembered("pass"));
    }

    @Test
    public void homeAndHelpAskBeforeLeavingTheECart() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        WebView page = web.findViewById(R.id.web_web);
        // The e-cart button loads the shop page; from there home and help must ask before leaving
        // it.
        web.findViewById(R.id.web_ecart).performClick();
        assertEquals("http://ecom.example", shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.web_home).performClick();
        assertEquals("You will loose data if leave the page. Wish to continue?", dialogMessage());
        answer(false);
        // Declining leaves the shop page loaded.
        assertEquals("http://ecom.example", shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.web_help).performClick();
        answer(true);
        // Accepting loads the help address: the launch page with t=h placed before the
        // credentials.
        assertEquals("http://prod.coursehost.example/mobile/launch.aspx?agent=2&t=h&id=anna&Password=anna123&CompanyID=1",
                shadowOf(page).getLastLoadedUrl());
        // reset clears the recorded dialogs, so a null latest dialog afterwards proves home asked
        // nothing once the shop page was left.
        ShadowAlertDialog.reset();
        web.findViewById(R.id.web_home).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Away from the shop, home loads the course list page rather than the launch page loaded
        // after login.
        assertEquals("http://prod.coursehost.example/mobile/list.aspx?id=anna&Password=anna123&CompanyID=1",
                shadowOf(page).getLastLoadedUrl());
    }
}
