/*
 * Shows the page named by the URL_DATA extra in a WebView, with a title, a loading indicator tied
 * to page start and finish, and back navigation through WebView history. mp3 links, Close.aspx and
 * Landing.aspx are handled natively. Other URLs go to the WebView, or in registration mode are
 * first checked for a close page. After each load, injected JavaScript pauses a played video and
 * passes its source to VideoURLRetriever, which opens an external video player. Network errors
 * replace the page with a not-connected message and show an alert.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;

public class PlainWebActivity extends Activity {
	private WebView mWebView;
	private String title;
	public static final byte PURPOSE_QUIZ=1;
	public static final byte PURPOSE_REGISTRATION=2;
	
	private byte mPurpose;
	private ActivityIndicator indicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plainweb);
		indicator=new ActivityIndicator(this);
		
		String urlpath=getIntent().getStringExtra("URL_DATA");
		title=getIntent().getStringExtra("TITLE");
		// The purpose defaults to PURPOSE_QUIZ when the extra is absent.
		mPurpose=getIntent().getByteExtra("PURPOSE", PURPOSE_QUIZ);
		
		mWebView = (WebView)findViewById(R.id.lingua_web);
		
		setTitle(title);
		
		((TextView) findViewById(R.id.plainWeb_title)).setText(title);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		
		mWebView.loadUrl(urlpath);
		
		mWebView.setWebChromeClient(new MyWebChromeClient()); 
		mWebView.setWebViewClient(new MyWebViewClient());
		// Exposes VideoURLRetriever to page scripts as window.FORM_VIDEO_GETTER; the script
		// injected in onPageFinished calls its load method.
		mWebView.addJavascriptInterface(new VideoURLRetriever(), "FORM_VIDEO_GETTER");
		
	}
	
	
	public void onClick(View v) {
		  switch (v.getId()) {
		  
		  case R.id.lingua_close:
		   close();
		  	break;
		  }
	}
	
	private void close(){
		finish();
	}
	
	
	 @Override
	 public void onBackPressed() {
		   // Back steps through WebView history first and closes the activity only when there is
		   // none left.
		   if (mWebView.canGoBack())
		    mWebView.goBack();
		   else
			close();
	 }
	
			 
	 private class MyWebChromeClient extends WebChromeClient
     {  
         @Override  
         public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)  
         {  
             return true;  
         }  
         public void onProgressChanged(WebView view, int newProgress)  
         {  
        	 if(newProgress<100)  
        	 {  
        		 setProgressBarVisibility(true);  
        		 // Scales WebView's 0 to 100 into the window's 0 to 10000 range; 30 becomes 3000.
        		 setProgress(newProgress*100);
        		 setTitle(title);
        	 } 
        	 else  
        	 { 
        		 setProgressBarVisibility(false);  
        		
        	 }  
         }  
     }
	 
	private class MyWebViewClient extends WebViewClient {
		
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret=true;
			
			if(url.endsWith(".mp3")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), "audio/*");
	            mWebView.getContext().startActivity(intent);
			}else if(url.endsWith("Close.aspx")){				
				close();
			}else if(url.endsWith("Landing.aspx")){
				WebDisplay.mIsOnLanding=true;
				close();
			}else {
				// For PURPOSE_QUIZ and any unknown purpose, false lets the WebView load the URL
				// itself; registration defers to shouldOverrideRegistrationUrlLoading.
				ret = 
					 (PURPOSE_QUIZ == mPurpose) ?
					 false  : 
					 (PURPOSE_REGISTRATION == mPurpose) ?
					 shouldOverrideRegistrationUrlLoading(view, url)
						: false;
			}
			
			
			
			return ret;
		}

		private boolean shouldOverrideRegistrationUrlLoading(WebView view, String url) {
			// The case-insensitive contains check catches URLs the endsWith test missed, such as
			// "Close.aspx?x=1"; super's result is still returned after close.
			if (url.toLowerCase().contains("close.aspx")) {
				close();				
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

	 


		  @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {
			  
			  super.onPageStarted(view, url, favicon);
			  // Runs on every page start; onPageFinished or onReceivedError stops the indicator
			  // again.
			  indicator.startIndicator();
		  }
		
		 
		/**
		 * Only the first two video elements get play listeners. Each handler passes currentSrc to
		 * the Java bridge and pauses playback in the page. The script runs again on every finished
		 * load.
		 */
		@SuppressWarnings("unused")
		@Override  
	      public void onPageFinished(WebView view, String url) {  
			 // hands the source of a played video over to an external player
			 view.loadUrl("javascript:" + 
	 			 "var video = document.getElementsByTagName(\"video\")[0];" +
	 		 	 "var video1 = document.getElementsByTagName(\"video\")[1];" +
	 			 "if (video == undefined);"+
	 			 "else" +
	 			 " video.addEventListener('play', playHandle,false);"+
	 			 "if (video1 == undefined);"+
	 			 "else" +
	 			 " video1.addEventListener('play', playHandle1,false); " +
	 			 
	 			 "function playHandle() {javascript:window.FORM_VIDEO_GETTER.load(video.currentSrc);video.pause();}" +
	 			 "function playHandle1() {javascript:window.FORM_VIDEO_GETTER.load(video1.currentSrc);video1.pause();}"
	 		  );
	 		 
			  
			indicator.stopIndicator();
	              
		   }  
		 
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		 
			indicator.stopIndicator();
			// Only these four error codes get the offline page and dialog; any other error just
			// stops the indicator.
			switch (errorCode) {
	        case ERROR_BAD_URL:
	        case ERROR_TIMEOUT:
	        case ERROR_IO:
	        case ERROR_HOST_LOOKUP:
	        	
	        	// Replaces the failing page with the not-connected string, so the WebView shows
	        	// the message and not an error page.
	        	mWebView.loadData(
				 		"<html><body>"
				 		+getString(R.string.internet_not_connected)
				 		+"</body></html>",
				 		"text/html",
				 		"UTF-8");
	        	AlertDialog.Builder builder = new AlertDialog.Builder(PlainWebActivity.this);
				builder.setTitle("Error");
				builder.setMessage(getString(R.string.internet_not_connected));
				builder.setPositiveButton("OK", null);
				AlertDialog d = builder.create();
				d.show();
	            return;
	    	}
		}
	}


	private class VideoURLRetriever
	{
		@android.webkit.JavascriptInterface
		public void load(String path) {
			 Intent intent = new Intent(Intent.ACTION_VIEW);
	         intent.setDataAndType(Uri.parse(path), "video/*");
	         startActivity(intent);
		 }
	}
}
