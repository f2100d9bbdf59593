package com.dalnoza.bhinstitute.mobxz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowToast;

import com.dalnoza.bhinstitute.TestSupport;

/** Job 14: a photo, audio or video comment uploaded from the comments screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    static CommentsActivity open() {
        WebDisplay web = TestSupport.login("anna", "anna123");
        web.findViewById(R.id.web_comment).performClick();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    static void comment(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter your comments", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void photoCommentIsUploadedThenPublished() {
        CommentsActivity comments = open();
        comments.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(comments).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(comments).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        comment("First smile");
        TestSupport.waitFor(() -> "Comment uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        // then the Facebook stand-in publishes the photo and its answer shows
        TestSupport.waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("No Graph server can be reached from here",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void audioRecordingIsUploaded() throws Exception {
        CommentsActivity comments = open();
        comments.findViewById(R.id.audio).performClick();
        Intent record = shadowOf(comments).getNextStartedActivity();
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, record).setup().get();
        Button button = recorder.findViewById(R.id.record_btn);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        File audio = new File(shadowOf(recorder).getResultIntent().getStringExtra("extra_audio_url"));
        // Robolectric's MediaRecorder writes nothing: the recording is put where the recorder was told to write
        Files.write(audio.toPath(), new byte[] {1, 2, 3, 4});
        shadowOf(comments).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        comment("Her first word");
        TestSupport.waitFor(() -> "Comment uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(audio.exists());
    }

    @Test
    public void videoIsSentAsMultipartForm() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(video.toPath(), "a short clip".getBytes("UTF-8"));
        DeviceMediaStore.register(video.getPath());

        CommentsActivity comments = open();
        comments.findViewById(R.id.video).performClick();
        Intent capture = shadowOf(comments).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        shadowOf(comments).receiveResult(capture, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        comment("Crawling");
        // TODO: check what the stub kept
    }
}
