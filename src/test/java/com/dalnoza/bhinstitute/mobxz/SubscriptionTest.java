/*
 * Checks the subscriptions screen when it is started from outside by an explicit intent carrying
 * user, pass and compId extras. It also checks that a view intent with the app's own scheme
 * resolves to the link handler activity. Each screen test first logs in through LoginScreen and
 * waits until it starts its next activity, then builds SubscriptionActivity through Robolectric.
 * List rows are read straight from each ListView's adapter.
 */
package com.dalnoza.bhinstitute.mobxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.babysmart.LoginScreen;

/** The subscriptions screen as another app starts it, and the app's own link scheme. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** After a login (LoginScreen sets the services' address), starts the exported screen as another app may. */
    private SubscriptionActivity open(String pass) {
        // The activity the login starts is only waited for and never built; the screen under test
        // is reached solely through the explicit intent below.
        LoginScreen login = TestSupport.typeCredentials("anna", "anna123", false);
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Naming the class directly bypasses any intent filter. The extras are what a caller from
        // another app would supply, and only pass differs between the tests.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), SubscriptionActivity.class.getName())
                .putExtra("user", "anna").putExtra("pass", pass).putExtra("compId", "1");
        // setup() runs create, start and resume, so whatever the activity begins in onCreate is
        // under way when this returns; later results are polled for by the tests.
        return Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    }

    /**
     * Copies every adapter item of the ListView with that id, in adapter order, so whole lists
     * compare with assertEquals. An empty adapter gives an empty list; a list with no adapter yet
     * would throw, which is why the caller waits for one first.
     */
    private static List<Object> rows(SubscriptionActivity screen, int list) {
        ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    @Test
    public void showsActiveSubscriptionsAndMoreApps() {
        SubscriptionActivity screen = open("anna123");
        // Only the more-apps list is waited for; the active list is read right after without a
        // wait of its own.
        TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.more_app_list)).getAdapter() != null);
        // each row is the app's title (tl): Pregnancy Guide and Baby Meals are active, Toddler Talk is not
        assertEquals(Arrays.asList("Your pregnancy week by week", "First foods for your baby"),
                rows(screen, R.id.active_subscription_list));
        assertEquals(Arrays.asList("Talking with your toddler"), rows(screen, R.id.more_app_list));
        // Passes only once the latest dialog the screen showed has been dismissed.
        TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void wrongPasswordSaysSo() {
        open("wrong");
        // The login before this used the right password, so this message comes from the
        // subscription screen's own request with the wrong one in its extras.
        TestSupport.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && "Bad username or password!".equals(String.valueOf(shadowOf(alert).getMessage()));
        });
    }

    @Test
    public void appLinkOpensTheLinkHandlerWhichFinishes() {
        // Resolving through the package manager checks the manifest's intent filter for this
        // scheme and host; MATCH_DEFAULT_ONLY keeps only activities whose filter has the default
        // category.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.dalnoza.bhinstitute.android://ContactAdministrator"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ActivityLinkHandler.class.getName(), handler.activityInfo.name);
        // The resolved component is put into the intent, so the activity is built with the intent
        // a real launch would deliver.
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        // Finishing straight after setup shows the handler called finish while handling the link.
        assertTrue(Robolectric.buildActivity(ActivityLinkHandler.class, link).setup().get().isFinishing());
    }
}
