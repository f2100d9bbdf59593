/*
 * Lists the course archives in the shared download folder and keeps only those whose id is in the
 * keep list saved by CoursesListActivity. Courses not on that list have their folder and zip
 * deleted and drop out of the list. Both the keep list and each course's id come from the
 * preferences named after CoursesListActivity, where a course's name is the key for its id.
 * Tapping a row opens the course's index.html in OfflineWebDisplay.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DownloadedCoursesListActivity extends Activity {

	private ListView mListView;
	private List<String> mCoursesList = new ArrayList<String>();
    /**
     * Ids split from the saved "courses_keep_ids" text.
     */
    private HashSet<String> mCourseIdsToKeep;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.downloaded_courses);
		
		ImageButton btnHome = (ImageButton)findViewById(R.id.home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownloadedCoursesListActivity.this,WebDisplay.class);
                DownloadedCoursesListActivity.this.startActivity(intent);
			}
		});

        SharedPreferences sp = getApplicationContext().getSharedPreferences(CoursesListActivity.class.getName(), Context.MODE_PRIVATE);
        String keepCourseIds =  sp.getString("courses_keep_ids", "");
        // "3,7" gives {"3","7"}; a missing or empty value gives {""}, which matches any course
        // whose id lookup also falls back to "".
        String [] keepCourseIdsArray = keepCourseIds.split(",");
        this.mCourseIdsToKeep = new HashSet<String>(Arrays.asList(keepCourseIdsArray));

        // Covers the case where this screen starts before CoursesListActivity has set the static
        // path.
        if (TextUtils.isEmpty(CoursesListActivity.COURSE_ZIP_FILE_PATH)) {
            CoursesListActivity.COURSE_ZIP_FILE_PATH = Environment.getExternalStorageDirectory()
                    .toString() + "/Mobxz";
        }

		File file = new File(CoursesListActivity.COURSE_ZIP_FILE_PATH);
		if (file.exists()) {
			File [] files = file.listFiles();
			if (files == null) {
				files = new File[0];
			}
			for (File downLoadedFile : files) {
				if (downLoadedFile.getName().endsWith(".zip")) {
					// The course name is the file name up to its first ".zip".
					mCoursesList.add(downLoadedFile.getName().substring(0, downLoadedFile.getName().indexOf(".zip")));
				}
			}

            for (int i = 0; i < mCoursesList.size(); i++) {

                String courseName = mCoursesList.get(i);
                // The id saved by DownloadCourse under this course name, or "" if none was saved.
                String courseId = sp.getString(courseName, "");
                if (mCourseIdsToKeep.contains(courseId)) {
                } else {
                    mCoursesList.remove(courseName);
                    // After the removal the next name shifts into index i, so i is stepped back to
                    // check it next.
                    i--;
                    //delete folder from mobxz directory
                    String path = CoursesListActivity.COURSE_ZIP_FILE_PATH + "/" + courseName;
                    File myDir = new File(path);
                    // Deletes the extracted folder path first, then the archive beside it.
                    myDir.delete();

                    //delete zip folder from mobxz directory
                    path += ".zip";
                    myDir = new File(path);
                    myDir.delete();
                }
            }

			mListView = (ListView) findViewById(R.id.courses_list);

			CoursesListAdapter adapter = new CoursesListAdapter(this);
			mListView.setAdapter(adapter);
		} else {
			// Without the download folder there is nothing to list, so the screen closes after the
			// toast.
			Toast.makeText(DownloadedCoursesListActivity.this, "No courses are downloaded", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	private class CoursesListAdapter extends BaseAdapter {

		private Context mContext;

		public CoursesListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mCoursesList != null ? mCoursesList.size(): 0;
		}

		@Override
		public String getItem(int position) {
			return mCoursesList != null ? mCoursesList.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater =
						(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.courses_list_item, null);
			}

			view.setTag(pos);
			view.setOnClickListener(mItemListener);
			TextView text = (TextView) view.findViewById(R.id.item_text);
			text.setText(mCoursesList.get(pos));
			return view;
		}

		View.OnClickListener mItemListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int pos = (Integer) view.getTag();
				String courseName = mCoursesList.get(pos);
				// Points at the index.html inside the course's extracted folder under "/Mobxz".
				String urlData = Environment.getExternalStorageDirectory().toString()+"/Mobxz/"+courseName+"/index.html";
				openOfflineQuiz(urlData, courseName,courseName);
			}
		};

		
		/**
		 * Passes on the credentials this screen received, using the course name as both title and
		 * course, and waits for a result with request code 1.
		 */
		private void openOfflineQuiz(String urlData, String title,String course) {
			Intent intent = new Intent(DownloadedCoursesListActivity.this, OfflineWebDisplay.class);

			intent.putExtra("USERNAME", getIntent().getStringExtra("USERNAME"));
			intent.putExtra("PASSWORD",getIntent().getStringExtra("PASSWORD"));
			intent.putExtra("URL_DATA", urlData);
			intent.putExtra("TITLE", title);
			intent.putExtra("course_name", course);
			
			startActivityForResult(intent, 1);
		}
	}

}
