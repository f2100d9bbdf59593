/*
 * Checks the rules under the sensor features: WebDisplay's point-in-polygon test and the radius of
 * a circular trigger, that leaving the main screen ends the timer threads it started, the error
 * answers of the calculator and the product lookup, and GPSLoader's Skip passing its extras on to
 * WebDisplay. It shares the user steps of SensorTestSupport with the feature tests.
 */
package com.dalnoza.bhinstitute.mobxz;

import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.mobxz.model.Courses.Point;

/** The rules that the sensor features rest on: trigger areas, the calculator's and the scan's error answers, GPSLoader. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest extends SensorTestSupport {

    /**
     * Fills a bare Point's two fields, latitude then longitude.
     */
    private static Point at(double lat, double lon) {
        Point p = new Point();
        p.mLat = lat;
        p.mLon = lon;
        return p;
    }

    @Test
    public void triggerAreasCircleRadiusAndPolygonInsideAndOutside() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        // A triangle, whose slanted edge the ray-casting test has to interpolate.
        java.util.List<Point> triangle = Arrays.asList(at(0, 0), at(0, 10), at(10, 0));
        // (2,2) sums to 4, below the slanted edge lat + lon = 10, so it is inside; (6,6) sums to
        // 12 and is outside; (-1,2) lies beyond the edge at latitude 0.
        assertTrue(web.pointInPolygon(at(2, 2), triangle));
        assertFalse(web.pointInPolygon(at(6, 6), triangle));
        assertFalse(web.pointInPolygon(at(-1, 2), triangle));

        triggersOn(web);
        // The clinic's circle has a radius of 100 m: 0.0011 degrees of latitude is about 122 m, 0.0008 about 88 m.
        assertNull(moveTo(web, 12.9716 + 0.0011, 77.5946));
        assertEquals(COURSE + "101", moveTo(web, 12.9716 + 0.0008, 77.5946));
        // The park's square: just north of it, then inside.
        assertNull(moveTo(web, 12.9812, 77.6005));
        assertEquals(COURSE + "102", moveTo(web, 12.9805, 77.6005));
    }

    /**
     * Picks threads by java.util.Timer's default name prefix, Timer- followed by a number, so the
     * test can tell which ones the main screen started.
     */
    static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    @Test
    public void leavingTheMainScreenStopsItsBluetoothSearch() throws Exception {
        // Removing the threads present beforehand leaves only those started by opening the main
        // screen; there must be at least one.
        Set<Thread> before = timers();
        ActivityController<WebDisplay> main = TestSupport.openMain("anna", "anna123");
        Set<Thread> started = timers();
        started.removeAll(before);
        assertFalse(started.isEmpty());
        // Pausing, stopping and destroying the screen must end its timers; join waits up to two
        // seconds for each.
        main.pause().stop().destroy();
        for (Thread timer : started) {
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void calculatorBadDateShowsTheServersAnswer() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        Dialog form = calcOption(web, R.id.calc_option_1);
        ((EditText) form.findViewById(R.id.option1_lmpDateBox)).setText("31/2/2024");
        ((EditText) form.findViewById(R.id.option1_cycles_edit_text)).setText("28");
        // 31/2/2024 is day/month/year for a day that February lacks; the error text is the
        // server's answer.
        assertEquals("Invalid date: 31/2/2024", submitAndRead(form));
    }

    @Test
    public void unknownProductCodeShowsTheError() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        // A product code that the lookup does not know is answered with 404, shown in an Error
        // dialog.
        scan(web, 0, "1234567890128", "EAN_13");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Couldn't retrieve product details. Error(404)", shadowOf(error).getMessage().toString());
    }

    @Test
    public void gpsLoaderSkipOpensWebDisplayWithItsExtras() {
        // GPSLoader gets a trigger URL and a course id; Skip must pass both on to WebDisplay and
        // finish.
        Intent given = new Intent().putExtra("URL_TO_TRIGGER", COURSE + "101").putExtra("COURSE_ID", "101");
        GPSLoader loader = Robolectric.buildActivity(GPSLoader.class, given).setup().get();
        loader.findViewById(R.id.dialog_skip).performClick();
        Intent next = shadowOf(loader).getNextStartedActivity();
        assertEquals(WebDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals(COURSE + "101", next.getStringExtra("URL_TO_TRIGGER"));
        assertEquals("101", next.getStringExtra("COURSE_ID"));
        assertTrue(loader.isFinishing());
    }
}
