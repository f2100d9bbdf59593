/*
 * Walks the main web screen's sensor features after login. A scanned product code or course QR
 * code opens its page, and the pregnancy calculator shows the server's due date. Turning GPS on
 * from settings starts content triggering, so moving into a mapped area opens its course, and a
 * Bluetooth beacon found while searching does the same. The shared steps come from
 * SensorTestSupport, whose moveTo and open hand the started trigger intent back to the running
 * screen and read the URL it loads.
 */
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
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalnoza.bhinstitute.TestSupport;

/** From login: scan, pregnancy calculator, GPS and Bluetooth content triggers. */
@RunWith(RobolectricTestRunner.class)
public class SensorFeaturesTest extends SensorTestSupport {

    @Test
    public void scanOpensTheProductsCoursePage() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        // Type 0 with an EAN_13 code goes to the product page; it loads asynchronously, hence the
        // wait.
        scan(web, 0, "9780201379624", "EAN_13");
        waitFor(() -> "http://prod.coursehost.example/mobile/product.aspx?code=9780201379624"
                .equals(url(web)));
        // Type 1 with a QR code that holds a course URL loads that URL as it is, with no wait.
        scan(web, 1, COURSE + "103", "QR_CODE");
        assertEquals(COURSE + "103", url(web));
    }

    @Test
    public void calculatorShowsTheServersAnswer() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        Dialog form = calcOption(web, R.id.calc_option_2);
        // Cancel closes the option form and leaves the options dialog as the latest one, whose
        // close button closes it too.
        form.findViewById(R.id.cancel_btn).performClick();
        assertFalse(form.isShowing());
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.close).performClick();
        assertFalse(options.isShowing());

        form = calcOption(web, R.id.calc_option_1);
        // The date box opens a DatePickerDialog; months count from 0, so (2024, 0, 1) is 1 January
        // 2024.
        form.findViewById(R.id.option1_lmpDatePicker).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback fill the box before it is read; the box holds day/month/year
        // without leading zeros.
        idle();
        assertEquals("1/1/2024", ((EditText) form.findViewById(R.id.option1_lmpDateBox)).getText().toString());
        ((EditText) form.findViewById(R.id.option1_cycles_edit_text)).setText("30");
        // 1 January 2024 + 280 days + (30 - 28) days
        assertEquals("9/10/2024", submitAndRead(form));
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.calc_dialog_ok).performClick();
        assertFalse(result.isShowing());
    }

    /** GPS off: the GPS button asks to start it, the location settings, and back with GPS on. */
    static void gpsFromSettings(WebDisplay web) {
        LocationManager lm = web.getSystemService(LocationManager.class);
        // With GPS off, the button asks to turn it on instead of searching.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        web.findViewById(R.id.web_gps_status).performClick();
        // Accepting opens the location settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult settings = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // GPS is switched on before the result comes back, as a user would do in settings, so the
        // app finds it on when it checks.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void gpsTurnedOnThenACircleOpensItsCourse() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        gpsFromSettings(web);
        // Back from settings with GPS on, the satellite search dialog shows, and No thanks closes
        // it.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(search.isShowing());
        search.findViewById(R.id.dialog_noThanks).performClick();
        assertFalse(search.isShowing());

        // Then triggering is turned on through the search dialog's Skip.
        triggersOn(web);
        // 12.9716, 77.5946 lies inside the circle of course 101, so moving there opens it.
        assertEquals(COURSE + "101", moveTo(web, 12.9716, 77.5946));
    }

    @Test
    public void contentTriggerWithoutTheSatelliteSearchOpensACourse() {
        WebDisplay web = TestSupport.login("dora", "dora & co+1/2");
        // the content trigger, not the satellite search: back from the settings it is on
        gpsFromSettings(web);
        // The toast and the on icon show that triggering is on without the search dialog's Skip.
        assertTrue(ShadowToast.showedToast("Content trigger is switch on"));
        assertEquals(R.drawable.gps_status_on, icon(web, R.id.web_gps_status));
        assertEquals(COURSE + "101", moveTo(web, 12.9716, 77.5946));
    }

    @Test
    public void bluetoothBeaconOnTheListPageOpensItsCourse() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        // Bluetooth is off at start, so the screen shows the off toast, awaited because it appears
        // after login.
        String off = web.getString(R.string.bluetooth_off_message);
        waitFor(() -> off.equals(ShadowToast.getTextOfLatestToast()));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter enabled, the button starts discovery; the started broadcast is sent by
        // hand, and it is what switches the icon to active.
        shadowOf(adapter).setEnabled(true);
        web.findViewById(R.id.web_bluetooth).performClick();
        assertTrue(adapter.isDiscovering());
        web.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        assertEquals(R.drawable.bluetooth_active, icon(web, R.id.web_bluetooth));

        // Home puts the screen on its list page, where the found beacon is expected to trigger.
        web.findViewById(R.id.web_home).performClick();
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(beacon).setName("BH-Beacon-1");
        // The found device named BH-Beacon-1 starts WebDisplay with course 103, and the search
        // ends, so the icon goes back to plain bluetooth.
        web.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, beacon));
        idle();
        assertEquals(COURSE + "103", open(web, shadowOf(web).getNextStartedActivity()));
        assertEquals(R.drawable.bluetooth, icon(web, R.id.web_bluetooth));
    }
}
