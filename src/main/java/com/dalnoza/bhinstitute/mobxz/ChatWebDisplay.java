/*
 * Hosts a chat web page in a WebView and lets the user attach an audio clip, a video or a camera
 * photo with a text comment. The attachment is sent as a multipart upload, and the link the server
 * returns is handed to the page's postFile script. Values from the chat form's iframe are read
 * into formElements through the FORM_SAVER JavaScript bridge, written to SharedPreferences in
 * onPause, reloaded in onCreate and written back into the form on the first finished load of a
 * chat URL. The chrome client and the view client share anotherload and scriptCalled to decide
 * when form values are read and when they are restored. Media control runs from onClick to a
 * chooser screen, through onActivityResult into a capture intent, back into onActivityResult, and
 * then to uploadBinary.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnoza.bhinstitute.mobxz.helper.MultipartUtility;
import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;
import com.dalnoza.bhinstitute.mobxz.util.BitmapUtils;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.dalnoza.bhinstitute.mobxz.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatWebDisplay extends Activity {
	
	/**
	 * URL prefix that marks the offline chat form page; both web clients compare page URLs against
	 * it with startsWith.
	 */
	private static final String OFFLINE_CHAT_PART = "https://server.iad.liveperson.net/hc/YOUR_SITE_ID/?cmd=file&file=visitorWantsToChat";
	
	private WebView mWebView;
	private Dialog mDialog;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set from the URL_DATA extra in onCreate and used as the prefix that marks the online chat
	 * page; being static, it holds the value from the most recently created instance.
	 */
	private static String ONLINE_CHAT_PART;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so they must
	 * stay distinct (80 for the chooser screen, 1 to 3 for the capture intents).
	 */
	protected static final int COMMENT_NEXT_SCREEN = 80;
	protected static final int COMMENT_CAPTURE_VIDEO = 1;
	protected static final int COMMENT_CAPTURE_IMAGE = 2;
	protected static final int COMMENT_CAPTURE_AUDIO = 3;
	private static final String TAG = ChatWebDisplay.class.getSimpleName();
	private ActivityIndicator indicator;
	
	/**
	 * False until the first finished load of a chat URL; while false, onPageFinished restores
	 * saved values, and once true, onProgressChanged reads values back out of the page.
	 */
	private boolean anotherload = false;
	/**
	 * Keeps the read-back scripts to one injection per load: set when they are injected, cleared
	 * when progress reaches 100 and in onPageFinished.
	 */
	private boolean scriptCalled = false;
	
	private String mUsername;
	private String mCompId;
	
	/**
	 * Filled by loadFormElements and appended to by FormSaver.save; onPause writes each entry
	 * under its name, so a later entry with a duplicate name overwrites an earlier one in storage.
	 */
	public List<FormElement> formElements = new ArrayList<FormElement>();
	
    /** Called when the activity is first created. */
    @Override
	protected void onCreate( Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );
    	// Window features must be requested before setContentView, or the framework throws.
    	requestWindowFeature( Window.FEATURE_PROGRESS );	
    	setContentView( R.layout.chatweb );        
        
    	// Started here and stopped by onPageFinished or onReceivedError, whichever comes first.
    	indicator = new ActivityIndicator(this);
		indicator.startIndicator();
		
        final String urlpath = getIntent().getStringExtra("URL_DATA");
        ONLINE_CHAT_PART = urlpath;
        
        // Username and company id are later joined into the upload's data field.
        mUsername = getIntent().getExtras().getString("USERNAME");
        mCompId = getIntent().getExtras().getString("compId");
        
        mWebView = ( WebView ) findViewById( R.id.chatweb_web );
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        settings.setJavaScriptEnabled( true );
        settings.setSaveFormData( true );
        settings.setPluginState( WebSettings.PluginState.ON );
        
    	// The bridge name must match the window.FORM_SAVER.save calls built in MyWebChromeClient.
    	mWebView.addJavascriptInterface( new FormSaver(), "FORM_SAVER" );
        
        mWebView.setWebChromeClient( new MyWebChromeClient() );        
        mWebView.setWebViewClient( new MyWebViewClient() );        
        mWebView.loadUrl( urlpath );
        mWebView.requestFocus( View.FOCUS_DOWN );
        
        // Gives the WebView focus on touch down and up so that page inputs can take keyboard
        // input; returning false leaves the event to the WebView's own handling.
        mWebView.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				switch( event.getAction() ) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if ( !v.hasFocus() ) {
						v.requestFocus();
					}
					
					v.refreshDrawableState(); 
					break;
				}
				
			 	return false;
			}
		});
        
        // Load callbacks arrive on the UI thread only after onCreate returns, so the list is
        // filled before putElementDetails first reads it.
        loadFormElements();
    }
    
    /**
     * The camera button opens the chooser screen, whose answer comes back in onActivityResult
     * under COMMENT_NEXT_SCREEN; close asks for confirmation before finishing; back steps back in
     * the WebView history.
     */
    public void onClick( View v ) {
    	int id = v.getId();
    	if ( R.id.chatweb_cam == id ) {
    		Intent intent = new Intent( this, FadedActivity.class );
    		intent.putExtra( "LAYOUT", R.layout.comment );
    		startActivityForResult( intent, COMMENT_NEXT_SCREEN );
    	} else if ( R.id.chatweb_close == id ) {
    		runOnUiThread( new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder( ChatWebDisplay.this );			
					alert.setTitle( "" );				
					alert.setNegativeButton( "No", null );
					alert.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							finish();
						}
					});
					
					alert.setMessage( "Do you want to close the chat?" );
					alert.show();
				}
			});
    	} else if ( R.id.chatweb_back == id ) {
			mWebView.goBack();
    	}
    }
    
    /**
     * Each preference key is a form field name and each value is a "type;value" string decoded by
     * fromUTF; the list is cleared first so repeated calls do not duplicate entries.
     */
    private void loadFormElements() {
        SharedPreferences pref = getSharedPreferences(ChatWebDisplay.class.getSimpleName(), MODE_PRIVATE);
        Map<String, ?> all = pref.getAll();
        formElements.clear();
        Iterator<String> iter = all.keySet().iterator();
        
        while ( iter.hasNext() ) {
			String val = iter.next();
			FormElement elem = new FormElement( val );
			elem.fromUTF( pref.getString(val, "") );
			formElements.add( elem );
		}
    }

	@Override
    protected void onPause() {
		// Each element is stored as name to toUTF(), for example a checked box q5r0 becomes
		// "2;true"; keys already stored but absent from the list stay, because the editor is not
		// cleared.
		SharedPreferences.Editor edit = getSharedPreferences(ChatWebDisplay.class.getSimpleName(), MODE_PRIVATE).edit();
		int size = formElements.size();
		
		for ( int i = 0; i < size; i++) {
			FormElement elem =  formElements.get(i);
			edit.putString( elem.name, elem.toUTF() );
		}
		
		edit.commit();
	    super.onPause();
    }
    
    /**
     * Turns a content URI into a file path by reading the DATA column of the first row the media
     * query returns.
     */
    private String getRealVideoPathFromURI( Uri contentUri ) {
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    private String getRealAudioPathFromURI( Uri contentUri ) {
        String[] proj = { MediaStore.Audio.Media.DATA };        
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
	/**
	 * Shows a comment dialog for the captured file; on Submit with text, the file, the comment and
	 * a "user|company|type" field are uploaded off the UI thread.
	 */
	private void uploadBinary(final String filePath, final String type)	{
    	// dismiss the previous mDialog first
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		try	{
			final View view = LayoutInflater.from(this).inflate(R.layout.addcomment, null);
			final EditText comment = (EditText) view.findViewById(R.id.comment);
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Add Comment");
			
			alertDialog.setView(view);
			alertDialog.setPositiveButton("Submit",	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing data in string variables so they can be used later in separate thread
					final String commentText = comment.getText().toString();
					
					// An empty or blank comment only shows an error, and nothing is uploaded.
					if (commentText.trim().length() == 0) {
						showMessage("Error", "Please enter comment");
					} else {
						// code for closing keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
						
						new AsyncTask<Void, Void, Void>()
						{
							// This progress dialog belongs to the task; dismissDialog acts on the
							// activity's own field, while onPostExecute closes this one.
							private ProgressDialog mProgressDialog;
							private boolean mPosted;
							
							@Override
							protected void onPreExecute() {
								mProgressDialog = new ProgressDialog(ChatWebDisplay.this);
								mProgressDialog.setTitle("Uploading");
								mProgressDialog.setMessage("Please wait while submitting your comment...");
								mProgressDialog.show();
							}
							
							@Override
							protected Void doInBackground(Void... params) {
								String responseData = "";
								try {
									MultipartUtility multipart = new MultipartUtility(Constants.CHAT_IMAGE_UPLOAD_URL, null);
									multipart.addFormField("comment", commentText);
									// For example, username u1, company 42 and an image give
									// "u1|42|image".
									multipart.addFormField("data", mUsername + '|' + mCompId + '|' + type);
									multipart.addFilePart("ctl02", new File(filePath));
									
									String response = multipart.finish(); // response from server.									
									dismissDialog();
									
									if (response != null) {
										Log.v(TAG, "Upload response = " + response);
										// The status is the text between "<status>" and the next
										// "</"; for "<status>Successful</status>", start is 0 and
										// substring(8, 18) yields "Successful". Both spellings
										// count as success.
										int start = response.indexOf("<status>");
										if (-1 < start) {
											String status = response.substring("<status>".length()
													+ start, response.indexOf("</", start));
											if (status.equalsIgnoreCase("Successful") 
													|| status.equalsIgnoreCase("Successfull")) {
												mPosted = true;
												start = response.indexOf("<message>");
												if (-1 < start)	{
													// The message element carries the uploaded file's
													// URL, which is escaped, followed by a "</COMMENT>"
													// marker and passed to postFile. loadUrl is posted
													// to the UI thread because the WebView must be used
													// there.
													String imageUrl = response
															.substring("<message>".length() + start,
																	response.indexOf("</", start));
													final String javascript = "javascript: postFile('"
															+ escapeJsString(imageUrl) + "</COMMENT>')";
													
													ChatWebDisplay.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															mWebView.loadUrl(javascript);
														}
													});													
												}
											} else {
												// Shown only when a status tag exists but is not a
												// success; a response without a status tag produces
												// no message.
												showMessage(
														"Error",
														"Your comment could not be posted this time. Please try later.");
											}
										}
									}
								} catch (Exception ex) {
									// responseData is still empty here, so the alert shows only
									// the exception text.
									dismissDialog();
									showMessage("Error", responseData
											+ "  " + ex.getMessage());
								}
								return	null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								
								// mPosted is set only in the success branch, so the toast appears
								// only after a successful post.
								if (mPosted) {
									Toast.makeText(ChatWebDisplay.this,
													"Your comment has been submitted",
													Toast.LENGTH_SHORT).show();
								}
							}
						}
						.execute();					
					}
				}
			});
			alertDialog.setNegativeButton("Cancel", null);
			
			mDialog = alertDialog.create();
			mDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, "There are some problems in parsing server response", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reads the photo the camera wrote to the fixed external-storage path, rescales it through
	 * BitmapUtils with 500, saves it over the same file and uploads it as "image"; if the file
	 * does not exist, nothing happens.
	 */
	private void captureImageComment(final Intent intent)
	{
		final String _path = Environment.getExternalStorageDirectory() + File.separator + "machine_cam.jpg";
		File file = new File(_path);
		
		if(file.exists()) {
			Bitmap scaledBitmap = BitmapUtils.getScaledBitmap(file, 500);
			FileUtils.saveImage( scaledBitmap, _path );
			uploadBinary(_path, "image");
		}
	}
	
	 @Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {     
         // Results other than RESULT_OK are ignored, so a cancelled capture or chooser does
         // nothing.
         if ( RESULT_OK == resultCode) { 	
     		switch ( requestCode ) {
     		case COMMENT_CAPTURE_VIDEO:
     			uploadBinary(getRealVideoPathFromURI(data.getData()), "video");
     			break;
     			
    		case COMMENT_CAPTURE_IMAGE:
    			captureImageComment(data);
    			break;
    			
       		case COMMENT_CAPTURE_AUDIO:
    			uploadBinary(getRealAudioPathFromURI(data.getData()), "audio");
    			break;
         		
	     	case COMMENT_NEXT_SCREEN:            
	             // The chooser returns the id of the tapped view; the default 0 matches no id, so
	             // nothing starts.
	             int nViewId = data.getIntExtra( "VIEW_ID", 0 );
	             if ( R.id.audio == nViewId ) {
	            	 Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	            	 intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, Constants.MAX_AUDIO_RECORDING_BYTES);
		             startActivityForResult(intent, COMMENT_CAPTURE_AUDIO);
	             } else if ( R.id.video == nViewId ) {
	                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	                // A video quality of 0 asks the capture app for low quality.
	                intent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, 0);
	                startActivityForResult(intent, COMMENT_CAPTURE_VIDEO);
	             } else if ( R.id.camera == nViewId ) {
	            	// Must be the same path that captureImageComment reads after the camera
	            	// returns.
	            	String _path = Environment.getExternalStorageDirectory() + File.separator + "machine_cam.jpg";
	 				Uri outputFileUri = Uri.fromFile(new File(_path));
	 				
	            	Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	 				intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri);
	 				startActivityForResult( intent, COMMENT_CAPTURE_IMAGE );	            	 
	             } 
	             
	        	 break;
         	}
         } 
     }
	
	/**
	 * Posts to the UI thread, so it can be called from doInBackground.
	 */
	private void showMessage( final String title, final String message ) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {				
				AlertDialog.Builder alert = new AlertDialog.Builder( ChatWebDisplay.this );			
				alert.setTitle( title );
				alert.setPositiveButton( "OK", null );
				alert.setMessage( message );
				alert.show();
			}
		});
	}
	
	// escapes a value so it stays inside a single-quoted JavaScript string literal
	private static String escapeJsString( String value ) {
		StringBuilder sb = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			if ( c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '%'
					|| c < 0x20 || c == '\u2028' || c == '\u2029' ) {
				sb.append( String.format( "\\u%04x", (int) c ) );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}
	
	// method that easily dismisses mProgressDialog
	private void dismissDialog() {
		// Setting the field to null after dismissing makes a second call do nothing.
		if ( null != mProgressDialog) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;		
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and finishes only when there is no page left to go
		// back to.
		if( mWebView != null && mWebView.canGoBack() ) { 
			mWebView.goBack();
		} else {
			finish();
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged( WebView view, int newProgress ) {
			String url = view.getUrl();
			Log.d( TAG, "Progress = " + newProgress );
			
			if ( newProgress < 100 ) {
				ChatWebDisplay.this.setTitle( "Chat" );
				
				if ( url != null && url.startsWith( ONLINE_CHAT_PART ) ) {
					if ( anotherload && !scriptCalled ) {
						scriptCalled = true;
						String[] input = {"q1", "q2", "q12", "q3", "q9"};
						String[] check = {"q11r0", "q11r1", "q5r0", "qq5r1", "q13r0", "q13r1", "q13r2", "q7r0", "q16r0", "q17r0", "q19r0"};					
						for (int i = 0; i < input.length; i++) {
							view.loadUrl("javascript:window.FORM_SAVER.save('" + input[i] + "', '1', document.getElementById('initialtextFrame').contentDocument.getElementById('" + input[i] + "').value);");
						}					
						for (int i = 0; i < check.length; i++) {
							view.loadUrl("javascript:window.FORM_SAVER.save('" + check[i] + "', '2', document.getElementById('initialtextFrame').contentDocument.getElementById('" + check[i] + "').checked);");
						}
					}
				} else if ( url != null && url.startsWith( OFFLINE_CHAT_PART ) && anotherload && !scriptCalled) {
					scriptCalled = true;
					String[] input = {"q2", "q3", "q4", "q10", "q5"};
					for (int i = 0; i < input.length; i++) {
						view.loadUrl("javascript:window.FORM_SAVER.save('" + input[i] + "', '1', document.getElementById('initialtextFrame').contentDocument.getElementById('" + input[i] + "').value);");
					}
				}				
			} else {
				// A complete load clears the flag, so the next navigation can read values again.
				scriptCalled = false;
			}
		}
		
		@Override
        public boolean onCreateWindow( WebView view, boolean dialog, final boolean userGesture, Message resultMsg ) { 
			// Returning true claims the new-window request; resultMsg is never sent, so no window
			// is created.
			return true; 
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			Log.d( TAG, "Page load started = " + url );
			super.onPageStarted( view, url, favicon );
		}
		
		@Override
		public boolean shouldOverrideUrlLoading( final WebView view, String url ) {
			Log.i( TAG, "URL Override = " + url );			
			// A chatStart link reveals the camera button; returning the default result leaves the
			// WebView to load the URL itself.
			if ( url.contains( "file=chatStart" ) ) {
				findViewById( R.id.chatweb_cam ).setVisibility( View.VISIBLE );
			}
			return super.shouldOverrideUrlLoading( view, url );
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			System.out.println("error code = " + errorCode);
			// Only these four network errors replace the page with the not-connected text and show
			// an alert; every error code stops the indicator.
			switch (errorCode) {
			case ERROR_BAD_URL:
			case ERROR_TIMEOUT:
			case ERROR_IO:
			case ERROR_HOST_LOOKUP:
				mWebView.loadData("<html><body>" + getString(R.string.internet_not_connected) + "</body></html>", "text/html", "UTF-8");
				
				// display alert dialog
				final AlertDialog.Builder builder = new AlertDialog.Builder(ChatWebDisplay.this); 
				builder.setTitle("Error");
				builder.setMessage(getString(R.string.internet_not_connected));
				builder.setPositiveButton("OK", null);
				
				AlertDialog d = builder.create();
				d.show();
				break;
			}
			indicator.stopIndicator();
		}

		@Override
		public void onPageFinished( final WebView view, String url ) {
			Log.i( TAG, "Finished = " + url );				
			
			// The camera button shows only on client.php pages without survey=on; close is always
			// shown and back is hidden, until the ShowUserCommentData check below may change them.
			if ( -1 < url.toLowerCase().indexOf( "client.php" ) && -1 == url.toLowerCase().indexOf( "survey=on" ) ) {
				findViewById( R.id.chatweb_cam ).setVisibility( View.VISIBLE );
				findViewById( R.id.chatweb_close ).setVisibility( View.VISIBLE );
				findViewById( R.id.chatweb_back ).setVisibility( View.GONE );
			} else {
				findViewById( R.id.chatweb_cam ).setVisibility( View.GONE );
				findViewById( R.id.chatweb_close ).setVisibility( View.VISIBLE );
				findViewById( R.id.chatweb_back ).setVisibility( View.GONE );			
			}
			
			// Reaching closeWindow.htm ends the activity.
			if ( url.endsWith( "/closeWindow.htm" ) ) {
				finish();
			} else if ( url.startsWith( ONLINE_CHAT_PART ) ) {
				// Saved values are restored only on the first chat load; later loads only reset
				// the flags.
				if ( !anotherload ) {
					putElementDetails( view );
				}
				
				anotherload = true;
				scriptCalled = false;
			} else if ( url.startsWith ( OFFLINE_CHAT_PART ) ) {
				if ( !anotherload ) {
					putElementDetails( view );
				}
				
				anotherload = true;
				scriptCalled = false;
			}
			// Runs after the block above, so on a comment-data page it overrides those
			// visibilities and shows only back.
			if (url.contains("/ShowUserCommentData.aspx")) {
				findViewById( R.id.chatweb_cam ).setVisibility(View.INVISIBLE);
				findViewById( R.id.chatweb_close ).setVisibility(View.INVISIBLE);
				findViewById( R.id.chatweb_back ).setVisibility(View.VISIBLE);
			}
			
			indicator.stopIndicator();				
			super.onPageFinished( view, url );			
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {		
			super.onFormResubmission(view, dontResend, resend);
		}
		
		private void putElementDetails(final WebView view) {
			try {
				int size = formElements.size();
				// Each %s is filled with the field name and then the value; for checkboxes the
				// value goes in unquoted, so a stored "true" becomes the boolean true.
				String javascriptInput = "javascript: document.getElementById('initialtextFrame').contentDocument.getElementById('%s').value = '%s'; ";
				String javascriptChecked = "javascript: document.getElementById('initialtextFrame').contentDocument.getElementById('%s').checked = %s; ";
				for ( int i = 0; i < size; i++ ) {
					FormElement elem = formElements.get(i);
					if ( elem.type == FormElement.CHECK ) {
						view.loadUrl( String.format( javascriptChecked, elem.name, elem.value ) );
					} else {
						// escape the value so it stays inside the JavaScript string literal
						String value = elem.value == null ? null : elem.value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
						view.loadUrl( String.format( javascriptInput, elem.name, value ) );
					}
				}
			} catch ( Exception ex ) {
				Log.e( TAG, ex.getMessage() );
			}
		}
	}
	
	/**
	 * One saved form field: type 1 is a text value and CHECK (2) is a checkbox state stored as its
	 * text form.
	 */
	private class FormElement {
		public static final byte CHECK = 2;
		
		public byte type = 1;		
		public String name;
		public String value;
		
		public FormElement( String name ) {
			this.name = name;
		}
		
		public FormElement( String name, byte type, String value ) {
			this( name );
			this.type = type;
			this.value = value;
		}
		
		/**
		 * Type 1 with value abc encodes as "1;abc"; fromUTF splits with limit 2, so semicolons
		 * inside the value survive.
		 */
		public String toUTF() {
			return type + ";" + value;
		}
		
		public void fromUTF(String text) {
			String[] arr = text.split(";", 2);
			// Text without a ';', such as an empty string, falls back to a text field with an
			// empty value.
			if (arr.length == 2) {
				type = Byte.parseByte(arr[0]);
				this.value = arr[1];
			} else {
				type = 1;
				this.value = "";
			}
		}
	}
	
	private class FormSaver {
		@JavascriptInterface
		public void save( String name, String type, String value ) {
			// type arrives as the string '1' or '2' from the injected scripts; each call appends a
			// new entry, and duplicate names are not merged.
			formElements.add( new FormElement( name, Byte.parseByte(type), value ) );
		}
	}
}
