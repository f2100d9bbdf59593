/*
 * Drives LoginScreen against the stub server through TestSupport and checks what follows each
 * login. It covers the main screen's loaded address and title, the hotspots WebDisplay keeps in a
 * static field, the credentials kept in LoginScreen's shared preferences, the encoding of reserved
 * characters in a password, the settings parser, and the dialog each failing login shows. The
 * package-visible helpers dialogMessage and remembered are reused by the other tests in this
 * package.
 */
package com.dalnoza.bhinstitute.web;

import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.babysmart.LoginScreen;
import com.dalnoza.bhinstitute.babysmart.R;
import com.dalnoza.bhinstitute.mobxz.WebDisplay;
import com.dalnoza.bhinstitute.mobxz.model.AuthenticationResponse;
import com.dalnoza.bhinstitute.mobxz.model.Courses.Course;
import com.dalnoza.bhinstitute.mobxz.parser.AuthenticationResponseParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Online login through LoginScreen against the stub server, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static String dialogMessage() {
        // String.valueOf turns a null message into the text null, so a comparison with expected
        // text just fails and a waitFor keeps polling.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String remembered(String key) {
        // The preferences file is named after LoginScreen's class. An absent key gives the empty
        // string, so an empty result means the value was never kept or has been cleared.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(LoginScreen.class.getName(), Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void goodCredentialsOpenTheUsersMainScreenAndAreRemembered() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        assertEquals("http://prod.coursehost.example/mobile/launch.aspx?agent=2&id=anna&Password=anna123&CompanyID=1",
                shadowOf((WebView) web.findViewById(R.id.web_web)).getLastLoadedUrl());
        assertEquals("Baby Smart", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        // Builds the hotspot count and a colon, then for each course its name, type and the part
        // of its trigger address after the first equals sign; a trigger of x?id=101 contributes
        // 101.
        String hotspots = WebDisplay.mCourses.mNoOfHotspots + ":";
        for (Course c : WebDisplay.mCourses.mCourse) {
            hotspots += " " + c.mName + " " + c.mType + " " + c.mUrlToTrigger.substring(c.mUrlToTrigger.indexOf('=') + 1);
        }
        assertEquals("3: Clinic circle 101 Park polygon 102 BH-Beacon-1 bluetooth 103", hotspots);

        // A fresh LoginScreen, built with no intent, must show both credentials the login above
        // kept.
        LoginScreen again = Robolectric.buildActivity(LoginScreen.class).setup().get();
        assertEquals("anna", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
        assertEquals("anna123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void aPasswordWithReservedCharactersReachesTheServersWhole() {
        // The course list is static and outlives a test, so it is cleared first; the later check
        // then proves this login filled it again.
        WebDisplay.mCourses = null;
        WebDisplay web = TestSupport.login("dora", "dora & co+1/2");
        // Spaces arrive as %20 rather than +, and &, + and / are escaped, so the server reads the
        // whole password as one parameter value.
        assertEquals("http://prod.coursehost.example/mobile/launch.aspx?agent=2&id=dora&Password=dora%20%26%20co%2B1%2F2"
                + "&CompanyID=1", shadowOf((WebView) web.findViewById(R.id.web_web)).getLastLoadedUrl());
        assertEquals("Clinic", WebDisplay.mCourses.mCourse.get(0).mName);
    }

    @Test
    public void settingsAfterAnXmlDeclarationAndIndentedAreRead() {
        // The settings document sits HTML-encoded inside res, with an XML declaration and
        // indentation. htmlEncode escapes its angle brackets and quotes so the outer response
        // stays well-formed XML.
        AuthenticationResponse response = AuthenticationResponseParser.parseResponse("<retdata>\n  <ErrorCode>Success"
                + "</ErrorCode>\n  <res>" + TextUtils.htmlEncode("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mobilesetting>"
                + "\n  <appName>Baby Smart</appName>\n  <IsHelp>true</IsHelp>\n</mobilesetting>") + "</res>\n</retdata>");
        assertEquals("Success", response.getErrorCode());
        assertEquals("Baby Smart", response.getMobileSettings().getAppName());
        assertTrue(response.getMobileSettings().isHelp());
    }

    @Test
    public void withoutRememberMeTheCredentialsAreNotKept() {
        LoginScreen login = TestSupport.typeCredentials("ben", "ben123", false);
        // The started activity still receives the user, while both preference keys below stay
        // empty.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("ben", shadowOf(login).getNextStartedActivity().getStringExtra("user"));
        assertEquals("", remembered("user"));
        assertEquals("", remembered("pass"));
    }

    @Test
    public void eachLoginErrorShowsItsMessage() throws Exception {
        // A username of a single space counts as empty, so input is checked after trimming. The
        // two messages are read with no wait, so these checks are made before any request.
        TestSupport.typeCredentials(" ", "anna123", true);
        assertEquals("Please enter username!", dialogMessage());
        TestSupport.typeCredentials("anna", "", true);
        assertEquals("Please enter password!", dialogMessage());

        LoginScreen wrong = TestSupport.typeCredentials("anna", "wrong", true);
        waitFor(() -> "Bad username or password!".equals(dialogMessage()));
        // After a failed login no activity may have been started.
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // the server cannot be reached: the JVM's requests go to a port where nothing listens
        int closedPort;
        // Port 0 lets the system choose a free loopback port; closing the socket at once leaves a
        // port where nothing listens, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        ProxySelector saved = ProxySelector.getDefault();
        // The default selector now sends every proxied request of the JVM to that closed port, so
        // the login fails with a refused connection whatever host it asks for.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort)));
        try {
            LoginScreen down = TestSupport.typeCredentials("anna", "anna123", true);
            waitFor(() -> dialogMessage().contains("Connection refused"));
            assertNull(shadowOf(down).getNextStartedActivity());
        } finally {
            // Restored even on failure, so later tests in the same JVM reach the stub server
            // again.
            ProxySelector.setDefault(saved);
        }
        // None of the failed logins above may have kept the username.
        assertEquals("", remembered("user"));
    }
}
