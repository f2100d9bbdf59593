/*
 * Shows a registration and payment web flow in a WebView with JavaScript on and caching off.
 * WebViewClient callbacks read each page URL and update two flags, isFirstPgOfRegistration and
 * isSummaryPage, and the visibility of the back, exit and close buttons. The button listeners read
 * those flags to decide between a confirmation dialog, LoginScreen and term. Hardware Back is held
 * back here, so the user can leave only through these buttons.
 */
package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;

public class PaymentGatewayScreen extends Activity {

    private WebView webview;
    private ActivityIndicator indicator;
    private ImageButton btnExit, btnBack,btnClose;
    /**
     * Id passed to showDialog and matched in onCreateDialog for the cancel-registration prompt.
     */
    private static final int DIALOG_CANCEL = 999;
    private int DIALOG_BACK = 998;
    /**
     * The flags follow the page that most recently loaded or started: the first registration page
     * enables Back, and a summary page makes Exit skip the prompt.
     */
    private boolean isFirstPgOfRegistration = false;
    private boolean isSummaryPage = false;
    private String paymentURL = "http://payment.portal.example/ClientSitesMobile/MobileRegistration.aspx?regId=REG_ID_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.payment_gateway);
        webview = (WebView) findViewById(R.id.webview);
        indicator = new ActivityIndicator(this);

        // The indicator spins until the first onPageFinished; every later navigation starts it
        // again in onPageStarted.
        indicator.startIndicator();

        btnExit = (ImageButton) findViewById(R.id.btnExit);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnClose = (ImageButton) findViewById(R.id.btnClose);

        // Opens LoginScreen without finishing this activity, so it stays on the back stack.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PaymentGatewayScreen.this, LoginScreen.class);
                startActivity(intent);
            }

        });

        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before the summary page, Exit asks for confirmation; after it, Exit goes
                // straight to LoginScreen.
                if (!isSummaryPage) {
                    showDialog(DIALOG_CANCEL);
                } else {
                    Intent intent = new Intent(PaymentGatewayScreen.this, LoginScreen.class);
                    startActivity(intent);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back has an effect only on the first registration page; on other pages the tap
                // does nothing.
                if (isFirstPgOfRegistration) {

                    Intent intent = new Intent(PaymentGatewayScreen.this, term.class);
                    startActivity(intent);
                }
            }
        });

        WebSettings settings = webview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);

        webview.loadUrl(paymentURL);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to the superclass, so the activity's default back handling does not
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class MyWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            View btnBack = findViewById(R.id.btnBack);

            // URL checks ignore case and run in this order. On a payment-host page only Exit is
            // hidden and the flags are left alone; any other page clears both flags and hides
            // Back.
            if (url.toLowerCase().contains("mobileregistration.aspx")) {
                btnBack.setVisibility(View.VISIBLE);
                isFirstPgOfRegistration = true;
                isSummaryPage = false;
            } else if (url.toLowerCase().contains("paypal.com")) {
                btnExit.setVisibility(View.GONE);
            } else {
                isFirstPgOfRegistration = false;
                isSummaryPage = false;
                btnBack.setVisibility(View.GONE);
            }

            indicator.stopIndicator();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            indicator.startIndicator();
            // Summary and cancel pages are detected when loading starts: Exit is swapped for Close
            // and the page is marked as a summary.
            if(url.toLowerCase().contains("paymentsummary.aspx")
					|| url.toLowerCase().contains("mobilecancelpage.aspx"))
 			{
 				btnExit.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
 				isFirstPgOfRegistration = false;
 				isSummaryPage=true;
 			}
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Returns true without using resultMsg, so a page's request to open a new window gets no new
     * WebView.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean userGesture, Message resultMsg) {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_CANCEL builds a dialog; any other id returns null.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_CANCEL:
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Want to cancel the registration?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // "Yes" opens LoginScreen without finishing this activity;
                                        // "Oops, No" has an empty handler, so the dialog just
                                        // closes.
                                        Intent intent = new Intent(
                                                PaymentGatewayScreen.this,
                                                LoginScreen.class);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Oops, No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).create();
        }
        return dialog;
    }

    public void onClick(View view) {
        switch (view.getId()) {
        }

    }
}
