/*
 * Drives the course screens as a user would under Robolectric: log in, open the course list, tap a
 * course to download and unpack it into the Mobxz folder on external storage, open it from the
 * downloaded list in an offline web screen, follow its quiz links to write a result file, then
 * upload results from the sync screen. The static helpers at the bottom carry each step. Tests
 * share state through the files on disk and the static COURSE_ZIP_FILE_PATH, which the @Before
 * method clears. Dialog messages are the signal that background work has finished, so helpers
 * reset the latest dialog before they tap.
 */
package com.dalnoza.bhinstitute.mobxz;

import static com.dalnoza.bhinstitute.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.babysmart.LoginScreen;
import com.dalnoza.bhinstitute.mobxz.model.AllCoursesResponse;
import com.dalnoza.bhinstitute.mobxz.parser.AllCoursesParser;
import com.dalnoza.bhinstitute.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Offline courses, downloaded courses, their quiz results and the offline login. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCoursesTest {

    /**
     * The course that the quiz helpers download, open and answer; it heads the list that the
     * server returns.
     */
    static final String PREGNANCY = "Pregnancy week by week";

    @Before
    public void freshProcess() {
        // The field is static, so a path set by one test, as the unlistable-folder test sets,
        // would otherwise carry into later tests in the same JVM.
        CoursesListActivity.COURSE_ZIP_FILE_PATH = null;
    }

    @Test
    public void coursesButtonListsCoursesAndDownloadsOne() {
        CoursesListActivity courses = openCourses();
        // The list shows the server's three courses in this order; tests below download PREGNANCY
        // and First foods from it.
        assertEquals(List.of(PREGNANCY, "Newborn care", "First foods"), names(courses));
        download(courses, PREGNANCY);
        // A download unpacks the zip into a folder named after the course, so both the course page
        // and its first quiz page must be on disk; quiz() later expects the app to load that quiz
        // page itself.
        assertTrue(new File(mobxz(), PREGNANCY + "/index.html").isFile());
        assertTrue(new File(mobxz(), PREGNANCY + "/Quiz1/Index.html").isFile());
    }

    @Test
    public void downloadedCourseOpensOfflineAndItsQuizWritesTheResult() throws Exception {
        // The timestamp part is matched loosely because it depends on the clock.
        assertOneAnswer(takeQuiz(openCourses()));
    }

    static void assertOneAnswer(File result) throws Exception {
        String text = new String(Files.readAllBytes(result.toPath()));
        // The result is a plist array fragment with &amp;-escaped query strings; the regex allows
        // exactly one string element, so a second or stale answer in the file fails the match.
        assertTrue(text, text.matches("\n<array>\n<string>course=101&amp;quiz=1&amp;question=1&amp;answer=A"
                + "&amp;timestamp=[0-9/: ]+</string>\n</array>"));
    }

    @Test
    public void aPasswordWithReservedCharactersDownloadsToo() {
        // The password holds &, + and /, which carry meaning in a URL query; the download must
        // still complete and unpack.
        download(openCourses("dora", "dora & co+1/2"), PREGNANCY);
        assertTrue(new File(mobxz(), PREGNANCY + "/index.html").isFile());
    }

    @Test
    public void syncUploadsTheTappedResultThenDeletesIt() throws Exception {
        // Uploads made after this moment, less a two-second margin, are the ones this test made;
        // older files in the stub store are skipped.
        long start = System.currentTimeMillis();
        CoursesListActivity courses = openCourses();
        File result = takeQuiz(courses);
        // The sync button opens the result list, whose rows are the result file names without
        // .txt.
        ResultListActivity results = next(courses, R.id.sync, ResultListActivity.class);
        assertEquals(List.of(result.getName().replace(".txt", "")), names(results));
        tap(results, 0);
        // The exact text, two spaces included, marks the end of the upload.
        waitFor(() -> "Uploading  completed".equals(latestMessage()));
        // A successful upload deletes the local file and removes its row.
        assertFalse(result.exists());
        assertEquals(0, list(results).getAdapter().getCount());
        // The stub server keeps uploads per user under target/stub-store/quiz, named for the
        // course; the time filter leaves out uploads from earlier tests or runs.
        File[] kept = new File("target/stub-store/quiz/anna").listFiles((dir, name) -> name.endsWith("-course101.plist")
                && new File(dir, name).lastModified() >= start - 2000);
        assertEquals(1, kept.length);
        String plist = new String(Files.readAllBytes(kept[0].toPath()));
        // The upload wraps the stored answers in a full plist document with an XML header, unlike
        // the fragment kept on the device.
        assertTrue(plist, plist.startsWith("<?xml") && plist.contains("<plist version=\"1.0\">\n<array>\n<string>course=101"));
    }

    @Test
    public void withoutNetworkRememberedCredentialsOpenTheDownloadedCourses() {
        // The course is downloaded while online, then the static path is cleared and the network
        // dropped.
        download(openCourses(), PREGNANCY);
        CoursesListActivity.COURSE_ZIP_FILE_PATH = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes login take its offline branch.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline, a wrong password is refused on the device: the login screen stays and starts
        // nothing.
        LoginScreen wrong = TestSupport.typeCredentials("anna", "wrong", false);
        assertEquals("Bad username or password!", latestMessage());
        assertFalse(wrong.isFinishing());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // The right password shows the No Network dialog and still starts the downloaded list,
        // which must find the course kept earlier even though the static path was cleared.
        LoginScreen login = TestSupport.typeCredentials("anna", "anna123", false);
        assertEquals("No Network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DownloadedCoursesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of(PREGNANCY), names(Robolectric.buildActivity(DownloadedCoursesListActivity.class, next).setup().get()));
    }

    // ---------------------------------------------------------------- the branches that these screens rest on

    @Test
    public void aCourseTheServerNoLongerKeepsIsDroppedWithItsZip() {
        // Both courses are downloaded, but only PREGNANCY stays listed, so opening the downloaded
        // list drops First foods and deletes its zip while PREGNANCY's zip stays.
        CoursesListActivity courses = openCourses();
        download(courses, PREGNANCY);
        download(courses, "First foods");
        assertEquals(List.of(PREGNANCY), names(next(courses, R.id.next, DownloadedCoursesListActivity.class)));
        assertFalse(new File(mobxz(), "First foods.zip").exists());
        assertTrue(new File(mobxz(), PREGNANCY + ".zip").exists());
    }

    @Test
    public void aSecondQuizInTheSameScreenWritesOnlyItsOwnAnswers() throws Exception {
        // Deleting the first result lets the second run be checked alone: the file that it writes
        // must hold only its own answer, not the first quiz's as well.
        WebView web = openKept(openCourses());
        assertTrue(quiz(web).delete());
        assertOneAnswer(quiz(web));
    }

    @Test
    public void aCourseThatCannotBeUnpackedIsNotReportedDownloaded() {
        CoursesListActivity courses = openCourses();
        // a folder left where the course's page is to be written
        assertTrue(new File(mobxz(), PREGNANCY + "/index.html/old").mkdirs());
        // Reset so that the dialog waited on below is the one this tap shows.
        ShadowAlertDialog.reset();
        tap(courses, names(courses).indexOf(PREGNANCY));
        // When the progress dialog closes, its message must still be Loading: a failed unpack
        // never reports Download completed.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Loading", latestMessage());
    }

    @Test
    public void aCourseFolderThatCannotBeListedShowsNoCourses() throws Exception {
        // A regular file, not a folder, set as the course path; File.listFiles returns null for
        // it, and the screen must show an empty list rather than fail.
        File notAFolder = new File(mobxz().getParentFile(), "Mobxz.txt");
        Files.write(notAFolder.toPath(), new byte[] {1});
        CoursesListActivity.COURSE_ZIP_FILE_PATH = notAFolder.getPath();
        DownloadedCoursesListActivity downloaded = Robolectric.buildActivity(DownloadedCoursesListActivity.class).setup().get();
        assertEquals(0, list(downloaded).getAdapter().getCount());
    }

    @Test
    public void anIndentedCourseListIsRead() {
        // The newlines and indentation between elements must be skipped so that the id and name
        // are still read.
        AllCoursesResponse response = AllCoursesParser.parseResponse(
                "<ArrayOfcn>\n  <cn>\n    <I>101</I>\n    <N>" + PREGNANCY + "</N>\n  </cn>\n</ArrayOfcn>");
        assertEquals(101, response.mCourses.get(0).mId);
        assertEquals(PREGNANCY, response.mCourses.get(0).mName);
    }

    @Test
    public void aZipEntryOutsideItsFolderIsNotWritten() throws Exception {
        // Builds a zip by hand with an empty index.html and an entry whose ../ would climb out of
        // the folder it unpacks into.
        CoursesListActivity courses = openCourses();
        File zip = new File(mobxz(), "Evil.zip");
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("index.html"));
            out.putNextEntry(new java.util.zip.ZipEntry("../outside.html"));
        }
        // unzip unpacks into a folder named after the zip without .zip; the first entry lands
        // there, the second must not be written to Mobxz itself.
        courses.unzip(zip.getPath());
        assertTrue(new File(mobxz(), "Evil/index.html").exists());
        assertFalse(new File(mobxz(), "outside.html").exists());
    }

    @Test
    public void aQuizPathOutsideTheCourseIsNotLoaded() {
        // The file need not exist; only the URL that the web view is asked to load is checked.
        String index = RuntimeEnvironment.getApplication().getFilesDir() + "/Mobxz/Course/index.html";
        OfflineWebDisplay display = Robolectric.buildActivity(OfflineWebDisplay.class,
                new Intent().putExtra("URL_DATA", index)).setup().get();
        WebView web = display.findViewById(R.id.lingua_web);
        // A plain and a percent-encoded ../ in QuizId would both point outside the course folder;
        // each time, the last loaded URL must still be the course page loaded at setup.
        for (String quiz : new String[] {"1/../../x", "1%2F..%2F..%2Fx"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h/ShowMobileQuiz.aspx?QuizId=" + quiz);
            assertEquals("file://" + index, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void aFailedUploadKeepsTheResultFile() throws Exception {
        // No login runs here, so the stub server is started and the course path set directly.
        StubServer.start();
        CoursesListActivity.COURSE_ZIP_FILE_PATH = mobxz().getPath();
        // The name follows the Quiz_1_ form that the result list reads.
        File result = new File(mobxz(), "Quiz_1_01_01_2026_10_00.txt");
        result.getParentFile().mkdirs();
        Files.write(result.toPath(), "\n<array>\n</array>".getBytes());
        // Credentials for a user named nobody, so the upload is expected to fail.
        ResultListActivity results = Robolectric.buildActivity(ResultListActivity.class, new Intent()
                .putExtra("USERNAME", "nobody").putExtra("PASSWORD", "x").putExtra("compId", "1")).setup().get();
        tap(results, 0);
        // Once the progress dialog closes, both the file and its row must still be there.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(result.exists());
        assertEquals(1, list(results).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- the way a user goes

    /** Logs anna in and taps the main screen's courses button; waits for the course list. */
    static CoursesListActivity openCourses() {
        return openCourses("anna", "anna123");
    }

    static CoursesListActivity openCourses(String user, String pass) {
        // Logs in, taps the main screen's courses button and builds the course list from the
        // started intent.
        CoursesListActivity courses = next(TestSupport.login(user, pass), R.id.web_courses, CoursesListActivity.class);
        // The adapter is null until the list has loaded.
        waitFor(() -> list(courses).getAdapter() != null);
        return courses;
    }

    /** Downloads a course of the list, then opens it from the downloaded courses, takes its quiz and finishes. */
    static File takeQuiz(CoursesListActivity courses) throws Exception {
        return quiz(openKept(courses));
    }

    /** Downloads a course of the list and opens it from the downloaded courses. */
    static WebView openKept(CoursesListActivity courses) {
        download(courses, PREGNANCY);
        // The downloaded list's row starts OfflineWebDisplay for the course, which must load the
        // unpacked index.html from disk.
        DownloadedCoursesListActivity downloaded = next(courses, R.id.next, DownloadedCoursesListActivity.class);
        tap(downloaded, names(downloaded).indexOf(PREGNANCY));
        OfflineWebDisplay display = Robolectric.buildActivity(OfflineWebDisplay.class,
                shadowOf(downloaded).getNextStartedActivity()).setup().get();
        WebView web = display.findViewById(R.id.lingua_web);
        assertEquals("file://" + new File(mobxz(), PREGNANCY) + "/index.html", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** Takes the kept course's quiz and finishes it; returns the result file. */
    static File quiz(WebView web) throws Exception {
        File course = new File(mobxz(), PREGNANCY);
        // the app loads the kept quiz itself, so the page does not go to the server's
        assertTrue(follow(web, link(new File(course, "index.html"), "ShowMobileQuiz.aspx")));
        // The app answers the quiz link by loading Quiz1/Index.html from the course folder.
        File quiz = new File(course, "Quiz1/Index.html");
        assertEquals("file://" + quiz, shadowOf(web).getLastLoadedUrl());
        // Quiz page links are relative, so they are resolved against the quiz folder as a browser
        // would; after result.html and then QuizFinal.html, exactly one result file must exist in
        // Mobxz.
        follow(web, "file://" + quiz.getParent() + "/" + link(quiz, "result.html"));
        follow(web, "file://" + quiz.getParent() + "/" + link(quiz, "QuizFinal.html"));
        // Result names are Quiz_1_ followed by digits and underscores, as in
        // Quiz_1_01_01_2026_10_00.txt.
        File[] results = mobxz().listFiles((dir, name) -> name.matches("Quiz_1_[0-9_]+\\.txt"));
        assertEquals(1, results.length);
        return results[0];
    }

    /** The first link of a course page that holds the text, as the page's user would follow it. */
    static String link(File page, String text) throws Exception {
        // Matches the first href whose value contains text; the page's HTML writes & as &amp;,
        // which is undone so the URL is the one a browser would request.
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"([^\"]*" + text + "[^\"]*)\"")
                .matcher(new String(Files.readAllBytes(page.toPath())));
        assertTrue(page + " links to " + text, href.find());
        return href.group(1).replace("&amp;", "&");
    }

    static void download(CoursesListActivity courses, String name) {
        // Resetting first means that latestMessage reads this tap's dialog, not the Download
        // completed of an earlier download, which would end the wait at once.
        ShadowAlertDialog.reset();
        // indexOf gives -1 for a missing name, and tap turns that into a failure.
        tap(courses, names(courses).indexOf(name));
        waitFor(() -> "Download completed".equals(latestMessage()));
    }

    static boolean follow(WebView web, String url) {
        // True when the app's WebViewClient handles the URL itself instead of letting the web view
        // load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static File mobxz() {
        // The folder on external storage where the app keeps downloaded courses and result files.
        return new File(android.os.Environment.getExternalStorageDirectory(), "Mobxz");
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until a dialog has been shown, as after ShadowAlertDialog.reset.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static <T extends Activity> T next(Activity from, int button, Class<T> type) {
        // Clicks the button, checks that the started intent names the expected screen, then builds
        // that screen from the intent; setup() takes it through create, start and resume.
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ListView list(Activity screen) {
        // Every list screen used here, the result list included, has the same courses_list id.
        return screen.findViewById(R.id.courses_list);
    }

    static List<String> names(Activity screen) {
        ListAdapter adapter = list(screen).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row's view and reads its item_text, so the names are what the user sees,
            // not the adapter's items.
            names.add(((TextView) adapter.getView(i, null, list(screen)).findViewById(R.id.item_text)).getText().toString());
        }
        return names;
    }

    static void tap(Activity screen, int position) {
        // Fails with a clear message instead of an index error.
        if (position < 0) {
            fail("no such item");
        }
        // Clicks the row view that the adapter builds, so the listener that the adapter sets on
        // the row must handle the tap, not the ListView's item listener.
        list(screen).getAdapter().getView(position, null, list(screen)).performClick();
    }
}
