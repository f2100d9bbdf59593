/*
 * Shows the forgot-password web page in a WebView with JavaScript on, caching off and form data
 * saved. It shows a progress indicator while each page loads, and its cancel button opens
 * LoginScreen.
 */
package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;

public class forgotpassword extends Activity implements View.OnClickListener{
	
	private ActivityIndicator indicator;
	private WebView webview;
	private String forgotPasswordURL = "http://payment.portal.example/ClientSitesMobile/MobileForgotPass.aspx?regId=REG_ID_PLACEHOLDER";
	private ImageButton btnCancel;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.forgotpassword);
		
		// Opens LoginScreen without finishing this activity, so it stays on the back stack.
		btnCancel = (ImageButton) findViewById(R.id.btnCancelMe);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(forgotpassword.this, LoginScreen.class);
				startActivity(intent);
			}

		});
		
		webview = (WebView) findViewById(R.id.webForgotPassword);
		
		indicator = new ActivityIndicator(this);
		
		// Started before the first load; onPageStarted starts it again on each navigation and
		// onPageFinished stops it.
		indicator.startIndicator();
		
		WebSettings settings = webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);

		// The page URL is fixed in the field above and is not built from user input.
		webview.loadUrl(forgotPasswordURL);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		
	}
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {


			indicator.stopIndicator();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			indicator.startIndicator();
			super.onPageStarted(view, url, favicon);
		}
	}
	
	/**
	 * Returns true without using resultMsg, so a page asking for a new window gets none and stays
	 * in this WebView.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean userGesture, Message resultMsg) {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		
	}
}
