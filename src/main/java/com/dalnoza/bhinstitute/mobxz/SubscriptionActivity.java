/*
 * Shows a user's app subscriptions in two lists after one request to the subscription service.
 * onCreate reads user, pass and compId from the launching Intent and calls proceed, which shows a
 * progress dialog and starts a worker thread. That thread calls checkAppList to POST an XML key
 * and parse the reply, then posts back to the UI thread to fill the lists. Every UI change,
 * including the alerts from showMessage, goes through runOnUiThread, and every success or error
 * path dismisses the shared mProgressDialog first.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.model.SubscriptionData;
import com.dalnoza.bhinstitute.mobxz.model.SubscriptionResponse;
import com.dalnoza.bhinstitute.mobxz.parser.SubscriptionResponseParser;
import com.dalnoza.bhinstitute.mobxz.util.Constants;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends Activity {

	private static final String TAG = "SubscriptionActivity";

	/**
	 * Intent extras; a missing extra leaves null, which escapeXml passes through and String.format
	 * writes as the text "null".
	 */
	private String mCompId;
	private String mPassword;
	private String mUsername;
	/**
	 * Read and written only inside UI-thread runnables; null whenever no progress dialog is held.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Written by the worker thread before it posts the runnable that reads it.
	 */
	private SubscriptionResponse mSubscriptionResponse;

	private ListView mActiveListView;
	private ListView mMoreAppListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);
		mActiveListView = (ListView) findViewById(R.id.active_subscription_list);
		mMoreAppListView = (ListView) findViewById(R.id.more_app_list);

		mUsername = getIntent().getStringExtra("user");
		mPassword = getIntent().getStringExtra("pass");
		mCompId = getIntent().getStringExtra("compId");

		proceed();
	}

	private void proceed() {

		showDialog();

		// The network call runs off the UI thread, and only posted runnables touch views.
		new Thread(new Runnable() {
			public void run() {
				mSubscriptionResponse = checkAppList();
				if (mSubscriptionResponse != null) {
					// Only an ErrorCode of "Success", in any case, fills the lists; any other
					// code, null included, is reported as bad credentials.
					if ("Success"
							.equalsIgnoreCase(mSubscriptionResponse.getErrorCode())) {
						SubscriptionActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								dismissDialog();
								List<String> active = new ArrayList<String>(), more = new ArrayList<String>();
								// Each app goes to the first list when its status is "Active" in
								// any case, else to the second; statuses Active, expired, ACTIVE
								// give two titles in the first list and one in the second.
								for (SubscriptionData app : mSubscriptionResponse.getAppList()) {
									("Active".equalsIgnoreCase(app.getStatus()) ? active : more).add(app.getTitle());
								}
								mActiveListView.setAdapter(new ArrayAdapter<String>(SubscriptionActivity.this, android.R.layout.simple_list_item_1, active));
								mMoreAppListView.setAdapter(new ArrayAdapter<String>(SubscriptionActivity.this, android.R.layout.simple_list_item_1, more));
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
	 * Runs on the worker thread and returns the parsed response only for HTTP 200; a failed parse,
	 * any other code or any exception shows an alert before null is returned, so proceed does
	 * nothing more for a null result.
	 */
	private SubscriptionResponse checkAppList() {
		HttpConnectionHelper helper = new HttpConnectionHelper(Constants.SUBSCRIPTION_URL);
		String requestTemplate = "<ReqData xmlns=\"http://www.dalnoza.com/phone\"> <key>"
				+ "%s|%s|%s</key></ReqData>";

		// The key holds the three escaped values joined by "|": user "a&b", pass "p", compId "7"
		// give "<key>a&amp;b|p|7</key>".
		String requestData = String.format(requestTemplate, escapeXml(mUsername),
				escapeXml(mPassword), escapeXml(mCompId));
		int responseCode = -1;
		try {
			helper.setRequestMethod("POST");
			helper.setPostData(requestData);
			helper.setHeader("Content-Type", "application/xml");

			responseCode = helper.getResponseCode();
			Log.i(TAG, "Response code = " + responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseData = helper.getResponseData();
				Log.v(TAG, "Response Data - " + responseData);
				SubscriptionResponse list = SubscriptionResponseParser.parseResponse(responseData);
				if (list == null) {
					// The null list is still returned, so the caller skips both of its branches.
					showMessage("Error",
							"Subscription failed. No response from host");
				}

				return list;
			} else {
				showMessage("Error", "Subscription failed. Error = "
						+ responseCode);
				return null;
			}
		} catch (Exception e) {
			showMessage("Error", e.getMessage());
			return null;
		}
	}

	// Escapes XML special characters so values cannot alter the request document
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Callable from the worker thread because all the work is posted to the UI thread; the
	 * progress dialog is closed before the alert opens.
	 */
	private void showMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissDialog();
				AlertDialog.Builder alert = new AlertDialog.Builder(
						SubscriptionActivity.this);
				alert.setTitle(title);
				alert.setPositiveButton("OK", null);
				alert.setMessage(message);
				alert.show();
			}
		});
	}

	protected void showDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread, so this dismiss happens at once and any earlier dialog is
				// closed before the field is replaced.
				dismissDialog();
				mProgressDialog = new ProgressDialog(SubscriptionActivity.this);
				mProgressDialog.setTitle("Logging in");
				mProgressDialog
						.setMessage("Please wait while logging in");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				// Cleared even when the dialog was not showing, so a later showDialog always
				// builds a fresh one.
				mProgressDialog = null;
			}
		});
	}

}
