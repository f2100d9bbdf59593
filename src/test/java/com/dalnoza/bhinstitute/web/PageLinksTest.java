/*
 * Exercises how WebDisplay's web view client treats the addresses its page navigates to: quiz
 * links, course pages, popups, documents, streams, media, the options page, logout, login errors
 * and helix links. It then covers PlainWebActivity, the window popups open in. logIn gives every
 * test a logged-in screen. The tests call the client's shouldOverrideUrlLoading or onPageFinished
 * directly through the shadow web view, then read the activity started or the address last loaded.
 */
package com.dalnoza.bhinstitute.web;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static com.dalnoza.bhinstitute.web.LoginTest.dialogMessage;
import static com.dalnoza.bhinstitute.web.LoginTest.remembered;
import static com.dalnoza.bhinstitute.web.MainScreenTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.babysmart.LoginScreen;
import com.dalnoza.bhinstitute.babysmart.R;
import com.dalnoza.bhinstitute.mobxz.PlainWebActivity;
import com.dalnoza.bhinstitute.mobxz.WebDisplay;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.dalnoza.bhinstitute.mobxz.util.WebLauncher;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The links in WebDisplay's page, and PlainWebActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    private static final String HOST = "http://prod.coursehost.example";
    private static final String POPUP = HOST + "/mobile/tip.aspx?popupwindow=1";
    /**
     * Both are set afresh by logIn, since JUnit makes a new instance for every test method.
     */
    private WebDisplay web;
    private WebView page;

    @Before
    public void logIn() {
        web = TestSupport.login("anna", "anna123");
        page = web.findViewById(R.id.web_web);
    }

    /**
     * Calls the client the screen installed, as the web view would for a followed link; true means
     * the client took over the load instead of letting the view load it.
     */
    private boolean tap(String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private String opened() {
        Intent i = shadowOf(web).getNextStartedActivity();
        return i.getComponent() != null ? i.getStringExtra("TITLE") + ": " + i.getStringExtra("URL_DATA")
                : i.getType() + ": " + i.getDataString();
    }

    private void showCourse(String url, int orientation) {
        // Reports the page as loaded, then polls until the screen requests the orientation that
        // course's layout asks for.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        waitFor(() -> web.getRequestedOrientation() == orientation);
    }

    @Test
    public void quizLinkOpensTheQuizWithUserPasswordCompanyAndCourse() {
        // The course page must be shown first, since the quiz address gets that course id
        // appended: CourseID=101 ends the address with crsid=101. The percent-encoded bracketed
        // placeholders become user, password and company.
        showCourse(HOST + "/mobile/course.aspx?CourseID=101", SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(tap(HOST + "/Quiz/ShowMobileQuiz.aspx?uid=%5Bu%5D&pwd=%5Bp%5D&compcode=%5Bc%5D&QuizId=1"));
        assertEquals("Quiz: " + HOST + "/Quiz/ShowMobileQuiz.aspx?uid=anna&pwd=anna123&compcode=1&QuizId=1&crsid=101",
                opened());
    }

    @Test
    public void coursePagesTurnTheScreenToTheirLayouts() {
        // Each course id has its own layout. The fragment and the extra parameter show the id is
        // cut out even when more follows it: 102#top gives 102 and 103&page=2 gives 103.
        showCourse(HOST + "/mobile/course.aspx?CourseID=101", SCREEN_ORIENTATION_LANDSCAPE);
        showCourse(HOST + "/mobile/course.aspx?CourseID=102#top", SCREEN_ORIENTATION_PORTRAIT);
        showCourse(HOST + "/mobile/course.aspx?CourseID=103&page=2", SCREEN_ORIENTATION_USER);
    }

    @Test
    public void linksOpenWindowsPlayersAndTheUsersOptions() {
        // Each link is paired by index with what opened() reports before it: the window title for
        // an explicit screen, or the MIME type for a player.
        String[] links = {POPUP, "http://203.0.113.10/doc.pdf", HOST + "/stream/talk", "http://videosvr.example/v?1",
                HOST + "/media/week1.mp4", HOST + "/media/song.mp3"};
        String[] opens = {"BabySmart", "Baby Smart Viewer", "Baby Smart Viewer", "Video", "video/*", "audio/*"};
        for (int i = 0; i < links.length; i++) {
            assertTrue(tap(links[i]));
            assertEquals(opens[i] + ": " + links[i], opened());
        }
        // The options page is taken over but not handed to another screen; it loads in the same
        // web view with the user's credentials appended as a query.
        assertTrue(tap(HOST + "/Option.aspx"));
        assertEquals(HOST + "/Option.aspx?id=anna&Password=anna123&CompanyID=1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logoutAndLoginErrorPagesGoToLogin() {
        tap(HOST + "/mobile/logout.html");
        // After the yes, the started intent carries the logout flag set to true.
        answer(true);
        assertTrue(shadowOf(web).getNextStartedActivity().getBooleanExtra(Constants.LOGOUT_KEY, false));
        tap(HOST + "/mobile/login.html?login_error=true");
        answer(true);
        // The LoginScreen built from the error page's intent shows the bad-credentials message
        // itself, and nothing is remembered.
        Robolectric.buildActivity(LoginScreen.class, shadowOf(web).getNextStartedActivity()).setup();
        assertEquals("Bad username or password!", dialogMessage());
        assertEquals("", remembered("user"));
    }

    @Test
    public void helixLinksLogInThroughWebLauncher() {
        String helix = HOST + "/mobile/api/helix/resource/get?name=week1";
        // False means the client lets helix links load. WebLauncher is then called directly for
        // the address it resolves: the helix path with the name from the query, or the login error
        // page for a wrong password.
        assertFalse(tap(helix));
        assertEquals(HOST + "/helix/week1", new WebLauncher().startWorking(helix, "anna", "anna123"));
        assertEquals(HOST + "/login.html?login_error=true", new WebLauncher().startWorking(helix, "anna", "bad"));
        // a link with no query asks for no resource name
        assertEquals(HOST + "/helix/", new WebLauncher().startWorking(HOST + "/mobile/api/helix/resource/get", "anna", "anna123"));
    }

    @Test
    public void anOffSiteLinkToMediaGoesToAPlayer() throws Exception {
        // A throwaway loopback server answers any path with no body and a video MIME type, so only
        // the response header marks this address as media; port 0 takes a free port.
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "video/mp4");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        media.start();
        try {
            String clip = "http://127.0.0.1:" + media.getAddress().getPort() + "/clip";
            // The client returns false for this off-site address, yet a video player has been
            // started for it by the time it returns.
            assertFalse(tap(clip));
            assertEquals("video/*: " + clip, opened());
        } finally {
            // Stops the server at once, also when an assertion failed.
            media.stop(0);
        }
    }

    private PlainWebActivity openPopup() {
        tap(POPUP);
        // Builds PlainWebActivity from the intent the popup link started, as the system would.
        return Robolectric.buildActivity(PlainWebActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
    }

    @Test
    public void landingClosesThePlainWebAndReloadsTheMainPage() {
        // Home is tapped first so it loads a different page, and the reload checked at the end is
        // visible as a change.
        web.findViewById(R.id.web_home).performClick();
        PlainWebActivity plain = openPopup();
        WebView view = plain.findViewById(R.id.lingua_web);
        assertEquals(POPUP, shadowOf(view).getLastLoadedUrl());
        // The landing address closes the popup. Stop, restart and start are then called by hand to
        // bring WebDisplay back to the front, after which it must load the launch page again.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HOST + "/mobile/Landing.aspx");
        assertTrue(plain.isFinishing());
        Instrumentation host = new Instrumentation();
        host.callActivityOnStop(web);
        host.callActivityOnRestart(web);
        host.callActivityOnStart(web);
        assertEquals(HOST + "/mobile/launch.aspx?agent=2&id=anna&Password=anna123&CompanyID=1",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void plainWebGoesBackHandsMediaToPlayersShowsFailedLoadsAndCloses() throws Exception {
        PlainWebActivity plain = openPopup();
        WebView view = plain.findViewById(R.id.lingua_web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Two history entries give the popup somewhere to go back to, so back calls goBack once
        // and leaves the activity open instead of finishing it.
        shadowOf(view).pushEntryToHistory(POPUP);
        shadowOf(view).pushEntryToHistory(HOST + "/mobile/tip2.aspx");
        plain.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(plain.isFinishing());

        assertTrue(client.shouldOverrideUrlLoading(view, HOST + "/media/song.mp3"));
        assertEquals("audio/*", shadowOf(plain).getNextStartedActivity().getType());
        // The page's video form reaches the app through a JavaScript interface registered under
        // this name. The method, found by reflection, must carry JavascriptInterface to be
        // callable from page script; setAccessible lets the call through even if the interface's
        // class is not public.
        Object video = shadowOf(view).getJavascriptInterface("FORM_VIDEO_GETTER");
        Method load = video.getClass().getMethod("load", String.class);
        assertTrue(load.isAnnotationPresent(JavascriptInterface.class));
        load.setAccessible(true);
        load.invoke(video, HOST + "/media/week1.mp4");
        assertEquals("video/*", shadowOf(plain).getNextStartedActivity().getType());

        // A failed load replaces the page with the not-connected text in a minimal HTML body and
        // shows the same text in a dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOST + "/mobile/tip3.aspx");
        String notConnected = plain.getString(R.string.internet_not_connected);
        assertEquals("<html><body>" + notConnected + "</body></html>", shadowOf(view).getLastLoadData().data);
        assertEquals(notConnected, dialogMessage());

        // The close address finishes the popup.
        client.shouldOverrideUrlLoading(view, HOST + "/mobile/Close.aspx");
        assertTrue(plain.isFinishing());
    }
}
