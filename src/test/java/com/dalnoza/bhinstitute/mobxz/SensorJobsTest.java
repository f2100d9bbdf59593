package com.dalnoza.bhinstitute.mobxz;

import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.dalnoza.bhinstitute.TestSupport;
import com.google.zxing.client.android.CaptureActivity;

/** Jobs 9-12 from login: scan, pregnancy calculator, GPS and Bluetooth content triggers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorJobsTest.GpsStatusLocationManager.class)
public class SensorJobsTest {

    static final String COURSE = "http://prod.coursehost.example/mobile/course.aspx?CourseID=";

    /** The host's part: accepts a GPS status listener as a device does for an app that targets SDK 30 or below. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** Picks the code type, lets the camera answer with the code, and returns the screen. */
    static void scan(WebDisplay web, int type, String code, String format) {
        web.findViewById(R.id.web_scanProduct).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
    }

    /** Opens calculator option 1 or 2 from the web screen's button and returns its dialog. */
    static Dialog calcOption(WebDisplay web, int option) {
        web.findViewById(R.id.web_calc).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static String submitAndRead(Dialog form) {
        form.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.result_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.result_text)).getText().toString();
    }

    /** GPS on, the GPS button, the satellite search dialog's Skip: content triggering is on. */
    static LocationManager triggersOn(WebDisplay web) {
        LocationManager lm = (LocationManager) web.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        web.findViewById(R.id.web_gps_status).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(search.isShowing());
        assertEquals("Searching GPS Satellites", shadowOf(search).getTitle().toString());
        assertTrue(((ImageView) search.findViewById(R.id.dialog_satellite)).getDrawable() instanceof AnimationDrawable);
        search.findViewById(R.id.dialog_skip).performClick();
        assertFalse(search.isShowing());
        assertEquals(R.drawable.gps_status_on, shadowOf(((ImageView) web.findViewById(R.id.web_gps_status)).getDrawable()).getCreatedFromResId());
        return lm;
    }

    private static long clock;

    /** Moves the device to a place; returns the URL of the course that it triggers, or null. */
    static String moveTo(WebDisplay web, LocationManager lm, double lat, double lon) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        at.setElapsedRealtimeNanos(clock += 10_000_000_000L);
        shadowOf(lm).simulateLocation(at);
        waitFor(() -> true);
        return open(web, shadowOf(web).getNextStartedActivity());
    }

    /** Hands a trigger's intent to the running WebDisplay (singleTask) and returns the URL it loads. */
    static String open(WebDisplay web, Intent trigger) {
        if (trigger == null) {
            return null;
        }
        assertEquals(WebDisplay.class.getName(), trigger.getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(web, trigger);
        return url(web);
    }

    static String url(WebDisplay web) {
        return shadowOf((WebView) web.findViewById(R.id.web_web)).getLastLoadedUrl();
    }

    @Test
    public void scanOpensTheProductsCoursePage() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        scan(web, 0, "9780201379624", "EAN_13");
        waitFor(() -> "http://prod.coursehost.example/mobile/product.aspx?code=9780201379624"
                .equals(url(web)));
        scan(web, 1, COURSE + "103", "QR_CODE");
        assertEquals(COURSE + "103", url(web));
    }

    @Test
    public void calculatorShowsTheServersAnswer() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        Dialog form = calcOption(web, R.id.calc_option_2);
        form.findViewById(R.id.cancel_btn).performClick();
        assertFalse(form.isShowing());
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.close).performClick();
        assertFalse(options.isShowing());

        form = calcOption(web, R.id.calc_option_1);
        form.findViewById(R.id.option1_lmpDatePicker).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("1/1/2024", ((EditText) form.findViewById(R.id.option1_lmpDateBox)).getText().toString());
        ((EditText) form.findViewById(R.id.option1_cycles_edit_text)).setText("30");
        assertTrue(submitAndRead(form).contains("9/10/2024"));
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.calc_dialog_ok).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void gpsTurnedOnThenACircleOpensItsCourse() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        LocationManager lm = (LocationManager) web.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        web.findViewById(R.id.web_gps_status).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IntentForResult settings = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(search.isShowing());
        search.findViewById(R.id.dialog_noThanks).performClick();
        assertFalse(search.isShowing());

        triggersOn(web);
        assertEquals(COURSE + "101", moveTo(web, lm, 12.9716, 77.5946));
    }

    @Test
    public void bluetoothBeaconOnTheListPageOpensItsCourse() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        String off = web.getString(R.string.bluetooth_off_message);
        waitFor(() -> off.equals(ShadowToast.getTextOfLatestToast()));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        web.findViewById(R.id.web_bluetooth).performClick();
        assertTrue(adapter.isDiscovering());
        web.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        waitFor(() -> true);
        assertEquals(R.drawable.bluetooth_active, shadowOf(((ImageView) web.findViewById(R.id.web_bluetooth)).getDrawable()).getCreatedFromResId());

        web.findViewById(R.id.web_home).performClick();
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(beacon).setName("BH-Beacon-1");
        web.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, beacon));
        waitFor(() -> true);
        assertEquals(COURSE + "103", open(web, shadowOf(web).getNextStartedActivity()));
        assertEquals(R.drawable.bluetooth, shadowOf(((ImageView) web.findViewById(R.id.web_bluetooth)).getDrawable()).getCreatedFromResId());
    }
}
