/*
 * Presents a remote page in a JavaScript-enabled WebView with two image buttons that lead either
 * to PaymentGatewayScreen or to LoginScreen. onCreate wires both buttons, starts the
 * ActivityIndicator, configures the WebView and loads the page, then attaches two nested clients.
 * MyWebViewClient toggles the shared indicator as pages start and finish, while MyWebChromeClient
 * and onKeyDown keep the user inside this screen.
 */
package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;

public class term extends Activity implements OnClickListener {
	private ImageButton btnAgree , btnDisagree;
	private WebView webview;
	private ActivityIndicator indicator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.term);
		btnAgree = (ImageButton)findViewById(R.id.btnAgree);
		
		btnDisagree = (ImageButton)findViewById(R.id.btnDisagree);
		
		// Agreeing opens PaymentGatewayScreen without calling finish, so this screen stays on the
		// back stack beneath it.
		btnAgree.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(term.this, PaymentGatewayScreen.class);
				startActivity(intent);
			
			}
		});
		
	
		// Disagreeing likewise opens LoginScreen while leaving this activity running underneath.
		btnDisagree.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(term.this, LoginScreen.class);
				startActivity(intent);
				
			}
		});
		
		webview = (WebView)findViewById(R.id.webVTNC);
		indicator = new ActivityIndicator(term.this);
		// Started before the first load so the indicator shows as soon as the screen appears;
		// onPageFinished is what stops it.
		indicator.startIndicator();
		
		WebSettings webSettings = webview.getSettings();
		// LOAD_NO_CACHE makes every load fetch the page from the network rather than reuse a
		// stored copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		
		
		
		webview.loadUrl("https://payment.portal.example/ClientSites/BabySmart/Terms_and_conditions.aspx");
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		
	}
	
	
	@Override
	public void onClick(View v) {
	}
	
	
	 private class MyWebViewClient extends WebViewClient {
		   	 
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon){
		     // Runs for each page the WebView starts loading, including links followed inside it,
		     // so the indicator reappears on every new load.
		     indicator.startIndicator();
				
		     super.onPageStarted(view, url, favicon);
		  } 
		    @Override
		    public void onPageFinished(WebView view, String url) {
		     indicator.stopIndicator();
		    }
		 }
	 
	 private class MyWebChromeClient extends WebChromeClient{
  
		   // Swallows requests to open new windows
		   @Override
		   public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, 
		     Message resultMsg) {
			   return true;
		   }
		  }
	 
	 
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The back key is blocked on this screen
	     if(keyCode==KeyEvent.KEYCODE_BACK){  
	         // Returning false without calling super leaves the key press untracked, so the
	         // framework never follows the release with onBackPressed and the activity is not
	         // finished.
	         return false;
	     }

	     return super.onKeyDown(keyCode, event);

	 }

	
}
