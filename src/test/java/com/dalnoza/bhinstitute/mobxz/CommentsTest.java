/*
 * Robolectric tests of CommentsActivity's photo, audio and video uploads against the stub server.
 * Each test opens the screen, either through a real login or with intent extras built by hand, and
 * feeds a capture result back to the activity. It then types the comment into the dialog that
 * follows and inspects what the stub server stored on disk. keptSince finds that stored file by
 * the time stamp at the front of its name. Toasts and waits confirm the outcome, because uploads
 * run in the background.
 */
package com.dalnoza.bhinstitute.mobxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.dalnoza.bhinstitute.stubs.StubServer;

/** A photo, audio or video comment uploaded from the comments screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Logs in as the test user, taps the comment button on the main screen and builds
     * CommentsActivity from the intent that it started, so the screen gets the same extras as in
     * the app.
     */
    static CommentsActivity open() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        web.findViewById(R.id.web_comment).performClick();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    static void comment(String text) {
        // The comment dialog's whole view is the text field, so the field is reached through
        // getView rather than by id.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter your comments", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stub server kept in that area since the time given (named time-n-name): "name: its text". */
    static String keptSince(String area, long since) throws Exception {
        // listFiles returns null when the area does not exist yet. That case is treated as empty,
        // and the method then returns null.
        File[] files = new File(System.getProperty("stub.store", "target/stub-store"), area).listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Splits into at most three pieces, so dashes in the name stay there. For example,
            // "123-4-image--5Photo.png" gives the time 123 and the name "image--5Photo.png".
            String[] name = f.getName().split("-", 3);
            if (Long.parseLong(name[0]) >= since && !f.getName().endsWith(".txt")) {
                File text = new File(f + ".txt");
                // The .txt beside the file holds the comment and is used when it exists. Otherwise
                // the file's own bytes are shown, as for the video.
                return name[2] + ": " + new String(Files.readAllBytes((text.exists() ? text : f).toPath()), "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void photoCommentIsUploadedThenPublished() throws Exception {
        long start = System.currentTimeMillis();
        CommentsActivity comments = open();
        comments.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(comments).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The camera result carries a thumbnail bitmap in the "data" extra, and that bitmap is
        // what gets uploaded as the photo.
        shadowOf(comments).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        comment("First smile");
        TestSupport.waitFor(() -> ShadowToast.showedToast("Comment uploaded successfully"));
        // The stored name is "image-", then a number that may be negative, then Photo.png; its
        // text is the comment.
        assertTrue(keptSince("comments/anna", start).matches("image--?\\d+Photo.png: First smile"));
        // then the Facebook stand-in publishes the photo and its answer shows
        TestSupport.waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("No Graph server can be reached from here",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusedPhotoUploadIsNeitherThankedNorPublished() throws Exception {
        StubServer.start();
        // Set by hand because this test builds the activity directly instead of logging in.
        Constants.setEnvironment((byte) 0, "1"); // as LoginScreen does
        Intent stranger = new Intent().putExtra("USERNAME", "nobody").putExtra("PASSWORD", "x").putExtra("compId", "1");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, stranger).setup().get();
        comments.findViewById(R.id.camera).performClick();
        shadowOf(comments).receiveResult(shadowOf(comments).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        comment("Lost");
        // Waits only until the latest dialog, the upload progress dialog, has closed.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToast.showedToast("Comment uploaded successfully"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no result dialog after it
    }

    @Test
    public void audioRecordingIsUploaded() throws Exception {
        long start = System.currentTimeMillis();
        CommentsActivity comments = open();
        comments.findViewById(R.id.audio).performClick();
        Intent record = shadowOf(comments).getNextStartedActivity();
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, record).setup().get();
        Button button = recorder.findViewById(R.id.record_btn);
        // The first click starts recording and relabels the button Stop. The second click stops
        // recording and returns the file path in "extra_audio_url".
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        File audio = new File(shadowOf(recorder).getResultIntent().getStringExtra("extra_audio_url"));
        // Robolectric's MediaRecorder writes nothing: the recording is put where the recorder was told to write
        Files.write(audio.toPath(), new byte[] {1, 2, 3, 4});
        shadowOf(comments).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        comment("Her first word");
        TestSupport.waitFor(() -> ShadowToast.showedToast("Comment uploaded successfully"));
        // The recording file must be deleted once it has been uploaded.
        assertFalse(audio.exists());
        // Audio is stored as "audio-", then a number, then Audio.3gp, with the comment as its
        // text.
        assertTrue(keptSince("comments/anna", start).matches("audio--?\\d+Audio.3gp: Her first word"));
    }

    @Test
    public void videoIsSentAsMultipartForm() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(video.toPath(), "a short clip".getBytes("UTF-8"));
        // The clip must exist and be registered before the capture result arrives, because the
        // upload stores this file's name and bytes.
        DeviceMediaStore.register(video.getPath());
        long start = System.currentTimeMillis();

        CommentsActivity comments = open();
        comments.findViewById(R.id.video).performClick();
        Intent capture = shadowOf(comments).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        shadowOf(comments).receiveResult(capture, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        comment("Crawling");
        // the upload runs off the UI thread
        long end = System.currentTimeMillis() + 10000;
        while (!"clip.mp4: a short clip".equals(keptSince("uploads", start)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("clip.mp4: a short clip", keptSince("uploads", start));
    }
}
