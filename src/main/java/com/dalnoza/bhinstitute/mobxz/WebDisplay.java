/*
 * Hosts the signed-in mobile site in a WebView and adds native tools around it. Toolbar buttons
 * are hidden or shown from the MobileSettings flags. Clicks lead to help and home pages, a barcode
 * or QR scanner, a GPS content trigger, Bluetooth discovery, a date calculator, or other
 * activities. MyWebViewClient decides which links stay in the WebView and which go to a player or
 * a separate web window. It also pulls a CourseID from each loaded URL; GetCourseLayout uses that
 * ID to set the screen orientation. Location fixes and discovered Bluetooth devices are checked
 * against the static mCourses hotspots. A match starts this activity again with trigger extras,
 * which onNewIntent loads. The dialog fields mOptionDialog, mCustomDialog, mProgress and mTimer
 * are shared and replaced by several flows. The isOnEcartPage flag sends leaving actions through a
 * confirmation first.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.model.Courses;
import com.dalnoza.bhinstitute.mobxz.model.Courses.Course;
import com.dalnoza.bhinstitute.mobxz.model.Courses.Point;
import com.dalnoza.bhinstitute.mobxz.model.GenericResponse;
import com.dalnoza.bhinstitute.mobxz.model.MobileSettings;
import com.dalnoza.bhinstitute.mobxz.model.ProductResponse;
import com.dalnoza.bhinstitute.mobxz.parser.GenericResponseParser;
import com.dalnoza.bhinstitute.mobxz.parser.ProductResponseParser;
import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.dalnoza.bhinstitute.mobxz.util.WebLauncher;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebDisplay extends FragmentActivity implements LocationListener, Handler.Callback {

    private final String TAG = WebDisplay.class.getSimpleName();
    /**
     * Extra query parameters appended to quiz links by formatQuizUrlWithParameters. The only key
     * put here is "crsid", filled from a CourseID in a page URL or from a COURSE_ID extra in
     * onNewIntent.
     */
    private Map<String, String> mParameters = new HashMap<String, String>();
    /**
     * Counts satellites while the satellite search dialog is open. showGpsStatusDialog registers
     * it, and the dialog's Skip and No Thanks buttons remove it.
     */
    private GPSStatusHandler mGpsHandler = new GPSStatusHandler();
    private ArrayList<PendingIntent> mProximityIntents = new ArrayList<PendingIntent>();
    /**
     * Built with this activity as its callback, so messages sent from the timer thread and the GPS
     * status callback run handleMessage on the main thread, where the dialog's views can be
     * changed.
     */
    private Handler mHandler = new Handler(this);
    private final static String MODE = "MODE";
    /**
     * Scanner request code; 0xC0DE is 49374, so it differs from both GPS request codes below and
     * onActivityResult can route on requestCode alone.
     */
    public static final int REQUEST_CODE = 0xC0DE;
    public static final int GPS_CODE_SATELLITE = 49375;
    public static final int GPS_CODE_CONTENT_TRIGGER = 49377;
    /**
     * Used both as the request code for PlainWebActivity and as the value of its MODE extra.
     */
    private static final int REQUEST_PLAIN_WEB = 1;
    /**
     * Message codes sent to mHandler and read in handleMessage: elapsed seconds, satellite count,
     * and relabelling the Skip button.
     */
    private static final int UPDATE_TIME_MSG = 0;
    private static final int UPDATE_NO_OF_SATELLITES_MSG = 1;
    private static final int UPDATE_IMAGE_MSG = 2;

    private MobileSettings mMobileSettings;
    private String mLoginURLPath, mTitle, mUsername, mPassword, mCompId;
    private WebView mWebView;
    /**
     * Static, so other screens can set it; onStart reloads the start URL once when it is true and
     * then clears it.
     */
    public static boolean mIsOnLanding;
    /**
     * When false, onLocationChanged ignores every fix. gpsActivityHandler flips it,
     * addCircleProximityAlert sets it, and the No Thanks button of the search dialog clears it.
     */
    private boolean mIsTriggeringOn;
    /**
     * Static hotspot list shared with other screens. While it is null, addCircleProximityAlert
     * returns early and neither onLocationChanged nor the Bluetooth receiver matches anything.
     */
    public static Courses mCourses;
    private LocationManager mLocationManager;
    private AlertDialog mCustomDialog;
    /**
     * mSelectedOption holds the layout resource id of the calculator form being shown, or 0 before
     * a form is chosen.
     */
    private int mNoOfSatellites, mSelectedOption;
    private TextView mSearchingTimeText, mNumOfSatellites;
    private Timer mTimer;
    private Timer mBluetoothTimer;
    /**
     * Seconds since the satellite search started. The timer thread increments it and handleMessage
     * shows it.
     */
    private long mCurrentTime;
    private Button mSkipButton;
    private ProgressDialog mProgress;
    private Dialog mOptionDialog;
    /**
     * mIsToastDisplayed limits the GPS-disabled toast to once per activity instance. mLaunchDone
     * lets shouldOverrideUrlLoading skip the MIME probe once, right after it launched an external
     * player.
     */
    private boolean mIsToastDisplayed, mLaunchDone;
    /**
     * Mirrors the last orientation requested, so GetCourseLayout only asks for a change when the
     * result differs from it.
     */
    private int currentOrientation;
    /**
     * Scheme and host prefix used by shouldOverrideUrlLoading to tell the site's own URLs from
     * outside ones.
     */
    private static String HOST;
    private BluetoothDeviceListener mBluetoothReceiver;
    private ActivityIndicator indicator;

    static {
        HOST = Constants.BASE_URL;
        try {
            URL url = new URL(Constants.MOBILE_URL);
            HOST = url.getProtocol() + "://" + url.getHost();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentOrientation is set before the request, so later orientation checks start from
        // portrait.
        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(currentOrientation);
        setContentView(R.layout.web);
        indicator = new ActivityIndicator(this);
        // The indicator is started before the first load. MyWebViewClient stops it when a page
        // finishes or a load error arrives.
        indicator.startIndicator();
        mLoginURLPath = getIntent().getStringExtra("URL_DATA");
        // The launching intent must carry mobileSettings. It is dereferenced at once for the
        // title, by showRequiredButtons, and later by most actions.
        mMobileSettings = (MobileSettings) getIntent().getSerializableExtra("mobileSettings");
        mUsername = getIntent().getStringExtra("user");
        mPassword = getIntent().getStringExtra("pass");
        mTitle = mMobileSettings.getAppName();
        mCompId = getIntent().getStringExtra("compId");
        mWebView = (WebView) findViewById(R.id.web_web);
        ((TextView) findViewById(R.id.web_title)).setText(mTitle);
        // Enable Java Script Execution inside WebView
        WebSettings settings = mWebView.getSettings();
        // With LOAD_NO_CACHE, every load goes to the network, so pages show current server state.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        mWebView.loadUrl(mLoginURLPath);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // "FORM_VIDEO_GETTER" is the name the script injected in onPageFinished calls to hand a
        // video source to VideoURLRetriever.
        mWebView.addJavascriptInterface(new VideoURLRetriever(), "FORM_VIDEO_GETTER");
        showRequiredButtons();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With the Bluetooth setting on, a background timer starts discovery at once and then
        // every 10000 ms. The toast has to go through runOnUiThread because TimerTask runs off the
        // main thread. Discovery results reach BluetoothDeviceListener, and onDestroy cancels this
        // timer.
        if (mMobileSettings.isBluetooth()) {
            mBluetoothTimer = new Timer();
            mBluetoothTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        if (!adapter.isEnabled()) {
                            runOnUiThread(() -> Toast.makeText(WebDisplay.this, getString(R.string.bluetooth_off_message), Toast.LENGTH_LONG).show());
                        } else {
                            adapter.startDiscovery();
                        }
                    }
                }
            }, 0, 10000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for discovery start, discovery finish and found devices. A new receiver is
        // registered on each resume, so device matching runs only while the activity is in the
        // foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mBluetoothReceiver = new BluetoothDeviceListener();
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery is cancelled on pause, so a scan does not keep running after the receiver is
        // gone.
        if(BluetoothAdapter.getDefaultAdapter() != null){
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        // unregisterReceiver throws if the receiver is not registered; that exception is caught
        // and ignored here.
        try {
            unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e) {

        }

    }

    /**
     * Hides each toolbar button whose MobileSettings flag is off. Live chat also needs a non-null
     * chat URL, since the chat click handler dereferences it. onNewIntent later recalculates only
     * the chat button.
     */
    private void showRequiredButtons() {
        if (!mMobileSettings.isHelp()) {
            findViewById(R.id.web_help).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isMap()) {
            findViewById(R.id.web_map).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isMcCalculator()) {
            findViewById(R.id.web_calc).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isOffline()) {
            findViewById(R.id.web_courses).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isTriggerStatus()) {
            findViewById(R.id.web_gps_status).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isQRCode()) {
            findViewById(R.id.web_scanProduct).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isLiveChat() || mMobileSettings.getLiveChatUrl() == null) {
            findViewById(R.id.web_chat).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isLogOut()) {
            findViewById(R.id.web_logout).setVisibility(View.GONE);
        }

        if (!mMobileSettings.isBluetooth()) {
            findViewById(R.id.web_bluetooth).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isComment()) {
            findViewById(R.id.web_comment).setVisibility(View.GONE);
        }
        if (!mMobileSettings.isComment()) {
            findViewById(R.id.web_ecart).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mIsOnLanding is set outside this method. Reloading here and clearing the flag sends the
        // user back to the start page once when the activity becomes visible again.
        if (mIsOnLanding) {
            indicator.startIndicator();
            mWebView.loadUrl(mLoginURLPath);
            mIsOnLanding = false;
        }
    }

    /**
     * Dispatches toolbar clicks by view id. While isOnEcartPage is true, the help, home, scan, GPS
     * status and Bluetooth buttons go through askBeforeLeave, which runs the same action after a
     * Yes. Comment, chat, logout, calculator and courses act at once, and the map button does
     * nothing.
     */
    public void onClick(View v) {

        int vID = v.getId();
        if (R.id.web_help == vID) {
            if(isOnEcartPage) {
                askBeforeLeave(vID);
            }else {
                // Username and password are passed through Uri.encode before being put into
                // HELP_URL, so characters such as & or spaces cannot break the query string.
                mWebView.loadUrl(String.format(Constants.HELP_URL, Uri.encode(mUsername), Uri.encode(mPassword)));
            }
        } else if (R.id.web_comment == vID) {
            // Passes the same credential extras that this activity received, under the key names
            // CommentsActivity reads.
            Intent commentsIntent = new Intent(this, CommentsActivity.class);
            commentsIntent.putExtra("USERNAME", mUsername);
            commentsIntent.putExtra("PASSWORD", mPassword);
            commentsIntent.putExtra("compId", mCompId);
            startActivity(commentsIntent);
        } else if (R.id.web_map == vID) {

        } else if (R.id.web_chat == vID) {
            Intent intent = new Intent(this, ChatWebDisplay.class);
            String liveChatUrl = mMobileSettings.getLiveChatUrl();
            // For any chat URL except the one fixed URL compared here, userid and compcode are
            // appended with ? or &, depending on whether a query already exists. For example,
            // ".../chat" with username "a b" and company id 7 becomes
            // ".../chat?userid=a%20b&compcode=7".
            if (!liveChatUrl.equalsIgnoreCase("https://server.iad.liveperson.net/hc/00000000/?cmd=file&file=visitorWantsToChat&site=00000000&imageUrl=http://chat-client.example/images/chatMB/home&referrer=http%3A//www.chat-client.example/")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(liveChatUrl);
                if (liveChatUrl.indexOf("?") == -1) {
                    buffer.append("?");
                } else {
                    buffer.append("&");
                }
                buffer.append("userid=").append(Uri.encode(mUsername));
                buffer.append("&compcode=").append(mCompId);
                liveChatUrl = buffer.toString();
            }
            intent.putExtra("USERNAME", mUsername);
            intent.putExtra("PASSWORD", mPassword);
            intent.putExtra("compId", mCompId);
            intent.putExtra("URL_DATA", liveChatUrl);
            startActivity(intent);
        } else if (R.id.web_home == vID) {
            if(isOnEcartPage){
                askBeforeLeave(vID);
            }else {
                // Home is requested in portrait because GetCourseLayout may have rotated the
                // screen for a course page. This also resets currentOrientation for the next
                // layout check.
                changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mWebView.loadUrl(String.format(Constants.HOME_URL, Uri.encode(mUsername), Uri.encode(mPassword)));
            }
        } else if (R.id.web_logout == vID) {
            goToLogin(Constants.LOGOUT_KEY);
        } else if (R.id.web_scanProduct == vID) {
            if(isOnEcartPage) {
                askBeforeLeave(vID);
            }else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Select Code type");
                // No item is preselected (-1). Index 0 starts a scan for product barcode formats
                // and index 1 a scan for QR codes, each with its own prompt.
                dialog.setSingleChoiceItems(new String[]{"Bar Code", "QR Code"}, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                launchScanner(IntentIntegrator.PRODUCT_CODE_TYPES,
                                        getString(R.string.scan_product));
                                break;
                            case 1:
                                launchScanner(IntentIntegrator.QR_CODE_TYPES,
                                        getString(R.string.scan_qr));
                                break;
                        }
                    }
                });
                dialog.create().show();
            }
        } else if (R.id.web_gps_status == vID) {
            if(isOnEcartPage) {
                askBeforeLeave(vID);
            }else {
                // With the GPS status setting on, the button toggles the satellite search flow.
                // Otherwise it starts the content trigger at once if GPS is on, or asks to enable
                // GPS; that request code makes onActivityResult try again.
                if (mMobileSettings.isGpsStatus()) {
                    gpsActivityHandler();
                } else {
                    if (isGpsOn()) {
                        switchOnContentTrigger();
                    } else {
                        showGpsSwitchDialog(GPS_CODE_CONTENT_TRIGGER);
                    }
                }
            }
        } else if (R.id.web_bluetooth == vID) {
            if(isOnEcartPage){
                askBeforeLeave(vID);
            }else {
                // Discovery is only requested here; the icon change and any device matching happen
                // in BluetoothDeviceListener.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (!adapter.isEnabled()) {
                        Toast.makeText(this, getString(R.string.bluetooth_off_message), Toast.LENGTH_LONG).show();
                    } else {
                        adapter.startDiscovery();
                    }
                }
            }
        } else if (R.id.web_calc == vID) {
            showCalcOptionsDialog();
        } else if (R.id.web_courses == vID) {
            Intent intent = new Intent(this, CoursesListActivity.class);
            intent.putExtra("user", mUsername);
            intent.putExtra("pass", mPassword);
            intent.putExtra("compId", mCompId);
            startActivity(intent);
        } else if (R.id.web_ecart == vID) {
            // The flag is set before the cart page loads. Only the Yes path of askBeforeLeave
            // clears it again.
            isOnEcartPage = true;
            mWebView.loadUrl("http://ecom.example");
        }
    }

    /**
     * True after the e-cart button loads the cart page; makes leaving actions ask for confirmation
     * first.
     */
    private boolean isOnEcartPage = false;

    /**
     * Posted to the UI thread so it can be called from anywhere. No leaves everything unchanged.
     * Yes replays the action for the given button id and then clears isOnEcartPage. In the
     * Bluetooth case with the adapter off, the early return skips that reset, so the page still
     * counts as the cart. Exceptions are printed and ignored.
     */
    private void askBeforeLeave(final int id) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(WebDisplay.this);
                alert.setTitle("");
                alert.setNegativeButton("No", null);
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if (R.id.web_bluetooth == id) {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter != null) {
                                    if (!adapter.isEnabled()) {
                                        Toast.makeText(WebDisplay.this, getString(R.string.bluetooth_off_message), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        adapter.startDiscovery();
                                    }
                                }
                            } else if (R.id.web_gps_status == id) {

                                if (mMobileSettings.isGpsStatus()) {
                                    gpsActivityHandler();
                                } else {
                                    if (isGpsOn()) {
                                        switchOnContentTrigger();
                                    } else {
                                        showGpsSwitchDialog(GPS_CODE_CONTENT_TRIGGER);
                                    }
                                }
                            } else if (R.id.web_scanProduct == id) {
                                AlertDialog.Builder dialog1 = new AlertDialog.Builder(WebDisplay.this);
                                dialog1.setTitle("Select Code type");
                                dialog1.setSingleChoiceItems(new String[]{"Bar Code", "QR Code"}, -1, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        switch (which) {
                                            case 0:
                                                launchScanner(IntentIntegrator.PRODUCT_CODE_TYPES,
                                                        getString(R.string.scan_product));
                                                break;
                                            case 1:
                                                launchScanner(IntentIntegrator.QR_CODE_TYPES,
                                                        getString(R.string.scan_qr));
                                                break;
                                        }
                                    }
                                });
                                dialog1.create().show();
                            } else if (R.id.web_help == id) {
                                mWebView.loadUrl(String.format(Constants.HELP_URL, Uri.encode(mUsername), Uri.encode(mPassword)));
                            } else if (R.id.web_home == id) {
                                changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                mWebView.loadUrl(String.format(Constants.HOME_URL, Uri.encode(mUsername), Uri.encode(mPassword)));
                            }
                            isOnEcartPage = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                alert.setMessage("You will loose data if leave the page. Wish to continue?");
                alert.show();
            }
        });
    }

    /**
     * Opens the system location settings with startActivityForResult, so onActivityResult is
     * called with switchCode when the user returns. The settings result code is not used; GPS
     * state is checked again there instead.
     */
    private void showGpsSwitchDialog(final int switchCode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirm");
        alert.setMessage("GPS is not started. Do you want to turn GPS on?");
        alert.setNegativeButton("No Thanks", null);
        alert.setPositiveButton("Start GPS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), switchCode);
            }
        });
        alert.create().show();
    }

    /**
     * Toggle for the satellite search flow. With GPS on and triggering off, it opens the search
     * dialog. With triggering on, it resets the icon and removes location updates. Both branches
     * then flip mIsTriggeringOn, so triggering counts as on as soon as the search dialog opens.
     * With GPS off, it asks to enable GPS using GPS_CODE_SATELLITE, which calls this method again
     * afterwards.
     */
    private void gpsActivityHandler() {
        if (isGpsOn()) {
            if (!mIsTriggeringOn) {
                showGpsStatusDialog();
            } else {
                ((ImageView) findViewById(R.id.web_gps_status)).setImageResource(R.drawable.gps_status);
                clearProximityIntents();
            }
            mIsTriggeringOn = !mIsTriggeringOn;
        } else {
            showGpsSwitchDialog(GPS_CODE_SATELLITE);
        }
    }

    private boolean isGpsOn() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Starts the content trigger without the satellite search and shows that it is on. */
    private void switchOnContentTrigger() {
        // addCircleProximityAlert may return without registering anything (trigger setting off, no
        // courses, or no enabled provider). The icon and toast below are still shown.
        addCircleProximityAlert();
        ((ImageView) findViewById(R.id.web_gps_status)).setImageResource(R.drawable.gps_status_on);
        Toast.makeText(this, "Content trigger is switch on", Toast.LENGTH_SHORT).show();
    }

    /**
     * Scanned text that starts with "http" is loaded straight into the WebView. Any other code is
     * looked up on a worker thread at PRODUCT_URL while a cancelable progress dialog shows. A
     * successful lookup loads the product's course content URL; failures end in an error alert
     * through showMessage.
     */
    private void getBarcodeProductDetails(final String barcodeContent) {
        mProgress = new ProgressDialog(this);
        mProgress.setIndeterminate(false);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mProgress.dismiss();
            }
        });
        if (barcodeContent != null && (barcodeContent.startsWith("http")
                || barcodeContent.startsWith("https"))) {
            Log.v(TAG, "Product type is URL");
            indicator.startIndicator();
            mWebView.loadUrl(barcodeContent);
        } else {
            mProgress.setTitle("Product");
            mProgress.setMessage("Please wait while details are being retrieved");
            mProgress.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The scanned code is placed into PRODUCT_URL exactly as read, without URL
                    // encoding.
                    String url = String.format(Constants.PRODUCT_URL, barcodeContent);
                    Log.d(TAG, "URL for product details - " + url);
                    HttpConnectionHelper helper = new HttpConnectionHelper(url);
                    helper.setRequestMethod("GET");
                    try {
                        int code = helper.getResponseCode();
                        if (HttpURLConnection.HTTP_OK == code) {
                            String data = helper.getResponseData();
                            Log.v(TAG, "Response  - " + data);
                            // A cancel dismisses the progress dialog, so a successful reply that
                            // arrives afterwards is dropped here. Error replies are still shown.
                            if (mProgress.isShowing()) {
                                mProgress.dismiss();
                                final ProductResponse resp = ProductResponseParser
                                        .parseItems(data);
                                if (resp != null && resp.getCourseContentUrl() != null) {
                                    // The WebView must be used on the main thread, so the load is
                                    // posted through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            indicator.startIndicator();
                                            mWebView.loadUrl(resp.getCourseContentUrl());
                                        }
                                    });

                                } else {
                                    showMessage("Error",
                                            "Couldn't retrieve product details. Error(-1)");
                                }
                            }
                        } else {
                            showMessage("Error", "Couldn't retrieve product details. Error("
                                    + code + ")");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showMessage("Error", "Couldn't retrieve product details. Error("
                                + ex.getMessage() + ")");
                    }
                }
            }).start();
        }
    }

    /**
     * Posted to the UI thread and confirmed with a dialog. On Yes, the login activity is resolved
     * by class name from MainApplication.PACKAGE, receives the given key as a true boolean extra,
     * and is started with CLEAR_TOP before this activity finishes. Callers pass LOGOUT_KEY or
     * INVALID_CREDENTIAL_KEY.
     */
    private void goToLogin(final String key) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(WebDisplay.this);
                alert.setTitle("");
                alert.setNegativeButton("No", null);
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent loginIntent = new Intent(WebDisplay.this, Class.forName(MainApplication.PACKAGE + ".LoginScreen"));
                            loginIntent.putExtra(key, true);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(loginIntent);
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                alert.setMessage("Do you want to logout?");
                alert.show();
            }
        });
    }

    /**
     * Worker threads call this, so the alert is built inside runOnUiThread. Any progress dialog
     * still showing is dismissed first, so the alert does not sit behind it.
     */
    private void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(WebDisplay.this);
                alert.setTitle(title);
                alert.setPositiveButton("OK", null);
                alert.setMessage(message);
                alert.show();
            }
        });
    }

    /**
     * Closes the progress dialog, the satellite search dialog with its timer, and any earlier
     * calculator dialog, so only one of these windows is open at a time. Both option buttons share
     * one listener, and showCalcChooseOptionDialog tells them apart by view id.
     */
    private void showCalcOptionsDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        if (mOptionDialog != null && mOptionDialog.isShowing()) {
            mOptionDialog.dismiss();
        }
        mOptionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOptionDialog.setContentView(R.layout.calc_options_dialog);
        Button option1Button = (Button) mOptionDialog.findViewById(R.id.calc_option_1);
        Button option2Button = (Button) mOptionDialog.findViewById(R.id.calc_option_2);
        mOptionDialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOptionDialog.dismiss();
                // Setting the field to null marks that no calculator dialog is open any more,
                // which the isShowing checks in the other dialog methods rely on.
                mOptionDialog = null;

            }
        });
        OnClickListener optionButtonsListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                showCalcChooseOptionDialog(view);
            }
        };
        option1Button.setOnClickListener(optionButtonsListener);
        option2Button.setOnClickListener(optionButtonsListener);
        mOptionDialog.show();
    }

    /**
     * Called from CalcTask.onPostExecute on the main thread. Closes the same dialogs as
     * showCalcOptionsDialog, then shows the server's result text. Close and OK both dismiss it and
     * clear mOptionDialog.
     */
    private void showCalcResultDialog(String result) {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
        if (mOptionDialog != null && mOptionDialog.isShowing()) {
            mOptionDialog.dismiss();
        }
        mOptionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOptionDialog.setContentView(R.layout.calc_result);
        TextView resultText = (TextView) mOptionDialog.findViewById(R.id.result_text);
        resultText.setText(result);
        OnClickListener dialogDismissor = new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOptionDialog.dismiss();
                mOptionDialog = null;
            }
        };
        mOptionDialog.findViewById(R.id.close).setOnClickListener(dialogDismissor);
        mOptionDialog.findViewById(R.id.calc_dialog_ok).setOnClickListener(dialogDismissor);
        mOptionDialog.show();
    }

    /**
     * The chosen layout id is kept in mSelectedOption, because the submit listener reads it later
     * to decide which fields to collect and which endpoint to call.
     */
    private void showCalcChooseOptionDialog(View view) {
        mSelectedOption = 0;
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        if (mOptionDialog != null && mOptionDialog.isShowing()) {
            mOptionDialog.dismiss();
        }
        int id = view.getId();
        if (R.id.calc_option_1 == id) {
            mSelectedOption = R.layout.calc_option1_dialog;
        } else if (R.id.calc_option_2 == id) {
            mSelectedOption = R.layout.calc_option2_dialog;
        }
        mOptionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOptionDialog.setContentView(mSelectedOption);
        mOptionDialog.show();
        // Listeners are attached after setContentView, because findViewById on the dialog searches
        // the content that was just set.
        if (R.layout.calc_option1_dialog == mSelectedOption) {
            mOptionDialog.findViewById(R.id.option1_lmpDatePicker).setOnClickListener(
                    mDateItemClickListener);
        } else if (R.layout.calc_option2_dialog == mSelectedOption) {
            mOptionDialog.findViewById(R.id.option2_eddDatePicker).setOnClickListener(
                    mDateItemClickListener);
            mOptionDialog.findViewById(R.id.option2_datePicker).setOnClickListener(
                    mDateItemClickListener);
            // Calendar months count from 0, so 1 is added. The fifth day of month index 2 shows as
            // "5/3/" followed by the year, in the same D/M/YYYY form that SelectDateFragment
            // writes.
            Calendar cal = Calendar.getInstance();
            ((EditText) mOptionDialog.findViewById(R.id.option2_date)).setText(cal.get(Calendar.DATE)
                    + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR));
        }
        final ImageButton submitButton = (ImageButton) mOptionDialog.findViewById(R.id.submit_btn);
        final ImageButton cancelButton = (ImageButton) mOptionDialog.findViewById(R.id.cancel_btn);
        mOptionDialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOptionDialog.dismiss();
                mOptionDialog = null;
            }
        });
        // Submit joins fields with "|" as typed, with no escaping. For user u, password p, company
        // 7, date d and 28 cycles, option 1 sends "u|p|7|d|28" to CALC_EDD_BY_LMP_V2. Option 2
        // sends user, password, company, due date and date to CALC_GESTATION_BY_EDD_V2. Cancel
        // returns to the option chooser.
        OnClickListener buttonListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == submitButton) {
                    String checkUrl = null, parameters = null;
                    if (mSelectedOption == R.layout.calc_option1_dialog) {
                        String cycles = ((EditText) mOptionDialog
                                .findViewById(R.id.option1_cycles_edit_text)).getText().toString();
                        String date = ((EditText) mOptionDialog
                                .findViewById(R.id.option1_lmpDateBox)).getText().toString();
                        checkUrl = Constants.CALC_EDD_BY_LMP_V2;
                        parameters = mUsername + "|" + mPassword + "|" + mCompId + "|" + date + "|"
                                + cycles;
                    } else if (mSelectedOption == R.layout.calc_option2_dialog) {
                        String date1 = ((EditText) mOptionDialog.findViewById(R.id.option2_eddDate))
                                .getText().toString();
                        String date2 = ((EditText) mOptionDialog.findViewById(R.id.option2_date))
                                .getText().toString();
                        checkUrl = Constants.CALC_GESTATION_BY_EDD_V2;
                        parameters = mUsername + "|" + mPassword + "|" + mCompId + "|" + date1 + "|"
                                + date2;
                    }
                    CalcTask calcTask = new CalcTask();
                    // The request runs in CalcTask off the main thread. A result dialog appears
                    // only when the server answers 200 with a parsable response.
                    calcTask.execute(checkUrl, parameters);
                } else if (view == cancelButton) {
                    mOptionDialog.dismiss();
                    mOptionDialog = null;
                    showCalcOptionsDialog();
                }
            }
        };
        submitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
    }

    /**
     * Closes the other dialogs, then registers the GPS status listener and location updates from
     * both providers. The 1 ms and 1 m minimums ask for fixes as often as possible. It then shows
     * a non-cancelable dialog with elapsed seconds, a live satellite count and an animation.
     */
    private void showGpsStatusDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        mLocationManager.addGpsStatusListener(mGpsHandler);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
        mCurrentTime = 0;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Searching GPS Satellites");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.gps_loader, null);
        mSearchingTimeText = (TextView) customView.findViewById(R.id.dialog_searchingTime);
        mNumOfSatellites = (TextView) customView.findViewById(R.id.dialog_satellitesCount);
        alert.setView(customView);
        alert.setCancelable(false);
        mCustomDialog = alert.create();
        mCustomDialog.show();
        // Adding for Animation
        final ImageView img = (ImageView) customView.findViewById(R.id.dialog_satellite);
        img.setImageResource(R.drawable.satellite_animation);
        final AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.start();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                mCurrentTime++;
                mHandler.sendEmptyMessage(UPDATE_TIME_MSG);
            }
        };
        mTimer = new Timer();
        // The first tick comes after 1000 ms and then one every 1000 ms, so mCurrentTime counts
        // whole seconds. The tick runs on the timer thread and only sends a message; the text
        // changes in handleMessage.
        mTimer.scheduleAtFixedRate(task, 1000, 1000);
        // Kept in a field so handleMessage can relabel it "Go" once five or more satellites are
        // used in a fix.
        mSkipButton = (Button) customView.findViewById(R.id.dialog_skip);
        mSkipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip and Go end the search the same way: listener and updates removed, animation
                // and timer stopped. addCircleProximityAlert then registers location updates again
                // for hotspot matching.
                mLocationManager.removeGpsStatusListener(mGpsHandler);
                mLocationManager.removeUpdates(WebDisplay.this);
                frameAnimation.stop();
                mTimer.cancel();
                mCustomDialog.dismiss();
                ((ImageView) findViewById(R.id.web_gps_status))
                        .setImageResource(R.drawable.gps_status_on);
                addCircleProximityAlert();
            }
        });
        Button noThanksButton = (Button) customView.findViewById(R.id.dialog_noThanks);
        noThanksButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // No Thanks stops the search the same way but turns triggering off and restores
                // the idle icon, which reverses the flip made in gpsActivityHandler.
                mLocationManager.removeGpsStatusListener(mGpsHandler);
                mLocationManager.removeUpdates(WebDisplay.this);
                frameAnimation.stop();
                mTimer.cancel();
                mCustomDialog.dismiss();
                mIsTriggeringOn = false;
                ((ImageView) findViewById(R.id.web_gps_status)).setImageResource(R.drawable.gps_status);
            }
        });
    }

    private void startGpsStatusListener() {
        // Does nothing unless the trigger setting is on. With GPS on it opens the satellite search
        // dialog; otherwise it only shows a toast.
        if (mMobileSettings.isTriggerStatus()) {
            if (isGpsOn()) {
                showGpsStatusDialog();
            } else {
                Toast.makeText(WebDisplay.this, "GPS is turned off. Please log out & enable GPS.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first. At the first page, the activity finishes
        // and MainApplication.killSelf is called.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
            MainApplication.killSelf();
        }
    }

    /**
     * Written by the worker thread in getMimeType and read after join returns.
     */
    private String result;

    /**
     * Blocks the caller until a worker thread has probed the URL, since network calls cannot run
     * on the main thread. Redirects 301, 302 and 303 are followed by reading the Location header
     * and connecting again. A 200 returns its Content-Type. Any other code, an exception, or a
     * timeout (30000 ms each for connect and read) returns null.
     */
    private String getMimeType(final String url) {
        result = null;
        Thread request = new Thread(new Runnable() {

            @Override
            public void run() {
                int code;
                HttpURLConnection conn = null;
                String conURL = url;
                try {
                    while (true) {
                        URL net = new URL(conURL);
                        conn = (HttpURLConnection) net.openConnection();
                        conn.setReadTimeout(30000);
                        conn.setConnectTimeout(30000);
                        conn.connect();
                        code = conn.getResponseCode();
                        switch (code) {
                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                            case HttpURLConnection.HTTP_SEE_OTHER:
                                conURL = conn.getHeaderField("Location");
                                break;
                            case HttpURLConnection.HTTP_OK:
                                result = conn.getHeaderField("Content-Type");
                                return;
                            default:
                                return;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "--ERROR--" + ex.getMessage(), ex);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });
        request.start();
        try {
            // An interrupted join is ignored, and whatever result holds at that moment is
            // returned.
            request.join();
        } catch (InterruptedException e) {
        }

        return result;
    }

    /**
     * params[0] is the endpoint URL and params[1] the pipe-joined key. The key is HTML-encoded
     * before it goes inside the XML element, so "a&b" is sent as "a&amp;b". A null key is
     * formatted by %s as the text "null".
     */
    private class CalcTask extends AsyncTask<String, Void, GenericResponse> {

        @Override
        protected GenericResponse doInBackground(String... params) {
            HttpConnectionHelper helper = new HttpConnectionHelper(params[0]);
            String requestData = String.format(
                    "<ReqData xmlns=\"http://www.vendor.example/phone\"><key>%s</key></ReqData>",
                    params[1] == null ? null : TextUtils.htmlEncode(params[1]));
            helper.setRequestMethod("POST");
            helper.setPostData(requestData);
            helper.setContentType("application/xml; charset=utf-8");
            try {
                final int code = helper.getResponseCode();
                Log.v(TAG, "Layout Response Code = " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    GenericResponse response = GenericResponseParser.parseResponse(helper
                            .getResponseData());
                    Log.v(TAG, "Layout response - " + response.getRes() + "  Error code - "
                            + response.getErrorCode());
                    return response;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Non-200 codes and IOExceptions both end here. onPostExecute then shows nothing, so a
            // failed calculation gives no visible message.
            return null;
        }

        @Override
        protected void onPostExecute(GenericResponse result) {
            super.onPostExecute(result);
            if (result != null) {
                String response = result.getRes();
                showCalcResultDialog(response);
            }
        }

    }

    /**
     * Maps each date-picker button in the current calculator form to the text box it fills. The
     * lookups go through mOptionDialog, so they need that dialog to still be the form that is
     * showing.
     */
    private OnClickListener mDateItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (R.id.option1_lmpDatePicker == id) {
                selectDate(mOptionDialog.findViewById(R.id.option1_lmpDateBox));
            } else if (R.id.option2_eddDatePicker == id) {
                selectDate(mOptionDialog.findViewById(R.id.option2_eddDate));
            } else if (R.id.option2_datePicker == id) {
                selectDate(mOptionDialog.findViewById(R.id.option2_date));
            }
        }
    };

    /**
     * Static nested class, so the fragment manager can create it without an outer activity
     * reference. The text box to fill is handed in through setTextView before show.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private TextView mTextView;

        public void setTextView(TextView tv) {
            mTextView = tv;
        }

        private void populateSetDate(int year, int month, int day) {
            mTextView.setText(day + "/" + month + "/" + year);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens at today's date. Calendar.MONTH is passed unchanged because
            // DatePickerDialog also counts months from 0.
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, yy, mm, dd);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int yy, int mm, int dd) {
            // The picker's month is 0-based; adding 1 writes a date picked in month index 11 as
            // day/12/year.
            populateSetDate(yy, mm + 1, dd);
        }
    }

    /**
     * The view must be a TextView or a subclass such as EditText, because it is cast before the
     * fragment keeps it.
     */
    public void selectDate(View view) {
        SelectDateFragment newFragment = new SelectDateFragment();
        newFragment.setTextView((TextView) view);
        // Show the date picker dialog fragment
        newFragment.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Product formats get an 800 by 200 scan area, fitting wide one-dimensional barcodes; QR scans
     * get 200 by 200. Formats are joined with commas into SCAN_FORMATS, for example a set holding
     * only QR_CODE gives "QR_CODE". The bundled CaptureActivity is started with the SCAN action,
     * and its result returns under REQUEST_CODE.
     */
    public void launchScanner(Collection<String> desiredBarcodeFormats, String promptMessage) {
        Map<String, Object> moreExtras = new HashMap<String, Object>();
        if (desiredBarcodeFormats.containsAll(IntentIntegrator.PRODUCT_CODE_TYPES))
            moreExtras.put("SCAN_WIDTH", 800);
        else
            moreExtras.put("SCAN_WIDTH", 200);
        moreExtras.put("SCAN_HEIGHT", 200);
        moreExtras.put("RESULT_DISPLAY_DURATION_MS", 3000L);
        moreExtras.put("PROMPT_MESSAGE", promptMessage);
        Intent intentScan = new Intent(this, CaptureActivity.class);
        intentScan.setAction("com.google.zxing.client.android.SCAN");
        if (desiredBarcodeFormats != null) {
            StringBuilder joinedByComma = new StringBuilder();
            for (String format : desiredBarcodeFormats) {
                if (joinedByComma.length() > 0) {
                    joinedByComma.append(',');
                }
                joinedByComma.append(format);
            }
            intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
        }
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        attachMoreExtras(intentScan, moreExtras);
        startActivityForResult(intentScan, REQUEST_CODE);
    }

    /**
     * Chooses the putExtra overload from each value's runtime type, so the receiver can read
     * integers, longs and so on with matching getters. Any other type, such as the prompt string,
     * is stored through toString.
     */
    private void attachMoreExtras(Intent intent, Map<String, Object> moreExtras) {
        for (Map.Entry<String, Object> entry : moreExtras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
            } else if (value instanceof Bundle) {
                intent.putExtra(key, ((Bundle) value));
            } else {
                intent.putExtra(key, value.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan parses to null contents and does nothing. A read code plays the sound
        // and then fetches product details. The two GPS codes check GPS state again after the
        // settings screen; the content trigger starts only if GPS is now on.
        if (REQUEST_CODE == requestCode) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    intent);
            if (result != null) {
                String contents = result.getContents();
                if (contents != null) {
                    playSound();
                    getBarcodeProductDetails(result.getContents());
                }
            }
        } else if (GPS_CODE_SATELLITE == requestCode) {
            gpsActivityHandler();
        } else if (GPS_CODE_CONTENT_TRIGGER == requestCode) {
            if (isGpsOn()) {
                switchOnContentTrigger();
            }
        }
    }

    /**
     * Opens the URL in PlainWebActivity with the credentials, a window title and MODE set to
     * REQUEST_PLAIN_WEB, under the same request code.
     */
    private void openInNewWebWindow(String url, String title) {
        Intent intent = new Intent(this, PlainWebActivity.class);
        intent.putExtra("URL_DATA", url);
        intent.putExtra("USERNAME", mUsername);
        intent.putExtra("PASSWORD", mPassword);
        intent.putExtra("TITLE", title);
        intent.putExtra(MODE, REQUEST_PLAIN_WEB);
        startActivityForResult(intent, REQUEST_PLAIN_WEB);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Hooks the first two video elements on each finished page. When one starts playing,
            // its currentSrc goes to FORM_VIDEO_GETTER.load and it is paused, so playback moves to
            // an external player. Any further video elements play inside the page.
            view.loadUrl(
                    "javascript:" +
                            "var video = document.getElementsByTagName(\"video\")[0];" +
                            "var video1 = document.getElementsByTagName(\"video\")[1];" +
                            "if (video == undefined);" +
                            "else video.addEventListener('play', playHandle,false);" +
                            "if (video1 == undefined);" +
                            "else video1.addEventListener('play', playHandle1,false); " +
                            "function playHandle() {" +
                            "javascript:" +
                            "window.FORM_VIDEO_GETTER.load(video.currentSrc);" +
                            "video.pause();" +
                            "}" +
                            "" +
                            "function playHandle1() {" +
                            "javascript:" +
                            "window.FORM_VIDEO_GETTER.load(video1.currentSrc);" +
                            "video1.pause();" +
                            "}"
            );
            Log.v(TAG, "Page Finished. " + url);
            // The CourseID is extracted both when a page starts and when it finishes, so a course
            // page can start GetCourseLayout twice.
            extractRequiredParametersFromUrl(url);
            indicator.stopIndicator();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "START - " + url);
            indicator.startIndicator();
            extractRequiredParametersFromUrl(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.i(TAG, "Override Url Loading. = " + url);
            if (url.endsWith("/Option.aspx")) {
                // Option.aspx links are rebuilt with the encoded credentials and company id, then
                // loaded directly in the WebView.
                url = Constants.BASE_URL + "/Option.aspx?id=" + Uri.encode(mUsername) + "&Password=" + Uri.encode(mPassword) + "&CompanyID=" + mCompId;
                webView.loadUrl(url);
                return true;
            } else if (url.endsWith("/logout.html")) {
                goToLogin(Constants.LOGOUT_KEY);
                return false;
            } else if (url.endsWith("login.html?login_error=true")) {
                goToLogin(Constants.INVALID_CREDENTIAL_KEY);
                return false;
            } else if (url.toLowerCase().endsWith(".mp4") ||
                    url.toLowerCase().endsWith(".3gp") ||
                    url.toLowerCase().endsWith(".flv") ||
                    url.toLowerCase().endsWith(".3gpp")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(intent);
                return true;
            } else if (url.toLowerCase().contains("popupwindow")) {
                openInNewWebWindow(url, getString(R.string.app_name));
                return true;
            } else if (url.contains("ShowMobileQuiz.aspx")) {
                Log.v(TAG, "Quiz Url found - " + url);
                try {
                    // The link is decoded first, so encoded placeholders such as %5Bu%5D become
                    // [u] and can be replaced. For example "...?u=%5Bu%5D" with user "ann" and
                    // stored crsid 12 ends as "...?u=ann&crsid=12". The company placeholder uses
                    // Constants.COMPANY_ID, not mCompId.
                    url = URLDecoder.decode(url, "UTF-8");
                    url = url.replace("[u]", Uri.encode(mUsername));
                    url = url.replace("[p]", Uri.encode(mPassword));
                    url = url.replace("[c]", Constants.COMPANY_ID);
                    url = formatQuizUrlWithParameters(url);
                    Log.v(TAG, "New Quiz URL created");
                    openInNewWebWindow(url, getString(R.string.quiz));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // true is also returned when decoding fails, so the link is neither opened in a
                // window nor loaded by the WebView.
                return true;
            } else if (url.contains("203.0.113.10") || url.contains("203.0.113.11")) {
                openInNewWebWindow(url, mTitle + " Viewer");
                return true;
            } else if (url.contains("/stream/")) {
                openInNewWebWindow(url, mTitle + " Viewer");
                return true;
            } else if (url.toLowerCase().contains(Constants.MOBILE_URL + "/api/helix/resource/get")) {
                // The resource URL is replaced by what WebLauncher returns. There is no return
                // here, so the new value continues through the MIME check below and then to the
                // default handling.
                WebLauncher launcher = new WebLauncher();
                String newUrl = launcher.startWorking(url, mUsername, mPassword);
                Log.v(TAG, "New URL - " + newUrl);
                url = newUrl;
            } else if (url.toLowerCase().contains("videosvr.example")) {
                Log.v(TAG, "Loading video window - " + url);
                openInNewWebWindow(url, "Video");
                return true;
            } else if (url.endsWith(".mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                mWebView.getContext().startActivity(intent);
                return true;
            }
            if (!url.toLowerCase().startsWith(HOST) && !mLaunchDone) {
                Log.v(TAG, "URL load non base = " + url);
                String mimeType = getMimeType(url);
                if (mimeType != null) {
                    Log.v(TAG, "Mime type = " + mimeType);
                    mLaunchDone = true;
                    mimeType = mimeType.toLowerCase();
                    if (mimeType.startsWith("video") || mimeType.startsWith("audio")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), "video/*");
                        startActivity(i);
                        return false;
                    }
                }
            }
            mLaunchDone = false;
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            System.out.println("error code = " + errorCode);
            // Only bad URL, timeout, I/O and host lookup errors replace the page with the offline
            // message and show an alert. Every error stops the indicator.
            switch (errorCode) {
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_HOST_LOOKUP:
                    mWebView.loadData("<html><body>"
                                    + getString(R.string.internet_not_connected) + "</body></html>",
                            "text/html", "UTF-8");
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebDisplay.this);
                    builder.setTitle("Error");
                    builder.setMessage(getString(R.string.internet_not_connected));
                    builder.setPositiveButton("OK", null);
                    AlertDialog d = builder.create();
                    d.show();
                    break;
            }
            indicator.stopIndicator();
        }

        /**
         * Appends "&key=value" for each stored parameter in HashMap iteration order, without
         * encoding, which assumes the URL already has a query. An empty map returns the URL
         * unchanged.
         */
        private String formatQuizUrlWithParameters(String url) {
            if (!mParameters.isEmpty()) {
                Iterator<String> iter = mParameters.keySet().iterator();
                StringBuilder builder = new StringBuilder(url);
                while (iter.hasNext()) {
                    String key = iter.next();
                    builder.append('&');
                    builder.append(key);
                    builder.append('=');
                    builder.append(mParameters.get(key));
                }
                return builder.toString();
            }
            return url;
        }

        private void extractRequiredParametersFromUrl(String url) {
            if (url == null || url.length() == 0)
                return;
            try {
                // The value runs from after "CourseID=" to the next &, or else the next #, or else
                // the end. So "x?CourseID=42&y=1", "x?CourseID=42#top" and "x?CourseID=42" all
                // give "42". The match is case-sensitive, and a trailing "CourseID=" yields an
                // empty value that is still sent.
                int index = url.indexOf("CourseID=");
                if (-1 < index) {
                    int indx = url.indexOf('&', index + "CourseID=".length());
                    String val;
                    if (index < indx) {
                        val = url.substring(index + "CourseID=".length(), indx);
                    } else {
                        indx = url.indexOf('#', index + "CourseID=".length());
                        if (index < indx) {
                            val = url.substring(index + "CourseID=".length(), indx);
                        } else {
                            val = url.substring(index + "CourseID=".length(), url.length());
                        }
                    }
                    if (val != null) {
                        // Storing crsid here is what later quiz links pick up through
                        // formatQuizUrlWithParameters. The layout request then sets the
                        // orientation for this course.
                        mParameters.put("crsid", val);
                        new GetCourseLayout().execute(val);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class VideoURLRetriever {
        /**
         * WebView exposes only methods with this annotation to page scripts. The call comes from
         * the script injected in onPageFinished and passes the video's currentSrc.
         */
        @android.webkit.JavascriptInterface
        public void load(String path) {
            Log.i(TAG, "We found the path. Yes - " + path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(path), "video/*");
            startActivity(intent);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                      Message resultMsg) {
            // Returns true but never sends resultMsg with a new WebView, so requests from a page
            // to open a window produce no window.
            return true;
        }
    }

    // Ray-casting test: counts how many polygon edges a ray from the point crosses
    public boolean pointInPolygon(Point p, List<Point> points) {
        // Longitude is used as x and latitude as y. j trails i, so each (j, i) pair is an edge,
        // including the closing edge from the last point to the first. An empty list skips the
        // loop and returns false.
        int polySides = points.size();
        int j = polySides - 1;
        boolean oddNodes = false;
        Log.v(TAG, "points size:: " + points.size());
        for (int i = 0; i < polySides; i++) {
            // An edge counts when it straddles p's longitude (half-open on purpose, so a shared
            // vertex is not counted twice) and its latitude at that longitude is below p. The
            // straddle test comes first, so the division never sees equal longitudes. For square
            // A(0,0) B(0,10) C(10,10) D(10,0) as (lat,lon) and p(5,5): edge A-B crosses at
            // latitude 0, below 5, and flips once; C-D crosses at 10 and does not. One flip means
            // inside.
            if (((points.get(i).mLon < p.mLon && points.get(j).mLon >= p.mLon) || (points.get(j).mLon < p.mLon && points
                    .get(i).mLon >= p.mLon))
                    && (points.get(i).mLat + (p.mLon - points.get(i).mLon)
                    / (points.get(j).mLon - points.get(i).mLon)
                    * (points.get(j).mLat - points.get(i).mLat) < p.mLat)) {
                oddNodes = !oddNodes;
            }
            j = i;
        }
        return oddNodes;
    }

    /**
     * No proximity alerts are registered here. It requests location updates from both providers
     * and sets mIsTriggeringOn; the hotspot test itself runs in onLocationChanged. It returns
     * early without the trigger setting, a location manager, or loaded courses, and does nothing
     * when both providers are disabled.
     */
    private void addCircleProximityAlert() {
        if (!mMobileSettings.isTriggerStatus()) {
            return;
        }
        if (mLocationManager == null) {
            return;
        }
        if (mCourses == null) {
            return;
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
            mIsTriggeringOn = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mMobileSettings.isTriggerStatus()) {
            return;
        }
        if (!mIsTriggeringOn) {
            return;
        }
        Point p = new Point();
        p.mLat = location.getLatitude();
        p.mLon = location.getLongitude();
        Log.v(TAG, "current latitude " + p.mLat + " & longitude " + p.mLon);
        if (mCourses != null && mCourses.mCourse != null) {
            int size = mCourses.mCourse.size();
            for (int i = 0; i < size; i++) {
                Course course = mCourses.mCourse.get(i);
                if (course.mType.equalsIgnoreCase("polygon") && (!course.mIsTriggered)) {
                    List<Point> points = course.mPoints;
                    Log.v(TAG, "points size:: " + points.size());
                    if (pointInPolygon(p, points)) {
                        startActivity(getProximityAlertIntent(course, i, course.mType));
                        course.mIsTriggered = true;
                        break;
                    } else {
                        Log.v(TAG, "point " + p.mLat + " / " + p.mLon + " is not within bounds of ");
                    }
                } else if (course.mType.equalsIgnoreCase("circle") && (!course.mIsTriggered)) {
                    // A circle's first point is its centre. distanceTo returns metres, and that
                    // value is compared directly with mRadius.
                    Location cLocation = new Location(LocationManager.GPS_PROVIDER);
                    cLocation.setLatitude(course.mPoints.get(0).mLat);
                    cLocation.setLongitude(course.mPoints.get(0).mLon);
                    if (location.distanceTo(cLocation) < (course.mRadius)) {
                        startActivity(getProximityAlertIntent(course, i, course.mType));
                        course.mIsTriggered = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!mMobileSettings.isTriggerStatus()) {
            return;
        }
        // The GPS warning is shown once per activity instance, through mIsToastDisplayed. The
        // network warning appears every time that provider is disabled.
        if (provider.equals(LocationManager.GPS_PROVIDER) && (!mIsToastDisplayed)) {
            Toast.makeText(WebDisplay.this, "GPS is turned off. Please log out & enable GPS.",
                    Toast.LENGTH_LONG).show();
            mIsToastDisplayed = true;
        }
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(
                    WebDisplay.this,
                    "Triggering is not working.Please enable Settings-> Locations & access -> Wifi & mobile network location option for enabling triggering",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Updates are requested again with zero minimums whenever a provider comes back, even with
        // triggering off. onLocationChanged still ignores those fixes unless mIsTriggeringOn is
        // true.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onDestroy() {
        // Stops location updates, the periodic Bluetooth discovery timer and any running discovery
        // before the activity is destroyed.
        clearProximityIntents();
        if (mBluetoothTimer != null) {
            mBluetoothTimer.cancel();
        }
        if(BluetoothAdapter.getDefaultAdapter() != null){
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        super.onDestroy();
    }

    private void clearProximityIntents() {
        // Removes this listener's location updates from every provider at once. Hotspot matching
        // stops until something requests updates again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onStop() {
        if (mLocationManager != null) {
            // The satellite dialog and its timer are closed and location updates removed whenever
            // the activity stops. mIsTriggeringOn and the status icon keep their values, and
            // onStart does not request updates again.
            if (mCustomDialog != null && mCustomDialog.isShowing()) {
                mCustomDialog.dismiss();
                mTimer.cancel();
            }
            mLocationManager.removeUpdates(this);
        }
        super.onStop();
    }

    private Intent getProximityAlertIntent(Course course, int i, String type) {
        // Targets this same activity. onNewIntent reads COURSE_ID and URL_TO_TRIGGER; the id is
        // turned into a string through concatenation.
        Intent intent = new Intent(this, WebDisplay.class);
        intent.putExtra("COURSE_ID", ("" + course.mId));
        intent.putExtra("type", type);
        intent.putExtra("URL_TO_TRIGGER", course.mUrlToTrigger);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Live chat is shown here only in the production environment with the chat setting and a
        // chat URL. That is a stricter rule than the one showRequiredButtons applies at creation.
        if (Constants.ENVIRONMENT_TYPE == Constants.ENVIRONMENT_TYPE_PRODUCTION && mMobileSettings.isLiveChat() && mMobileSettings.getLiveChatUrl() != null) {
            findViewById(R.id.web_chat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.web_chat).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.web_title)).setText(mTitle);
        if (mWebView != null) {
            String courseId = intent.getStringExtra("COURSE_ID");
            if (courseId != null) {
                // Keeps the triggered course as crsid, so quiz links opened later carry it.
                mParameters.put("crsid", courseId);
            }
            String urlToTrigger = intent.getStringExtra("URL_TO_TRIGGER");
            if (urlToTrigger != null) {
                Log.v(TAG, "url to trigger : " + urlToTrigger);
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 300 ms vibration and the sound signal the trigger before its page loads in the
                // existing WebView.
                v.vibrate(300);
                playSound();
                indicator.startIndicator();
                mWebView.loadUrl(urlToTrigger);
            }
        } else {
            finish();
        }
    }

    private void playSound() {
        try {
            // Each player releases itself when playback completes. If start throws
            // IllegalStateException, a second player is created and started once.
            MediaPlayer clickSound = MediaPlayer.create(this, R.raw.nice);
            clickSound.setOnCompletionListener(MediaPlayer::release);
            clickSound.start();
        } catch (IllegalStateException ise) {
            MediaPlayer clickSound = MediaPlayer.create(this, R.raw.nice);
            clickSound.setOnCompletionListener(MediaPlayer::release);
            clickSound.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_TIME_MSG:
                mSearchingTimeText.setText(Long.toString(mCurrentTime));
                break;
            case UPDATE_NO_OF_SATELLITES_MSG:
                mNumOfSatellites.setText(Integer.toString(mNoOfSatellites));
                break;
            case UPDATE_IMAGE_MSG:
                mSkipButton.setText("Go");
                break;
            default:
                break;
        }
        return true;
    }

    private class GPSStatusHandler implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {
            // Each event gets a fresh status snapshot. On satellite status events, only satellites
            // used in the fix are counted. With six reported and four used, the dialog shows 4 and
            // the button keeps its label.
            GpsStatus status = mLocationManager.getGpsStatus(null);
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Iterable<GpsSatellite> satellites = status.getSatellites();
                    mNoOfSatellites = 0;
                    Iterator<GpsSatellite> satelliteIterator = satellites.iterator();
                    while (satelliteIterator.hasNext()) {
                        GpsSatellite satellite = satelliteIterator.next();
                        if (satellite.usedInFix()) {
                            mNoOfSatellites++;
                        }
                    }
                    // A count of zero is not sent, so the dialog keeps showing the last non-zero
                    // count. Five or more also relabels the Skip button to "Go".
                    if (mNoOfSatellites > 0) {
                        mHandler.sendEmptyMessage(UPDATE_NO_OF_SATELLITES_MSG);
                        if (mNoOfSatellites >= 5) {
                            mHandler.sendEmptyMessage(UPDATE_IMAGE_MSG);
                        }
                    }
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
            }
        }

    }

    private class GetCourseLayout extends AsyncTask<String, Void, GenericResponse> {

        @Override
        protected GenericResponse doInBackground(String... params) {
            // Posts the course id, HTML-encoded inside the same XML envelope as CalcTask, to
            // LAYOUT_URL. The parsed response is returned only for HTTP 200; anything else or an
            // IOException gives null.
            HttpConnectionHelper helper = new HttpConnectionHelper(Constants.LAYOUT_URL);
            String requestData = String.format(
                    "<ReqData xmlns=\"http://www.vendor.example/phone\"><key>%s</key></ReqData>",
                    params[0] == null ? null : TextUtils.htmlEncode(params[0]));
            helper.setRequestMethod("POST");
            helper.setPostData(requestData);
            helper.setContentType("application/xml; charset=utf-8");
            try {
                final int code = helper.getResponseCode();
                Log.v(TAG, "Layout Response Code = " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    GenericResponse response = GenericResponseParser.parseResponse(helper
                            .getResponseData());
                    Log.v(TAG, "Layout response - " + response.getRes() + "  Error code - "
                            + response.getErrorCode());
                    return response;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(GenericResponse result) {
            super.onPostExecute(result);
            if (result != null) {
                // "L" turns portrait into landscape and "P" turns landscape into portrait;
                // repeating the current orientation is skipped. "B" sets USER so the screen can
                // rotate freely. After that, neither "L" nor "P" matches currentOrientation until
                // the home button resets it to portrait. Other replies and null keep the current
                // orientation.
                if ("L".equalsIgnoreCase(result.getRes())
                        && currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if ("P".equalsIgnoreCase(result.getRes())
                        && currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("B".equalsIgnoreCase(result.getRes())) {
                    changeOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }
        }
    }

    /**
     * Posted to the UI thread. currentOrientation is updated in the same statement that makes the
     * request, so the field always matches the last request actually made.
     */
    private void changeOrientation(final int orientation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(currentOrientation = orientation);
            }
        });
    }

    /**
     * Shows discovery state on the Bluetooth icon and fires Bluetooth hotspots whose course name
     * matches a found device's name.
     */
    class BluetoothDeviceListener extends BroadcastReceiver {
        private final void deactivateBluetoothIcon() {
            ImageView bluetoothIcon = (ImageView) findViewById(R.id.web_bluetooth);
            if (bluetoothIcon != null) {
                bluetoothIcon.setImageResource(R.drawable.bluetooth);
            }
        }

        public void onReceive(Context context, Intent in) {
            // Only ACTION_FOUND intents carry a device; for the two discovery-state actions this
            // is null, and they are handled first.
            BluetoothDevice device = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String action = in.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                ImageView bluetoothIcon = (ImageView) findViewById(R.id.web_bluetooth);
                bluetoothIcon.setImageResource(R.drawable.bluetooth_active);
            } else if (action != null && action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                deactivateBluetoothIcon();
            } else if (device != null) {
                String url = null;
                if (mWebView != null) {
                    url = mWebView.getUrl();
                }
                Log.v(TAG, "found bluetooth device: " + device.getName() + "  Address:"
                        + device.getAddress());
                // Matching happens only while the WebView's URL contains "list.aspx" (in any
                // case), courses are loaded, and the device reports a name.
                if (mCourses != null && url != null && url.toLowerCase().contains("list.aspx")
                        && device.getName() != null) {
                    // Names are compared after lowercasing, trimming and removing every character
                    // other than letters, digits and underscore, so "Room-12 A" and "room12a"
                    // match.
                    String deviceName = device.getName().toLowerCase().trim().replaceAll("[\\W]", "");
                    // Only the first mNoOfHotspots courses are checked. This loop has no break, so
                    // several matching untriggered Bluetooth courses can each start a trigger
                    // intent from one device.
                    for (int i = 0; i < mCourses.mNoOfHotspots; i++) {
                        Course course = mCourses.mCourse.get(i);
                        if ("bluetooth".equalsIgnoreCase(course.mType) && !course.mIsTriggered) {
                            String courseName = course.mName.toLowerCase().trim().replaceAll("[\\W]", "");
                            if (courseName.equals(deviceName)) {
                                deactivateBluetoothIcon();
                                Intent intent = getProximityAlertIntent(course, i, course.mType);
                                startActivity(intent);
                                course.mIsTriggered = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
