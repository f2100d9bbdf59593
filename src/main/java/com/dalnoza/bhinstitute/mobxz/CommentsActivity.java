/*
 * Lets the user attach a photo, audio clip or video to a comment and upload it, then optionally
 * publish photos to Facebook. A tap on one of the three media views records the media type in
 * mClickedView and starts a capture activity. onActivityResult stores the result in a field and
 * opens a comment dialog. On OK, videos go out as a multipart upload on a plain thread, while
 * photos and audio go through UploadCommentTask as Base64 inside an XML body. A successful photo
 * upload calls performPublish, which opens a Facebook session and re-enters through the session
 * callback until the photo can be posted.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.helper.MultipartUtility;
import com.dalnoza.bhinstitute.mobxz.model.GenericResponse;
import com.dalnoza.bhinstitute.mobxz.parser.GenericResponseParser;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommentsActivity extends Activity {

	private ImageView mCameraView;
	private ImageView mVideoView;
	private ImageView mAudioView;
	private UiLifecycleHelper uiHelper;
	private Bitmap mBitmap;
	/**
	 * These three request codes tell the capture results apart in onActivityResult; any other code
	 * is treated as a Facebook result.
	 */
	private int CAMERA_REQUEST_CODE = 1;
	private int ACTION_TAKE_VIDEO = 2;
	private int ACTION_TAKE_AUDIO = 3;
	// 0 = photo, 1 = audio, 2 = video
	private int mClickedView = -1;
	/**
	 * Path returned by the audio recorder; the upload task deletes this file once it has read it.
	 */
	private File mAudioFile;
	private byte[] mVideoData;
	private File mVideoFile;
	private String mVideoFilePath;
	private EditText mCommentsText;
	/**
	 * Kept so that a new capture result can dismiss a comment dialog that is still open.
	 */
	private Dialog mCommentDialog;
	/**
	 * The credentials and the compId arrive as intent extras and are only used inside the
	 * pipe-joined userData of an upload.
	 */
	private String mUsername;
	private ProgressDialog mProgressDialog;
	private String mPassword;
	private String mCompId;

	/**
	 * The media type is stored before the capture starts, so that performPublish and the upload
	 * task can branch on it later. The empty view closes the activity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View view) {
			int id = view.getId();
			if (R.id.camera == id) {
				mClickedView = 0;
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
			} else if (R.id.audio == id) {
				mClickedView = 1;
				Intent intent = new Intent(CommentsActivity.this,
						AudioRecorderActivity.class);
				startActivityForResult(intent, ACTION_TAKE_AUDIO);
			} else if (R.id.video == id) {
				mClickedView = 2;
				Intent takeVideoIntent = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
			} else if (R.id.empty_view == id) {
				finish();
			}

		}
	};

	/**
	 * Handed to uiHelper for results from Facebook dialogs; it only logs them.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,
				Exception error, Bundle data) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall,
				Bundle data) {
			Log.d("HelloFacebook", "Success!");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		// callback is a field with an initializer, so it is already set when onCreate runs even
		// though it is declared further down.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		mCameraView = (ImageView) findViewById(R.id.camera);
		mCameraView.setOnClickListener(clickListener);

		mVideoView = (ImageView) findViewById(R.id.video);
		mVideoView.setOnClickListener(clickListener);

		mAudioView = (ImageView) findViewById(R.id.audio);
		mAudioView.setOnClickListener(clickListener);

		ImageView emptyView = (ImageView) findViewById(R.id.empty_view);
		emptyView.setOnClickListener(clickListener);
		
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		mUsername = getIntent().getExtras().getString("USERNAME");
		mPassword = getIntent().getExtras().getString("PASSWORD");
		mCompId = getIntent().getExtras().getString("compId");

	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// In every branch a cancelled capture changes nothing, so the fields from an earlier
		// capture are kept.
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				mClickedView = 0;
				// Frees the pixels of the previous capture before the field is replaced.
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				// When no output Uri is given, the camera app returns a small thumbnail Bitmap
				// under "data"; this thumbnail is what gets uploaded and posted.
				mBitmap = (Bitmap) data.getExtras().get("data");

				showCommentDialog();

			}
		} else if (requestCode == ACTION_TAKE_VIDEO) {
			if (resultCode == RESULT_OK) {
				mClickedView = 2;
				Uri videoUri = data.getData();

				// Turns the content Uri into a file path so that a File can be built for the
				// Facebook video upload and the multipart upload.
				mVideoFilePath = getRealPathFromURI(videoUri,
						MediaStore.Audio.Media.DATA);
				mVideoFile = new File(mVideoFilePath);
				showCommentDialog();
			}
		} else if (requestCode == ACTION_TAKE_AUDIO) {
			if (resultCode == Activity.RESULT_OK) {
				mClickedView = 1;
				// The recorder activity passes the path of the recorded file back under
				// "extra_audio_url".
				String fileUri = data.getExtras()
						.getString("extra_audio_url");
				mAudioFile = new File(fileUri);

				showCommentDialog();

			}
		}

		else {
			// Results from the login or permission screens that the Facebook session starts must
			// reach the session and uiHelper, or the session never finishes opening.
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			uiHelper.onActivityResult(requestCode, resultCode, data,
					dialogCallback);
		}
	}

	/**
	 * Queries a single column for the Uri and reads it from the first row. The query result must
	 * have at least one row, because the return value of moveToFirst is not checked. managedQuery
	 * ties the cursor to the activity's lifecycle.
	 */
	private String getRealPathFromURI(Uri contentUri, String contentCol) {
		String[] proj = { contentCol };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private void showCommentDialog() {
		// Only one comment dialog is shown at a time.
		if (mCommentDialog != null && mCommentDialog.isShowing()) {
			mCommentDialog.dismiss();
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				CommentsActivity.this);

		dialogBuilder.setTitle("Enter your comments");
		// Kept in a field because UploadCommentTask reads the typed text later, from its
		// background thread.
		mCommentsText = (EditText) getLayoutInflater().inflate(
				R.layout.comments_dialog_textview, null);

		dialogBuilder.setView(mCommentsText);

		dialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						// Videos are sent as a multipart file upload, everything else goes through the comment service
						if (mClickedView == 2) {
							// the upload goes to a thread of its own, off the UI thread
							new Thread(new Runnable() {
								public void run() {
									try {

										// Sends the file at mVideoFilePath as "fileUpload1"
										// together with a fixed form field. A failure is only
										// printed and the user gets no feedback.
										MultipartUtility multipart = new MultipartUtility(
												"https://dev.uploads.example/upload.aspx",
												null);
										multipart
												.addFormField("__VIEWSTATE",
														"/wEPDwULLTE2MTY2ODcyMjlkZBcYHJp9ha/A7jv+7yVVbyN1Q0BB3LDruDeUsiPI/bNJ");
										multipart.addFilePart("fileUpload1", new File(
												mVideoFilePath));
										// finish() comes last, after every part has been added.
										multipart.finish();

									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}).start();
						} else {
							// Photo and audio comments, with mClickedView 0 or 1.
							new UploadCommentTask().execute();
						}
					}
				});

		// A null listener means Cancel only closes the dialog.
		dialogBuilder.setNegativeButton("Cancel", null);
		
		mCommentDialog = dialogBuilder.show();
		
		mCommentDialog.show();
	}



	/**
	 * Compresses to PNG, which is lossless, so Android ignores the quality value of 100. The
	 * buffer starts at one byte per pixel, for example 19200 bytes for a 160x120 thumbnail, and
	 * grows when needed.
	 */
	public byte[] convertBitmapToByteArray() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(
				mBitmap.getWidth() * mBitmap.getHeight());
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		return stream.toByteArray();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * Every change of the session state goes to onSessionStateChange, both for sessions opened
	 * here and for those opened in performPublish.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * A cancelled or refused authorization shows an alert and clears the token. An opened session,
	 * or one whose token was updated, goes back into performPublish. A failed login reopens the
	 * session for read with the email permission. Any exception is swallowed.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		try {
			if ((exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)
					&& (exception != null)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.cancelled)
						.setMessage(R.string.permission_not_granted)
						.setPositiveButton("Ok", null).show();
				session.closeAndClearTokenInformation();
			} else if ((state == SessionState.OPENED_TOKEN_UPDATED)
					|| (state == SessionState.OPENED)) {
				performPublish();
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(callback)
						.setPermissions(READ_PERMISSIONS));
			}
		} catch (Exception e) {

		}
	}

	private static final String PERMISSION = "publish_actions";
	/**
	 * Each list is an anonymous ArrayList subclass built with an instance initializer and holds
	 * exactly one permission.
	 */
	private static final List<String> PUBLISH_PERMISSIONS = new ArrayList<String>() {
		{
			add(PERMISSION);
		}
	};
	private static final List<String> READ_PERMISSIONS = new ArrayList<String>() {
		{
			add("email");
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Example for a photo: the first call finds the session not yet opened and calls
	 * openForPublish. The callback then reports OPENED, which calls this method again. Now
	 * hasPublishPermission is true and postPhoto runs. A missing, closed or failed session is
	 * first replaced by a new one built with the app id. An opened session that lacks publish
	 * permission asks for it instead. Any exception clears the token and closes the activity.
	 */
	private void performPublish() {
		Session session = Session.getActiveSession();
		try {
			if ((session == null)
					|| (session.getState() == SessionState.CLOSED_LOGIN_FAILED)
					|| (session.getState() == SessionState.CLOSED)) {
				session = new Session.Builder(this).setApplicationId(
						getString(R.string.app_id)).build();
				Session.setActiveSession(session);
			}
			if (!session.isOpened()
					&& (session.getState() != SessionState.CLOSED_LOGIN_FAILED)) {
				Session.OpenRequest openRequest = new Session.OpenRequest(this);
				openRequest.setPermissions(PUBLISH_PERMISSIONS);
				openRequest.setCallback(callback);
				session.openForPublish(openRequest);
			} else {
				if (session != null) {
					if (hasPublishPermission()) {
						// Audio (1) is deliberately not posted.
						if (mClickedView == 0) {
							postPhoto();
						} else if (mClickedView == 1) {
							// audio comments are not posted
						} else if (mClickedView == 2) {
							postVideo();
						}

					} else {
						if (session.isOpened()) {
							session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
									this, PERMISSION));
						}
					}
				}
			}
		} catch (Exception e) {
			if (session != null) {
				session.closeAndClearTokenInformation();
				finish();
			}
		}
	}

	/**
	 * Publishing needs "publish_actions" among the permissions granted to the active session.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	/**
	 * Posts the camera thumbnail held in mBitmap, so mBitmap must not have been recycled yet. The
	 * callback shows the result in a dialog.
	 */
	private void postPhoto() {
		Request request = Request.newUploadPhotoRequest(
				Session.getActiveSession(), mBitmap, new Request.Callback() {
					public void onCompleted(Response response) {
						showPublishResult(getString(R.string.photo_post),
								response.getGraphObject(), response.getError());
					}
				});
		request.executeAsync();
	}

	/**
	 * newUploadVideoRequest throws FileNotFoundException when mVideoFile is missing; in that case
	 * nothing is posted and the error is only printed.
	 */
	private void postVideo() {
		try {
			Request request = Request.newUploadVideoRequest(
					Session.getActiveSession(), mVideoFile,
					new Request.Callback() {
						public void onCompleted(Response response) {
							showPublishResult(getString(R.string.video_post),
									response.getGraphObject(),
									response.getError());
						}
					});
			request.executeAsync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success result must be non-null, since the id of the new post is read from it and
	 * formatted into the message together with the kind of post.
	 */
	private void showPublishResult(String message, GraphObject result,
			FacebookRequestError error) {
		String title = null;
		String alertMessage = null;
		if (error == null) {
			title = getString(R.string.success);
			String id = result.cast(GraphObjectWithId.class).getId();
			alertMessage = getString(R.string.successfully_posted_post,
					message, id);
		} else {
			title = getString(R.string.error);
			alertMessage = error.getErrorMessage();
		}

		new AlertDialog.Builder(this).setTitle(title).setMessage(alertMessage)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Casting a GraphObject to this interface lets getId() read the object's id.
	 */
	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}
	
	/**
	 * Shows a progress dialog, then sends the XML comment on a background thread, then hides the
	 * dialog and reports success with a toast.
	 */
	private class UploadCommentTask extends AsyncTask<Void, Void, GenericResponse> {

		@Override
		protected void onPreExecute() {
			// This call shows the dialog and the call in onPostExecute hides it, so the two must
			// stay paired.
			toggleProgressDialog();
			
		}

		@Override
		protected GenericResponse doInBackground(Void... params) {
			GenericResponse result = null;
			try {
				HttpConnectionHelper helper = new HttpConnectionHelper(
						Constants.COMMENT_UPLOAD);

				String encodedString = null;
				String userData = null;

				if (mClickedView == 0) {
					// nextInt can be negative, so a name such as "-12345Photo.png" is possible.
					String imageName = String.valueOf(new Random().nextInt())
							+ "Photo.png";
					encodedString = Base64
							.encodeToString(convertBitmapToByteArray(),
									Base64.DEFAULT);
					// Fields are joined with "|", for example "ann|pw|7|image|-12345Photo.png".
					userData = mUsername + "|" + mPassword + "|" + mCompId + "|"
							+ "image" + "|" + imageName;

				} else if (mClickedView == 1) {
					FileInputStream fis = new FileInputStream(
							CommentsActivity.this.mAudioFile);
					// available() is used as the file size, and a single read fills the buffer.
					byte[] audioData = new byte[fis.available()];
					fis.read(audioData);
					fis.close();

					String audioName = String.valueOf(new Random().nextInt())
							+ "Audio.3gp";
					encodedString = Base64.encodeToString(audioData,
							Base64.DEFAULT);
					// The file is deleted right after it is read, before the request is sent, so a
					// failed upload cannot be resent from it.
					mAudioFile.delete();
					userData = mUsername + "|" + mPassword + "|" + mCompId + "|"
							+ "audio" + "|" + audioName;
				} else if (mClickedView == 2) {
					String videoName = String.valueOf(new Random().nextInt())
							+ "Video.mp4";
					encodedString = Base64.encodeToString(mVideoData,
							Base64.DEFAULT);
					userData = mUsername + "|" + mPassword + "|" + mCompId + "|"
							+ "video" + "|" + videoName;
				}

				// The comment text and userData are HTML-escaped so that characters such as & or <
				// keep the XML well formed; Base64 output needs no escaping.
				String requestData = String
						.format("<CommentData xmlns=\"http://www.vendor.example/phone\"><audiovidioimagedata>%s</audiovidioimagedata><commenttext>%s</commenttext><userdata>%s</userdata></CommentData>",
								encodedString,
								TextUtils.htmlEncode(mCommentsText.getText().toString()),
								TextUtils.htmlEncode(String.valueOf(userData)));

				helper.setRequestMethod("POST");

				helper.setPostData(requestData);
				helper.setContentType("application/xml; charset=utf-8");

				try {
					// The response code is requested before the body is read, but its value is not
					// checked.
					helper.getResponseCode();

					String responseData = helper.getResponseData();
					Log.d("respone-data", responseData);

					// An IOException leaves result null, and so does any other exception caught
					// below.
					result = GenericResponseParser.parseResponse(responseData);

				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
			return result;
		}


		@Override
		protected void onPostExecute(GenericResponse response) {
			toggleProgressDialog();
			// Success means the errorCode equals "SUCCESSFUL", ignoring case. Only photos then
			// continue to the Facebook publish step.
			if (response != null
					&& response.getErrorCode().equalsIgnoreCase("SUCCESSFUL")) {
				Toast.makeText(CommentsActivity.this, "Comment uploaded successfully", Toast.LENGTH_SHORT).show();
				if (mClickedView == 0) {
					performPublish();
				} 
			}

		}

	}
	
	/**
	 * Shows the dialog when none is showing and dismisses it otherwise. It cannot be cancelled, so
	 * the user waits for the upload to finish.
	 */
	private void toggleProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} else {
			mProgressDialog = new ProgressDialog(CommentsActivity.this);
			mProgressDialog.setMessage("Uploading");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
}
