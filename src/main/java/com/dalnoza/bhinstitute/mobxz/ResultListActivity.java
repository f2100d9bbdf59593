/*
 * Lists the quiz result .txt files in the course zip directory and uploads the one the user taps.
 * A tap parses the quiz id from the name, then UploadResultTask reads the file, wraps it in a
 * plist document and Base64-encodes it. The encoded result goes into a SyncQuiz XML body with the
 * course id and username|password|compId, posted to the sync URL. The course id comes from two
 * preference lookups: file name to course name, as written by OfflineWebDisplay, then course name
 * to id. When the reply's res is "true", the file is deleted and its row removed.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.model.GenericResponse;
import com.dalnoza.bhinstitute.mobxz.parser.GenericResponseParser;
import com.dalnoza.bhinstitute.mobxz.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ResultListActivity extends Activity {

	private ListView mListView;
	private ResultsListAdapter mAdapter;
	/**
	 * Holds the row labels, which are result file names with .txt stripped; rows are removed from
	 * it after a successful upload.
	 */
	private List<String> mResultsList = new ArrayList<String>();
	private String mUserName;
	private String mPassword;
	private String mCompId;
	/**
	 * Set on each tap and read by onPostExecute to remove the uploaded row.
	 */
	private int mSelectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloaded_courses);
		mUserName = getIntent().getStringExtra("USERNAME");
		mPassword = getIntent().getStringExtra("PASSWORD");
		mCompId = getIntent().getStringExtra("compId");
		File folder = new File(CoursesListActivity.COURSE_ZIP_FILE_PATH);
		if (folder.exists()) {
			for (File downLoadedFile : folder.listFiles()) {
				// Only .txt files are listed; the substring cuts at the first ".txt", so
				// "Quiz_3_x.txt" shows as "Quiz_3_x".
				if (downLoadedFile.getName().endsWith(".txt")) {
					mResultsList.add(downLoadedFile.getName().substring(0,
							downLoadedFile.getName().indexOf(".txt")));
				}
			}

			mListView = (ListView) findViewById(R.id.courses_list);
			mAdapter = new ResultsListAdapter(this);
			mListView.setAdapter(mAdapter);
		} else {
			// Without the directory the activity shows a toast and finishes, and the list is never
			// set up.
			Toast.makeText(ResultListActivity.this,
					"No courses are downloaded", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public class ResultsListAdapter extends BaseAdapter {
		private Context mContext;

		public ResultsListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mResultsList != null ? mResultsList.size() : 0;
		}

		public void refreshList() {
			notifyDataSetChanged();
		}

		@Override
		public String getItem(int position) {
			return mResultsList != null ? mResultsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are handled by the per-view listener, not by the
			// ListView.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parentView) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.courses_list_item, null);
			}
			// Recycled views are re-tagged with the current position on every bind, so the click
			// listener reads the right row.
			view.setTag(Integer.valueOf(pos));
			view.setOnClickListener(mItemListener);
			TextView itemText = (TextView) view.findViewById(R.id.item_text);
			itemText.setText(mResultsList.get(pos));
			return view;
		}

		View.OnClickListener mItemListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int pos = (Integer) v.getTag();
				mSelectedPosition = pos;
				mResultFileName = mResultsList.get(pos);
				// file names look like Quiz_<quizId>_<date>
				int startIndex = mResultFileName.indexOf("_") + 1;
				String remString = mResultFileName.substring(startIndex,
						mResultFileName.length());
				// Example: "Quiz_12_<time>" gives remString "12_<time>" and mQuizId "12".
				mQuizId = remString.substring(0, remString.indexOf("_"));
				String fileUri = CoursesListActivity.COURSE_ZIP_FILE_PATH + "/"
						+ mResultFileName + ".txt";
				// The task reads mResultFileName and mSelectedPosition, which were set just above.
				new UploadResultTask().execute(fileUri);
			}
		};
	}

	private ProgressDialog mProgressDialog;
	private String mQuizId;
	private String mCourseName;
	private String mCourseId;
	private String mResultFileName;

	/**
	 * Shows the dialog in onPreExecute and hides it in onPostExecute; it cannot be cancelled, so
	 * the user waits for the upload.
	 */
	private void toggleProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Loading");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	private static String escapeXml(String value) {
		// htmlEncode escapes characters such as <, > and & so values fit inside XML elements; null
		// passes through, and String.format prints it as "null".
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	private class UploadResultTask extends AsyncTask<String, Void, Exception> {

		@Override
		protected void onPreExecute() {
			toggleProgressDialog();
		}

		private File mFile;

		@Override
		protected Exception doInBackground(String... params) {
			try {
				String uri = params[0];
				mFile = new File(uri);
				String result = readFromFile(mFile);
				String uploadResult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">%s\n</plist>";

				// The file's array block is placed inside the plist element, then the whole
				// document is Base64-encoded; DEFAULT mode inserts line breaks into the output.
				result = Base64.encodeToString(String.format(uploadResult,
						result).getBytes(), Base64.DEFAULT);
				String resultToUpload = "<SyncQuiz xmlns=\"http://www.quizsync.example/phone\"><ansXML>%s</ansXML><courseId>%s</courseId><userId>%s|%s|%s</userId><pwd></pwd><compCode></compCode></SyncQuiz>";
				SharedPreferences shared = getApplicationContext()
						.getSharedPreferences(
								OfflineWebDisplay.class.getName(), MODE_PRIVATE);
				// Both lookups fall back to "" when a key is missing, so an unknown file name also
				// yields an empty course id.
				mCourseName = shared.getString(mResultFileName, "");

				shared = getApplicationContext().getSharedPreferences(
						CoursesListActivity.class.getName(), MODE_PRIVATE);
				mCourseId = shared.getString(mCourseName, "");
				resultToUpload = String.format(resultToUpload, result,
						escapeXml(mCourseId), escapeXml(mUserName),
						escapeXml(mPassword), escapeXml(mCompId));
				// Returns null on success or an exception on failure; onPostExecute uses that to
				// decide whether to delete the file.
				return uploadFinalResult(resultToUpload);
			} catch (Exception e) {
				return e;
			}

		}

		@Override
		protected void onPostExecute(Exception result) {
			toggleProgressDialog();
			// On failure nothing is shown, and the file and row stay for another try.
			if (result == null) {
				showFileUploaded();
				mFile.delete();
				mResultsList.remove(mSelectedPosition);
				mAdapter.refreshList();
			}
		}

	}

	private void showFileUploaded() {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				ResultListActivity.this).create();
		alertDialog.setTitle("Uploaded Result");
		alertDialog.setMessage("Uploading  completed");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.show();
	}

	private String readFromFile(File sourceFile) throws IOException {

		FileInputStream fileInputStream = new FileInputStream(sourceFile);

		// The buffer is sized from the file length and filled with one read call.
		byte[] data = new byte[(int) sourceFile.length()];
		fileInputStream.read(data);
		fileInputStream.close();
		// Decodes with the platform default charset, the same one writeResult used for getBytes.
		return new String(data);

	}

	private Exception uploadFinalResult(String result) {
		HttpConnectionHelper httpHelper = new HttpConnectionHelper(
				Constants.SYNC_OFFLINE_QUIZ_URL);

		try {
			httpHelper.setRequestMethod("POST");
			httpHelper.setPostData(result);
			httpHelper.setHeader("Content-Type", "application/xml");

			int responseCode = httpHelper.getResponseCode();

			String responseData = "";
			// Any status other than 200 leaves responseData empty, which leads to a returned
			// Exception below.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				responseData = httpHelper.getResponseData();
			}
			Log.d("Result", responseData);

			if (!TextUtils.isEmpty(responseData)) {
				GenericResponse gResponse = GenericResponseParser
						.parseResponse(responseData);
				String res = gResponse.getRes();
				// Success requires the parsed res field to equal "true", ignoring case; any other
				// reply returns an empty Exception.
				if (!TextUtils.isEmpty(res)
						&& res.equalsIgnoreCase("true"))
					return null;
				else
					return new Exception();

			} else
				return new Exception();
		} catch (Exception e) {
			return e;
		}
	}
}
