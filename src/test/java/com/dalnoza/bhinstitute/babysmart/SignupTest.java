/*
 * Robolectric tests that walk LoginScreen's sign-up and forgotten-password links screen by screen.
 * Each step clicks a view, checks through the shadow which activity was asked to start, and builds
 * that activity from the recorded intent, because Robolectric launches nothing itself. The
 * registration test calls PaymentGatewayScreen's WebViewClient callbacks directly with page
 * addresses to check which buttons appear and where they lead.
 */
package com.dalnoza.bhinstitute.babysmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up (terms, registration) and the forgotten password, from LoginScreen's links. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private static final String PAGES = "http://payment.portal.example/ClientSitesMobile/";

    /**
     * Idling the main looper first runs any posted work, such as a dialog button's handler, before
     * the intent is read. getNextStartedActivity also removes the intent from the queue, so each
     * start is checked only once.
     */
    private static Intent started(Activity from, Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T open(Activity from, int link, Class<T> screen) {
        from.findViewById(link).performClick();
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /**
     * Reads, through the shadow, the address last passed to that WebView's loadUrl.
     */
    private static String loaded(Activity screen, int web) {
        return shadowOf((WebView) screen.findViewById(web)).getLastLoadedUrl();
    }

    /**
     * Sends a full back press, down then up, and passes only if the screen has not started
     * finishing.
     */
    private static void assertBackBlocked(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signupLinkLeadsThroughTheTermsToRegistration() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        SignupScreen signup = open(login, R.id.signup_link, SignupScreen.class);
        term terms = open(signup, R.id.signup_get_it, term.class);
        assertEquals("https://payment.portal.example/ClientSites/BabySmart/Terms_and_conditions.aspx",
                loaded(terms, R.id.webVTNC));
        assertBackBlocked(terms);
        terms.findViewById(R.id.btnDisagree).performClick();
        // Disagreeing leads back to login. That start is consumed here, so the next check sees
        // only the start caused by the agree button.
        started(terms, LoginScreen.class);
        PaymentGatewayScreen registration = open(terms, R.id.btnAgree, PaymentGatewayScreen.class);
        assertEquals(PAGES + "MobileRegistration.aspx?regId=REG_ID_PLACEHOLDER", loaded(registration, R.id.webview));
    }

    @Test
    public void forgotPasswordPageAndItsCancel() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        forgotpassword page = open(login, R.id.forgotpassword_link, forgotpassword.class);
        assertEquals(PAGES + "MobileForgotPass.aspx?regId=REG_ID_PLACEHOLDER", loaded(page, R.id.webForgotPassword));
        page.findViewById(R.id.btnCancelMe).performClick();
        started(page, LoginScreen.class);
    }

    @Test
    public void registrationButtonsFollowThePage() {
        PaymentGatewayScreen screen = Robolectric.buildActivity(PaymentGatewayScreen.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View back = screen.findViewById(R.id.btnBack);
        View exit = screen.findViewById(R.id.btnExit);
        View close = screen.findViewById(R.id.btnClose);
        assertBackBlocked(screen);

        // Calls onPageFinished directly with an address, as if that page had loaded. On the
        // registration page the back button must show and must lead back to the terms.
        client.onPageFinished(web, PAGES + "MobileRegistration.aspx");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        started(screen, term.class);

        exit.performClick();
        // The exit button asks first; only the positive answer is pressed, and it must lead to
        // LoginScreen.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Want to cancel the registration?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(screen, LoginScreen.class);

        client.onPageFinished(web, PAGES + "MobileDetails.aspx");
        assertEquals(View.GONE, back.getVisibility());
        // A click on the hidden back button is still delivered, and it must start nothing.
        back.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        for (String last : new String[] {"PaymentSummary.aspx", "MobileCancelPage.aspx"}) {
            // These two pages change the buttons as soon as loading starts: exit hides and close
            // shows and leads to login. Each page is checked in turn.
            client.onPageStarted(web, PAGES + last, null);
            assertEquals(View.GONE, exit.getVisibility());
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            started(screen, LoginScreen.class);
        }
    }
}
