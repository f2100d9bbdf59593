package com.dalnoza.bhinstitute.mobxz;

import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.zxing.client.android.CaptureActivity;

/** What the sensor tests share: the host's parts (GPS status, sound) and the user's steps. */
@Config(shadows = SensorTestSupport.GpsStatusLocationManager.class)
public abstract class SensorTestSupport {

    /**
     * The course ID is appended to this prefix.
     */
    static final String COURSE = "http://prod.coursehost.example/mobile/course.aspx?CourseID=";

    /** The host's part: accepts a GPS status listener as a device does for an app that targets SDK 30 or below. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Accepts every listener; removing one does nothing.
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** The host's part: the device plays the app's sound. */
    @Before
    public void soundPlays() {
        // Every sound source gets the same info: 300 ms long, prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    static void idle() {
        // Used after a click, a broadcast or a location to let queued work run; the condition
        // holds at once.
        waitFor(() -> true);
    }

    /** Picks the code type, lets the camera answer with the code, and returns the screen. */
    static void scan(WebDisplay web, int type, String code, String format) {
        web.findViewById(R.id.web_scanProduct).performClick();
        // The item index picks the code type: 0 for a product code, 1 for a QR code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
        // Answers with the extras that the zxing CaptureActivity returns: the code and its format.
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
    }

    /** Opens calculator option 1 or 2 from the web screen's button and returns its dialog. */
    static Dialog calcOption(WebDisplay web, int option) {
        web.findViewById(R.id.web_calc).performClick();
        // The form opens on top, so it becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static String submitAndRead(Dialog form) {
        form.findViewById(R.id.submit_btn).performClick();
        // The result dialog comes after the server answers, so the test waits for a latest dialog
        // that has result_text.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.result_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.result_text)).getText().toString();
    }

    /** GPS on, the GPS button, the satellite search dialog's Skip: content triggering is on. */
    static void triggersOn(WebDisplay web) {
        shadowOf(web.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        web.findViewById(R.id.web_gps_status).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(search.isShowing());
        assertEquals("Searching GPS Satellites", shadowOf(search).getTitle().toString());
        // The animation shows the satellite search running.
        assertTrue(((ImageView) search.findViewById(R.id.dialog_satellite)).getDrawable() instanceof AnimationDrawable);
        search.findViewById(R.id.dialog_skip).performClick();
        assertFalse(search.isShowing());
        assertEquals(R.drawable.gps_status_on, icon(web, R.id.web_gps_status));
    }

    static int icon(WebDisplay web, int id) {
        // The resource the current drawable was made from tells which icon is showing.
        return shadowOf(((ImageView) web.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Static and never reset, so fix times keep rising across the tests of a run.
     */
    private static long clock;

    /** Moves the device to a place; returns the URL of the course that it triggers, or null. */
    static String moveTo(WebDisplay web, double lat, double lon) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        // Each fix is 10 s later than the one before: 10 s, then 20 s, and so on.
        at.setElapsedRealtimeNanos(clock += 10_000_000_000L);
        shadowOf(web.getSystemService(LocationManager.class)).simulateLocation(at);
        idle();
        // A course triggered here starts WebDisplay; no started intent means nothing was
        // triggered.
        return open(web, shadowOf(web).getNextStartedActivity());
    }

    /** Hands a trigger's intent to the running WebDisplay (singleTask) and returns the URL it loads. */
    static String open(WebDisplay web, Intent trigger) {
        if (trigger == null) {
            return null;
        }
        assertEquals(WebDisplay.class.getName(), trigger.getComponent().getClassName());
        // WebDisplay is singleTask, so a trigger goes to the running screen's onNewIntent; the
        // test delivers it by hand.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(web, trigger);
        return url(web);
    }

    static String url(WebDisplay web) {
        return shadowOf((WebView) web.findViewById(R.id.web_web)).getLastLoadedUrl();
    }
}
