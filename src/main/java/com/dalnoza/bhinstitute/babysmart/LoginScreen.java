/*
 * Runs the sign-in screen: it checks the typed username and password, then takes one of two paths
 * depending on the connectivity check made in onCreate. Offline, it compares the input with
 * credentials saved in SharedPreferences and opens the downloaded-courses list. Online, a worker
 * thread posts an XML request to the authentication URL and parses the reply. On "Success",
 * GetCoursesTask is started on the UI thread; it fetches and decodes the course list, saves the
 * credentials if the checkbox is ticked, and opens WebDisplay. proceed sets url, mUsername,
 * mPassword, mCompanyId and resets cancelled before the thread starts, and the task's
 * onPostExecute reads them later, so proceed must always run before GetCoursesTask.
 */
package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoza.bhinstitute.mobxz.DownloadedCoursesListActivity;
import com.dalnoza.bhinstitute.mobxz.MainApplication;
import com.dalnoza.bhinstitute.mobxz.WebDisplay;
import com.dalnoza.bhinstitute.mobxz.helper.Base64Coder;
import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.model.AuthenticationResponse;
import com.dalnoza.bhinstitute.mobxz.model.CourseDetailsResponse;
import com.dalnoza.bhinstitute.mobxz.model.Courses;
import com.dalnoza.bhinstitute.mobxz.parser.AuthenticationResponseParser;
import com.dalnoza.bhinstitute.mobxz.parser.CourseDetailsParser;
import com.dalnoza.bhinstitute.mobxz.util.Constants;

import java.net.HttpURLConnection;

public class LoginScreen extends Activity implements View.OnClickListener {
    private final String TAG = LoginScreen.class.getSimpleName();

    // .........................Constants...............................
    public static final String INVALID_CREDENTIAL_KEY = "INVALID_CREDENTIAL_KEY";
    public static final String LOGOUT_KEY = Constants.LOGOUT_KEY;

    //...............................Data Members............................
    private ProgressDialog mProgressDialog;
    /**
     * Written on the worker thread in proceed and read in onPostExecute and openWebDisplay; it
     * stays null until a check returns a parsed response.
     */
    private AuthenticationResponse mAuthResponse;
    /**
     * Built in proceed from the launch URL template; it is saved by saveCredentials and passed on
     * as URL_DATA, and stays null if proceed has not run yet.
     */
    private String url;
    private String mUsername, mPassword, mCompanyId;
    /**
     * Set only by the progress dialog's Cancel button and cleared in proceed; the network calls
     * still run to the end, and only onPostExecute looks at this flag.
     */
    private boolean cancelled = false;
    /**
     * Set to true only in showOfflineContent and never set back to false while this activity
     * lives.
     */
    private boolean mIsOffline = false;

    //...............................Activity Call Backs...............................

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean doProcess = true;
        boolean isLogout = getIntent().getBooleanExtra(LOGOUT_KEY, false);

        // if logout process
        boolean isInvalidCredential = getIntent().getBooleanExtra(INVALID_CREDENTIAL_KEY, false);
        // A logout or a bad-credential relaunch empties the four stored strings, but url and the
        // environment type are still written. Skipping loadAndProcess then leaves the fields
        // blank.
        if (isLogout || isInvalidCredential) {
            doProcess = false;
            saveCredentials("", "", "", "");
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        // Replaces the main thread's StrictMode policy with one that permits every operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ((TextView) findViewById(R.id.login_version)).setText(MainApplication.VERSION);
        if (doProcess) {
            loadAndProcess();
        }

        // The connectivity check is skipped on a bad-credential relaunch, so mIsOffline stays
        // false and the next login goes online.
        if (isInvalidCredential) {
            showMessage("Error", "Bad username or password!");
        } else { // check the network connectivity here
            showOfflineContent();
        }

        ((EditText) findViewById(R.id.login_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Go on the keyboard runs the same login as the button; for any other
                // action it returns false so the default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    processLoginAction();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------------------------------
    //...............................................INTERNAL...................................................
    //------------------------------------------------------------------------------------------------------------------
    private void showOfflineContent() {
        // The device counts as offline when there is no active network or the active one is not
        // connected.
        ConnectivityManager cmanager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cmanager.getActiveNetworkInfo();
        if (nInfo == null || nInfo.isConnected() == false) {
            mIsOffline = true;
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle("No Network");
            alertDialog.setMessage("You are not connected to internet hence we are redirecting you to offline content");
            // OK only closes the dialog; offline mode takes effect on the next login attempt
            // through mIsOffline.
            alertDialog.setButton("OK",new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Ends this app's whole process; onBackPressed uses it, so Back on this screen exits the app
     * instead of returning to an earlier activity.
     */
    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        killApp();
    }

    /**
     * Writes to the preferences file named after this class, the same file that loadAndProcess and
     * processLoginAction read. commit writes synchronously before returning.
     */
    private void saveCredentials(String user, String pass, String companyId,
                                 String title) {
        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences(LoginScreen.class.getName(),
                MODE_PRIVATE).edit();
        edit.putString("user", user);
        edit.putString("pass", pass);
        edit.putString("companyId", companyId);
        edit.putString("title", title);
        edit.putString("URL_DATA", url);
        edit.putInt("ENVIRONMENT_TYPE", Constants.ENVIRONMENT_TYPE);

        edit.commit();
    }

    private void loadAndProcess() {
        SharedPreferences shared = getSharedPreferences(LoginScreen.class.getName(), MODE_PRIVATE);
        String user = shared.getString("user", "");
        String pass = shared.getString("pass", "");

        // The fields are filled only when both stored values are non-blank after trimming, so a
        // cleared login leaves them empty.
        if (user.trim().length() > 0 && pass.trim().length() > 0) {
            ((EditText) findViewById(R.id.login_username)).setText(user);
            ((EditText) findViewById(R.id.login_password)).setText(pass);
        }
    }


    /**
     * Passes the credentials and the mobile settings from mAuthResponse to WebDisplay, then
     * finishes so Back cannot return here; any exception is shown as a dialog.
     */
    private void openWebDisplay(String user, String pass, String title, String compId) {
        try {
            Intent intent = new Intent(this, WebDisplay.class);
            intent.putExtra("URL_DATA", url);
            intent.putExtra("user", user);
            intent.putExtra("pass", pass);
            intent.putExtra("compId", compId);
            intent.putExtra("mobileSettings", mAuthResponse.getMobileSettings());
            intent.putExtra("title", title);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            showMessage("Error", e.getMessage());
        }
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; it closes any
     * progress dialog before showing the alert.
     */
    private void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {

            public void run() {
                dismissDialog();
                AlertDialog.Builder alert = new AlertDialog.Builder(LoginScreen.this);
                alert.setTitle(title);
                alert.setPositiveButton("OK", null);
                alert.setMessage(message);
                alert.show();
            }
        });
    }

    //----------------------------------------Click Listener------------------------------------------
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_Login:
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focusedView = getCurrentFocus();
                // The keyboard is hidden only when something has focus, using the clicked view's
                // window token.
                if (focusedView != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                processLoginAction();
                break;
            // This shall take us to the signup page for first time Registration
            case R.id.signup_link:
                Intent intent = new Intent(this, SignupScreen.class);
                startActivity(intent);
                break;
            case R.id.forgotpassword_link:
                Intent forgotPasswordIntent = new Intent(this, forgotpassword.class);
                startActivity(forgotPasswordIntent);
                break;
        }
    }

    private void processLoginAction() {
        String user = ((EditText) findViewById(R.id.login_username)).getText().toString();
        String pass = ((EditText) findViewById(R.id.login_password)).getText().toString();
        // The company id comes from a string resource, not from anything the user types.
        String companyId = getString(R.string.companyId);

        // Blank checks use trimmed text, but the untrimmed strings are what get compared and sent.
        if (user.trim().length() == 0) {
            showMessage("Error", "Please enter username!");
        } else if (pass.trim().length() == 0) {
            showMessage("Error", "Please enter password!");
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            SharedPreferences shared = getSharedPreferences(LoginScreen.class.getName(), MODE_PRIVATE);
            String storedUserName = shared.getString("user", "");
            String storedPassword = shared.getString("pass", "");
            String storedCompId = shared.getString("companyId", "");
            String storedTitle = shared.getString("title", "");
            // An offline login needs an exact match with a saved login; with nothing saved it
            // always fails. For example, saved "user1"/"pw1" and typed "user1 "/"pw1" is rejected
            // because of the trailing space.
            if (mIsOffline) {
                if (!TextUtils.isEmpty(storedUserName) && !TextUtils.isEmpty(storedPassword)
                        && storedUserName.equals(user) && storedPassword.equals(pass)) {
                    // Offline mode sets the environment with a null company id, while the online
                    // path passes the resource value.
                    Constants.setEnvironment(Constants.ENVIRONMENT_TYPE_PRODUCTION, null);
                    // proceed for offline mode :)
                    Intent intent = new Intent(this, DownloadedCoursesListActivity.class);
                    intent.putExtra("URL_DATA", url);
                    intent.putExtra("user", storedUserName);
                    intent.putExtra("pass", storedPassword);
                    intent.putExtra("compId", storedCompId);
                    intent.putExtra("title", storedTitle);
                    startActivity(intent);
                    finish();
                } else {
                    showMessage("Error", "Bad username or password!");
                }
            } else {
                Constants.setEnvironment(Constants.ENVIRONMENT_TYPE_PRODUCTION, companyId);
                proceed(user, pass, companyId);
            }
        }
    }

    //----------------------------------------------------Handling code----------------------------------------

    private void proceed(String user, String pass, String companyId) {
        // Username and password are URI-encoded into the launch URL, and the fields are stored for
        // GetCoursesTask.onPostExecute, which reads them once the network work is done.
        url = String.format(Constants.LAUNCH_URL, Uri.encode(user), Uri.encode(pass));

        mUsername = user;
        mPassword = pass;
        mCompanyId = companyId;

        showDialog();
        cancelled = false;
        new Thread(new Runnable() {

            public void run() {
                mAuthResponse = checkCredentials(user, pass, companyId);
                // A null result means checkCredentials has already shown its error; a parsed reply
                // that is not "Success" is reported as bad credentials.
                if (mAuthResponse != null) {
                    if ("Success".equalsIgnoreCase(mAuthResponse.getErrorCode())) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                // The AsyncTask is created and executed on the UI thread, so the
                                // worker thread posts it there instead of starting it directly.
                                new GetCoursesTask(user, pass, companyId).execute();
                            }
                        });
                    } else {
                        showMessage("Error", "Bad username or password!");
                    }
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread; it always clears the field, so later calls do nothing until
     * showDialog creates a new dialog.
     */
    private void dismissDialog() {
        runOnUiThread(new Runnable() {

            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }
        });
    }

    protected void showDialog() {
        runOnUiThread(new Runnable() {

            public void run() {
                // Any earlier dialog is closed first, so only one progress dialog is tracked in
                // mProgressDialog.
                dismissDialog();

                mProgressDialog = new ProgressDialog(LoginScreen.this);
                mProgressDialog.setTitle("Logging in");
                mProgressDialog.setMessage("Please wait while logging in");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                // The dialog cannot be closed with Back; its Cancel button only raises the flag,
                // so the login requests keep running.
                mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                cancelled = true;
                            }
                        });
                mProgressDialog.show();
            }
        });
    }

    /**
     * Runs on the worker thread and sends a POST whose key is user|pass|companyId. It returns the
     * parsed reply only for HTTP 200; a non-200 code or an exception shows a message and returns
     * null.
     */
    private AuthenticationResponse checkCredentials(String user, String pass, String companyId) {
        HttpConnectionHelper helper = new HttpConnectionHelper(Constants.AUTHENTICATION_URL);

        // values are escaped so they cannot alter the XML structure
        String requestData = String.format(
                "<ReqData xmlns=\"http://www.vendor.example/phone\"> <key>%s|%s|%s</key></ReqData>",
                TextUtils.htmlEncode(user), TextUtils.htmlEncode(pass), TextUtils.htmlEncode(companyId));
        try {
            helper.setRequestMethod("POST");
            helper.setPostData(requestData);
            helper.setHeader("Content-Type", "application/xml");

            int code = helper.getResponseCode();
            Log.i(TAG, "Response code = " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                String data = helper.getResponseData();
                Log.v(TAG, "Response Data - " + data);
                AuthenticationResponse response = AuthenticationResponseParser.parseResponse(data);

                if (response == null) {
                    showMessage("Error", "Login failed. No response from host");
                }
                return response;
            } else {
                showMessage("Error", "Login failed. Error = " + code);
            }
        } catch (Exception e) {
            showMessage("Error", e.getMessage());
        }
        return null;
    }

    //-------------------------Get Courses ------------------------------//
    private class GetCoursesTask extends AsyncTask<Void, Void, Courses> {

        /**
         * Holds the course URL, with the username, password and company id URI-encoded into the
         * template in that order.
         */
        private String urlPath;

        public GetCoursesTask(String username, String password, String companyId) {

            urlPath = String.format(Constants.GET_COURSES_URL, Uri.encode(username), Uri.encode(password),
                    Uri.encode(companyId));
        }

        /**
         * The reply is parsed into a wrapper, its encoded field is Base64-decoded, and the decoded
         * text is parsed into the static WebDisplay.mCourses. A non-200 code or an exception is
         * only logged, and the method returns whatever that static field already held.
         */
        @Override
        protected Courses doInBackground(Void... params) {
            Log.d(TAG, "Requesting courses");
            HttpConnectionHelper helper = new HttpConnectionHelper(urlPath);
            helper.setRequestMethod("GET");

            try {
                int code = helper.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    String data = helper.getResponseData();

                    CourseDetailsResponse encodedResponse = CourseDetailsParser.parseCourseDetails(data);

                    String decodedResponse = Base64Coder.decodeString(encodedResponse.getEncodedResponse());

                    WebDisplay.mCourses = CourseDetailsParser.parseCoursesDecodedResponse(decodedResponse);

                    Log.v(TAG,
                            " Get Courses response : "
                                    + decodedResponse);
                } else {
                    Log.v(TAG," Get Courses response error : "
                            + code);
                }
            } catch (Exception ex) {
                Log.v(TAG, " Get Courses response exception : "
                        +ex.getMessage());
            }
            return WebDisplay.mCourses;
        }

        /**
         * The courses argument is not used; saving uses the auth response's getRes value as the
         * title, and happens only when the box is ticked and the user did not cancel.
         */
        @Override
        protected void onPostExecute(Courses courses) {

            // save if needed
            if (((CheckBox) findViewById(R.id.login_savePass)).isChecked() && !cancelled) {
                saveCredentials(mUsername, mPassword, mCompanyId,
                        mAuthResponse.getRes());
            }

            // The dialog is closed even after a cancel, but WebDisplay opens only when no cancel
            // happened.
            dismissDialog();
            if (!cancelled) {
                openWebDisplay(mUsername, mPassword, mAuthResponse.getRes(), mCompanyId);
            }
        }
    }
}
