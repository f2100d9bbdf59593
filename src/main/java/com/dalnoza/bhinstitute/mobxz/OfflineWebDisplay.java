/*
 * Shows a locally stored quiz package in a WebView, loaded from the file path passed in the
 * intent, and turns navigation requests into quiz actions. Links to ShowMobileQuiz.aspx are
 * remapped to a Quiz<id>/Index.html folder beside the package's index.html, but only when the
 * target stays under that folder. Each result.html navigation appends an entry to mFinalResult.
 * QuizFinal.html closes the array, writes it to a text file in the course zip directory and resets
 * the buffer. The file name is saved in shared preferences against the course name, which
 * ResultListActivity reads when uploading.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnoza.bhinstitute.mobxz.util.ActivityIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineWebDisplay extends Activity {
	private WebView mWebView;
	private String mTitle;
	private String mUsername;
	private String mPassword;
	private String mCourseName;
	private String mQuizId;
	public static final byte PURPOSE_QUIZ = 1;
	public static final byte PURPOSE_REGISTRATION = 2;
	private String mUrlPath;
	private byte mPurpose;
	private ActivityIndicator indicator;
	/**
	 * Holds plist string entries between the opening array tag and the closing tag added on
	 * QuizFinal.html; it is reset to only the opening tag after each write.
	 */
	private String mFinalResult = "\n<array>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this enables the title-bar
		// progress driven by onProgressChanged.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.plainweb);
		indicator = new ActivityIndicator(this);
		// Started here and on each remapped quiz load, and stopped by onPageFinished or
		// onReceivedError.
		indicator.startIndicator();
		mUrlPath = getIntent().getStringExtra("URL_DATA");
		mTitle = getIntent().getStringExtra("TITLE");
		mUsername = getIntent().getStringExtra("USERNAME");
		mPassword = getIntent().getStringExtra("PASSWORD");
		mPurpose = getIntent()
				.getByteExtra("PURPOSE", PURPOSE_QUIZ);
		mCourseName = getIntent().getStringExtra("course_name");
		mWebView = (WebView) findViewById(R.id.lingua_web);

		setTitle(mTitle);

		((TextView) findViewById(R.id.plainWeb_title)).setText(mTitle);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);

		// mUrlPath is a filesystem path, so it becomes a file URL here; quiz remapping later
		// expects it to contain "/index.html".
		mWebView.loadUrl("file://" + mUrlPath);

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
	}

	private void close() {
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.lingua_close:
			close();
			break;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// resultMsg is never sent, so a page's request for a new window opens nothing here.
			return true;
		}

		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress < 100) {
				setProgressBarVisibility(true);
				// WebView progress runs 0 to 100 and window progress runs 0 to 10000, so 45
				// becomes 4500.
				setProgress(newProgress * 100);
				setTitle(mTitle);
			} else {
				setProgressBarVisibility(false);
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Returning true means the URL is handled here; branches that call super leave it to the
		 * WebView's default handling.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;

			if (url.contains("ShowMobileQuiz.aspx")) {
				String quizID = extractQuizIdFromUrl(url);
				// base keeps everything up to and including the slash before index.html:
				// "/sdcard/c/index.html" with QuizId=7 gives base "/sdcard/c/" and path
				// "/sdcard/c/Quiz7/Index.html".
				String base = mUrlPath.substring(0,
						mUrlPath.indexOf("/index.html") + 1);
				String path = base + "Quiz" + quizID + "/Index.html";
				// The target must resolve inside base both as written and after Uri.decode;
				// otherwise the URL falls to default handling.
				if (isWithin(base, new File(path))
						&& isWithin(Uri.decode(base), new File(Uri.decode(path)))) {
					indicator.startIndicator();
					mWebView.loadUrl("file://" + path);
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
			} else if (url.endsWith(".mp3")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "audio/*");
				mWebView.getContext().startActivity(intent);
			} else if (url.endsWith("Close.aspx")) {
				close();
			} else if (url.endsWith("Landing.aspx")) {
			
				// Sets a static flag on WebDisplay before closing, so the flag is already set when
				// this activity finishes.
				WebDisplay.mIsOnLanding = true;
				close();
			} else {

				// Both result pages are recorded here and then still load normally through super.
				if (url.contains("result.html")) {
					generateResult(url);
				} else if (url.contains("QuizFinal.html")) {
					// writing result
					mFinalResult = mFinalResult + "\n" + "</array>";
					// Order matters: close the array, write it, then reset, so the next quiz
					// starts with a fresh buffer.
					writeResult();
					mFinalResult = "\n<array>";
				}
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			indicator.stopIndicator();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			indicator.stopIndicator();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops "/a/b" from matching
	 * "/a/bc". Any IOException counts as outside.
	 */
	private static boolean isWithin(String baseDir, File target) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Takes everything after "QuizId=" to the end of the URL, later parameters included:
	 * "...?QuizId=12" gives "12". The id is kept in mQuizId for the output file name.
	 */
	private String extractQuizIdFromUrl(String url) {
		String quiz = "QuizId=";
		if (url.contains(quiz)) {
			int start = url.indexOf(quiz) + quiz.length();
			int end = url.length();
			mQuizId = url.substring(start, end);
			return mQuizId;
		} else
			return null;
	}

	/*
	 * Appends the query part of a result.html URL, with a timestamp, as a
	 * plist string entry.
	 */
	private void generateResult(String url) {

		String anchor = "result.html?";
		// If the anchor is missing, indexOf returns -1 and the substring starts at index 11.
		int start = url.indexOf(anchor) + anchor.length();
		int end = url.length();
		String resultQuery = url.substring(start, end);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		String currentDateandTime = dateFormat.format(new Date());
		String result = resultQuery + "&timestamp=" + currentDateandTime;
		// Example: "score=3&total=5&timestamp=<time>" becomes
		// "score=3&amp;total=5&amp;timestamp=<time>", so the ampersands are valid inside the
		// string element.
		result = result.replace("&", "&amp;");
		String plist = "\n<string>" + result + "</string>";
		mFinalResult = mFinalResult + plist;

	}

	private void writeResult() {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd_MM_yyyy_HH_mm");
			String currentDateandTime = dateFormat.format(new Date());
			// The name has the form Quiz_<quizId>_<dd_MM_yyyy_HH_mm>, and ResultListActivity takes
			// the quiz id from between its first two underscores. A second write for the same quiz
			// in the same minute replaces the first file.
			String outputFileName = "Quiz_" + mQuizId + "_"
					+ currentDateandTime;
			String wholePathOfFile = CoursesListActivity.COURSE_ZIP_FILE_PATH
					+ "/" + outputFileName;
			File file = new File(wholePathOfFile + ".txt");
			// Nothing is written, and no preference is stored, when the file would resolve outside
			// the course zip directory.
			if (!isWithin(CoursesListActivity.COURSE_ZIP_FILE_PATH, file)) {
				return;
			}
			// The key is the file name without .txt; ResultListActivity uses that key to look up
			// the course name. commit writes synchronously.
			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
					OfflineWebDisplay.class.getName(), MODE_PRIVATE).edit();
			editor.putString(outputFileName, mCourseName);
			editor.commit();
			OutputStream output = null;
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			output = new FileOutputStream(file);
			output.write(mFinalResult.getBytes());
			output.flush();
			output.close();

		} catch (Exception e) {
			// Any failure is only logged, and the caller still resets mFinalResult afterwards.
			Log.e("Decompress", "unzip", e);
		}
	}
}
