/*
 * Shows the company's course catalogue and downloads a chosen course as a zip archive to external
 * storage, then extracts it into a folder of the same name. On start, a background task fetches
 * the list of course ids to keep, and when it ends it starts the task that fetches the full course
 * list. That second task saves the keep list to shared preferences for
 * DownloadedCoursesListActivity to read. One progress dialog is toggled across these tasks, so
 * each show must be matched by exactly one later toggle that dismisses it. Tapping a row runs the
 * download-and-extract task, which also records the course name to id mapping in the same
 * preferences.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoza.bhinstitute.mobxz.helper.HttpConnectionHelper;
import com.dalnoza.bhinstitute.mobxz.model.AllCoursesResponse;
import com.dalnoza.bhinstitute.mobxz.parser.AllCoursesParser;
import com.dalnoza.bhinstitute.mobxz.parser.DownloadCourseUrlParser;
import com.dalnoza.bhinstitute.mobxz.parser.GetAllCourseIdsKeepParser;
import com.dalnoza.bhinstitute.mobxz.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class CoursesListActivity extends Activity {

    private static final String TAG = "CoursesListActivity";
    private static final int DD_SIGNATURE = 0x8074B50;
    private static final int CDE_SIGNATURE = 0x2014B50;
    private static final int EOCD_SIGNATURE = 0x6054B50;
    private static final int LFH_SIGNATURE = 0x4034B50;
    private ListView mListView;
    private CoursesListAdapter mListAdapter;
    private String mUsername;
    private String mPassword;
    private String mCompId;
    /**
     * Filled only when the keep-ids request returns HTTP 200; otherwise it stays null and
     * GetAllCoursesTask still stores it.
     */
    private String mCourseIdsToKeep;
    /**
     * The one dialog that toggleProgressDialog shows or dismisses; every task shares it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Static so that DownloadedCoursesListActivity can find the download folder; that activity
     * sets it itself if it is still empty.
     */
    public static String COURSE_ZIP_FILE_PATH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_courses);
        mListView = (ListView) findViewById(R.id.courses_list);
        mUsername = getIntent().getStringExtra("user");
        mPassword = getIntent().getStringExtra("pass");
        mCompId = getIntent().getStringExtra("compId");

        // Downloads go to "<external storage>/Mobxz", for example "/storage/emulated/0/Mobxz".
        COURSE_ZIP_FILE_PATH = Environment.getExternalStorageDirectory().toString();
        COURSE_ZIP_FILE_PATH += "/Mobxz";

        // Starts the chain: GetKeepCoursesIds shows the dialog, then launches GetAllCoursesTask,
        // which dismisses it.
        GetKeepCoursesIds keepCoursesIds = new GetKeepCoursesIds();
        keepCoursesIds.execute();

        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        ImageButton btnHome = (ImageButton)findViewById(R.id.home);
        ImageButton btnSync = (ImageButton) findViewById(R.id.sync);


        btnNext.setOnClickListener(mClickListener);
        btnHome.setOnClickListener(mClickListener);
        btnSync.setOnClickListener(mClickListener);
    }

    /**
     * Posts the credentials as XML, parses the course list and fills the list view; it runs only
     * after GetKeepCoursesIds so that mCourseIdsToKeep is already set when it is saved.
     */
    private class GetAllCoursesTask extends AsyncTask<Void, Void, AllCoursesResponse> {

        @Override
        protected AllCoursesResponse doInBackground(Void... params) {
            HttpConnectionHelper connection = new HttpConnectionHelper(Constants.GET_ALL_COURSES_URL);

            // The key joins the three values with pipes, so user "u", password "p" and company "7"
            // give <key>u|p|7</key> inside REQUEST_TEMPLATE.
            String requestData =
                    String.format(REQUEST_TEMPLATE, mUsername + "|" + mPassword + "|" + mCompId);
            connection.setRequestMethod("POST");
            connection.setPostData(requestData);
            connection.setContentType("application/xml; charset=utf-8");
            int responseCode = -1;
            try {
                responseCode = connection.getResponseCode();
                String data = connection.getResponseData();
                Log.v(TAG, "Layout Response Code = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    AllCoursesResponse result = AllCoursesParser.parseResponse(data);
                    // Store CourseIdsToKeep string.
                    SharedPreferences sp = getApplicationContext().getSharedPreferences(CoursesListActivity.class.getName(), Context.MODE_PRIVATE);
                    // The keep list is saved only on a 200 response, under "courses_keep_ids" in
                    // preferences named after this class; commit writes at once on this background
                    // thread.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("courses_keep_ids", mCourseIdsToKeep);
                    editor.commit();
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A non-200 response or an IOException gives null, which leaves the list unset.
            return null;
        }

        @Override
        protected void onPostExecute(AllCoursesResponse result) {
            // This dismisses the dialog that GetKeepCoursesIds opened, whether or not the list
            // loaded.
            toggleProgressDialog();
            if (result != null) {
                mListAdapter = new CoursesListAdapter(CoursesListActivity.this, result.mCourses);
                mListView.setAdapter(mListAdapter);
            }
        }
    }

    /**
     * Fetches the comma-separated ids of courses the user may keep offline, then always hands over
     * to GetAllCoursesTask.
     */
    private class GetKeepCoursesIds extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            toggleProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each credential is URL-encoded as its own path segment, so company "a b" becomes
            // "a%20b"; a null username becomes the text "null" through String.valueOf.
            String credentialsPath = Uri.encode(String.valueOf(mUsername)) + "/" + Uri.encode(mPassword) + "/" + Uri.encode(mCompId);
            String url = String.format(Constants.OFFLINE_COURSEIDS_KEEP, credentialsPath);
            HttpConnectionHelper connection = new HttpConnectionHelper(url);
            connection.setRequestMethod("GET");
            int responseCode = -1;
            try {
                responseCode = connection.getResponseCode();

                String data = connection.getResponseData();
                Log.d("respone-courseIds" , data);

                // The body is parsed before the status code is checked, but the result is kept
                // only when the status is 200.
                String courseIds = GetAllCourseIdsKeepParser.parseResponse(data);

                Log.d("Keep courseIds string" , courseIds);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    mCourseIdsToKeep = courseIds;

                }

                Log.d("CourseIds", String.valueOf(mCourseIdsToKeep));

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void courseIdsKeep) {
            GetAllCoursesTask getAllCourses = new GetAllCoursesTask();
            getAllCourses.execute();
        }
    }

    /**
     * Binds course names to rows; each row starts a download of its course when clicked.
     */
    private class CoursesListAdapter extends BaseAdapter {

        private Context mContext;
        private List<AllCoursesResponse.Course> mList;

        public CoursesListAdapter(Context context, List<AllCoursesResponse.Course> list) {
            this.mContext = context;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size(): 0;
        }

        @Override
        public Object getItem(int position) {
            return mList != null ? mList.get(position): null;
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

            // Recycled views are re-tagged on every bind, so the shared listener reads the row's
            // current position.
            view.setTag(pos);
            view.setOnClickListener(mItemListener);
            TextView text = (TextView) view.findViewById(R.id.item_text);
            text.setText(mList.get(pos).mName);
            return view;
        }

        View.OnClickListener mItemListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position indexes mList; the course's integer id is sent to DownloadCourse as
                // a string.
                int pos = (Integer) view.getTag();
                int course = mList.get(pos).mId;
                String courseName = mList.get(pos).mName;

                DownloadCourse downloadCourse = new DownloadCourse();
                String[] params = {String.valueOf(course), courseName};
                downloadCourse.execute(params);

            }
        };
    }

    /**
     * Resolves a course's zip URL, records its name and id, then downloads and extracts it; the
     * result is true only when extraction succeeded.
     */
    private class DownloadCourse extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            toggleProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String course = params[0];
            String courseName = params[1];

            // The path is user/password/company/courseId/"false"; only the three credentials are
            // URL-encoded, since the id comes from an int.
            String url = String.format(Constants.DOWNLOAD_COURSE_URL, Uri.encode(mUsername) + "/" + Uri.encode(mPassword) +
                    "/" + Uri.encode(mCompId) + "/" + course + "/" + "false");
            HttpConnectionHelper connection = new HttpConnectionHelper(url);
            connection.setRequestMethod("GET");
            int responseCode = -1;
            try {
                responseCode = connection.getResponseCode();
                String data = connection.getResponseData();
                Log.v(TAG, "Layout Response Code = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The parser yields the zip's URL; an empty result ends the task with false.
                    String response = DownloadCourseUrlParser.parseResponse(data);
                    if (!TextUtils.isEmpty(response)) {
                        SharedPreferences sp = getApplicationContext().getSharedPreferences(CoursesListActivity.class.getName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // The course name is the key and the id the value;
                        // DownloadedCoursesListActivity looks up this id to decide whether to keep
                        // the folder. It is saved before the download, so it stays even if the
                        // download fails.
                        editor.putString(courseName, course);
                        editor.commit();
                        return downloadCourseZipFile(course, courseName, response);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isFileDownloaded) {
            // This closes the dialog shown in onPreExecute; the confirmation appears only on
            // success, and a failure shows nothing.
            toggleProgressDialog();
            if (isFileDownloaded) {
                showFileDownloaded();
            }
        }
    }

	/**
	 * Saves the zip as "<courseName>.zip" in COURSE_ZIP_FILE_PATH, replacing any earlier file,
	 * then returns the result of unzip on it.
	 */
	private boolean downloadCourseZipFile(String course, String courseName, String zipFileUrl) {
        try {
            // Backslashes become forward slashes, so "files\\c1.zip" becomes "files/c1.zip" before
            // URL parsing.
            zipFileUrl = zipFileUrl.replace("\\", "/");
            URL url = new URL(zipFileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // The length is only logged; the bytes are read through a second stream from
            // url.openStream().
            int lengthOfFile = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

            InputStream input = new BufferedInputStream(url.openStream());
            File savefilepath = new File(COURSE_ZIP_FILE_PATH);
            if(!savefilepath.exists()) {
                savefilepath.mkdirs();
            }
            String fileName = courseName + ".zip";
            File savefile = new File(COURSE_ZIP_FILE_PATH, fileName);

            String finalPath = savefile.getAbsolutePath();

            // The old archive is deleted first so that the new download fully replaces it.
            if (savefile.exists())
                savefile.delete();

            OutputStream output = new FileOutputStream(savefile);

            byte data[] = new byte[1024];
            int count;

            // Copies in 1 KB chunks until read returns -1.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            return unzip(finalPath);

        } catch (Exception e) {
            Log.d(TAG, "Exception" + e.toString());
            e.printStackTrace();
            return false;
        }
	}

    // Copies the flag byte of each central directory entry into the matching local file header.
    private static void fixInvalidZipFile(File zip) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(zip, "rw");
        try {
            long eocdOffset = findEOCDRecord(raf);
            if (eocdOffset <= 0) return;

            raf.seek(eocdOffset + 16);
            long cdHeader = readInt(raf);
            long dataOffset = 0;

            while (true) {
                raf.seek(cdHeader);
                if (readInt(raf) != CDE_SIGNATURE) return;

                raf.seek(cdHeader + 20);
                long size = readInt(raf);

                raf.seek(dataOffset + 7);
                short lfhFlag = raf.readByte();

                raf.seek(cdHeader + 9);
                short ddFlag = raf.readByte();

                if (lfhFlag != ddFlag) {
                    raf.seek(dataOffset + 7);
                    raf.write(ddFlag);
                }

                raf.seek(cdHeader + 28);
                cdHeader += 46;

                cdHeader += readShort(raf);
                cdHeader += readShort(raf);
                cdHeader += readShort(raf);

                if (cdHeader >= eocdOffset) return;

                raf.seek(dataOffset + 26);
                size += readShort(raf);
                size += readShort(raf);
                size += 30 + 16;
                dataOffset += size;
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception" + e.toString());
            e.printStackTrace();

        } finally {
            raf.close();
        }
    }

    private static long findEOCDRecord(RandomAccessFile raf) throws IOException {
        long offset = -1;
        for (long pos = raf.length() - 22; pos > 0; --pos) {
            raf.seek(pos);
            if (readInt(raf) == EOCD_SIGNATURE) {
                offset = pos;
                break;
            }
        }
        return offset;
    }

    /**
     * Builds a little-endian 32-bit value: the first byte read is the lowest.
     */
    private static int readInt(RandomAccessFile raf) throws IOException {
        int value = 0x0;
        value |= raf.read();
        value |= (raf.read() << 8);
        value |= (raf.read() << 16);
        value |= (raf.read() << 24);

        return value;
    }

    private static short readShort(RandomAccessFile raf) throws IOException {
        short value = 0x0;
        value |= raf.read();
        value |= (raf.read() << 8);

        return value;
    }

    /**
     * Extracts the archive into a folder named after the zip path up to its first ".zip", so
     * "/sdcard/Mobxz/Algebra.zip" goes to "/sdcard/Mobxz/Algebra". It returns false on any
     * exception.
     */
    public boolean unzip(String zipFilePath) {
        ZipInputStream zin;
        try {
            String unZippedFilePath = zipFilePath.substring(0, zipFilePath.indexOf(".zip"));
            File unzipDir = new File(unZippedFilePath);

            if (unzipDir.exists()) {
                unzipDir.delete();
            }
            // mkdirs makes sure the target folder and any missing parents exist before entries are
            // written.
            unzipDir.mkdirs();

            FileInputStream fin = new FileInputStream(zipFilePath);
            zin = new ZipInputStream(fin);
            ZipFile zipfile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            // Entries come from the ZipFile's directory; the first entry that throws stops
            // extraction and leaves the entries written so far in place.
            while(e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, unZippedFilePath);
            }
            zin.close();
            zipfile.close();
            return true;

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }

    }

    /**
     * Directory entries are only created; for file entries the parent folders are created first,
     * then the bytes are copied in 1 KB chunks.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {
        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry.getName()));
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {

            byte[] data = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
        } finally {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }
    }
    /**
     * Both paths are canonicalised so that ".." and links are resolved before comparison. An entry
     * "../x" under "/sdcard/Mobxz/A" resolves to "/sdcard/Mobxz/x" and throws. The separator is
     * added so that a sibling such as "/sdcard/Mobxz/AB" does not pass as a prefix match.
     */
    private static File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File baseDir = new File(outputDir).getCanonicalFile();
        File target = new File(baseDir, entryName).getCanonicalFile();
        String basePath = baseDir.getPath();
        String targetPath = target.getPath();
        if (!targetPath.equals(basePath)
                && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    /**
     * A folder that cannot be created throws a RuntimeException, which unzip catches and turns
     * into false.
     */
    private void createDir(File dir) {
        if(dir.exists()) {
            return;
        }
        if(!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }

    }


    /**
     * Dismisses the dialog if it is showing, otherwise shows a new one that cannot be cancelled;
     * callers rely on the calls alternating.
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

    /**
     * A single OK button closes the completion notice.
     */
    private void showFileDownloaded() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                CoursesListActivity.this).create();

        // Setting Dialog Title
        alertDialog.setTitle("Donwload");

        // Setting Dialog Message
        alertDialog.setMessage("Download completed");

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Home closes this screen; next opens the downloaded list with the username and password; sync
     * opens the results screen with the company id as well.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (R.id.home == id) {
                finish();
            }else if (R.id.next== id) {
                Intent intent = new Intent(CoursesListActivity.this,DownloadedCoursesListActivity.class);
                intent.putExtra("USERNAME", mUsername);
                intent.putExtra("PASSWORD",mPassword);
                startActivity(intent);
            }
            else if (R.id.sync== id) {
                Intent intent = new Intent(CoursesListActivity.this,ResultListActivity.class);
                intent.putExtra("USERNAME", mUsername);
                intent.putExtra("PASSWORD",mPassword);
                intent.putExtra("compId", mCompId);
                startActivity(intent);
            }

        }
    };

    /**
     * The %s receives the pipe-joined username, password and company id.
     */
    private static final String REQUEST_TEMPLATE = "<ReqData xmlns=\"http://www.vendor.example/phone\"><key>%s</key></ReqData>";
}
