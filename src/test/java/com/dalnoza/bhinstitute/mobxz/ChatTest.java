/*
 * Robolectric tests of ChatWebDisplay against the stub server. capturePhoto drives the camera
 * path: a page address reveals the camera button, the FadedActivity choice screen follows, then a
 * camera result, and the chat's comment dialog is left open for submit. The tests check that the
 * photo is scaled, uploaded and posted into the page by script, and that form answers saved
 * through the JavaScript bridge come back on a later visit. They also check that a blank comment
 * or a refused upload changes nothing in the page. Background work is awaited with
 * TestSupport.waitFor.
 */
package com.dalnoza.bhinstitute.mobxz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalnoza.bhinstitute.TestSupport;
import com.dalnoza.bhinstitute.mobxz.util.Constants;
import com.dalnoza.bhinstitute.stubs.StubServer;

/** The live chat, its saved form answers and the photo posted into it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String CHAT_URL = "http://prod.coursehost.example/livechat/chat.aspx?userid=anna&compcode=1";

    /**
     * The file the chat has the camera write to. The test writes the picture there itself and
     * afterwards reads the scaled photo back from the same file.
     */
    static File photo() {
        return new File(Environment.getExternalStorageDirectory(), "machine_cam.jpg");
    }

    static WebView web(Activity chat) {
        return chat.findViewById(R.id.chatweb_web);
    }

    /** Camera button, the choice screen, the photo: leaves the chat's "Add Comment" dialog open. */
    static AlertDialog capturePhoto(ChatWebDisplay chat) throws Exception {
        StubServer.start();
        DeviceMediaStore.register(null);
        // A page address ending in file=chatStart is what makes the client show the camera button.
        shadowOf(web(chat)).getWebViewClient().shouldOverrideUrlLoading(web(chat), CHAT_URL + "&file=chatStart");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatweb_cam).getVisibility());
        chat.findViewById(R.id.chatweb_cam).performClick();
        // Robolectric launches nothing, so the choice screen is built from the recorded intent and
        // its result is handed back with receiveResult.
        Intent choice = shadowOf(chat).getNextStartedActivity();
        assertEquals(R.layout.comment, choice.getIntExtra("LAYOUT", 0));
        FadedActivity faded = Robolectric.buildActivity(FadedActivity.class, choice).setup().get();
        faded.findViewById(R.id.camera).performClick();
        // The result carries the id of the tapped camera view, which makes the chat start the
        // capture.
        shadowOf(chat).receiveResult(choice, shadowOf(faded).getResultCode(), shadowOf(faded).getResultIntent());

        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its photo where it was asked to
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", photo());
        // An empty intent is enough, because the chat takes the photo from the file it chose.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void submit(AlertDialog dialog, String comment) {
        ((EditText) dialog.findViewById(R.id.comment)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cameraPhotoIsScaledUploadedAndPostedIntoTheChat() throws Exception {
        WebDisplay main = TestSupport.login("anna", "anna123");
        main.findViewById(R.id.web_chat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CHAT_URL, intent.getStringExtra("URL_DATA"));
        ChatWebDisplay chat = Robolectric.buildActivity(ChatWebDisplay.class, intent).setup().get();
        assertEquals(CHAT_URL, shadowOf(web(chat)).getLastLoadedUrl());

        submit(capturePhoto(chat), "Rash on the arm");
        Bitmap scaled = BitmapFactory.decodeFile(photo().getPath());
        // This matches a 500-pixel limit on the longer side: 1000 × 500 / 1000 = 500 and 800 × 500
        // / 1000 = 400.
        assertEquals(500 + "x" + 400, scaled.getWidth() + "x" + scaled.getHeight());
        String start = "javascript: postFile('http://prod.coursehost.example/livechat/files/";
        // The post comes only after the background upload answers, so the test waits until a
        // postFile script has been loaded.
        TestSupport.waitFor(() -> shadowOf(web(chat)).getLastLoadedUrl().startsWith(start));
        String posted = shadowOf(web(chat)).getLastLoadedUrl();
        // the name of the file that the upload service kept, then the end of the script
        String name = posted.substring(start.length(), posted.length() - "</COMMENT>')".length());
        // The stub server's storage root can be moved with the stub.store system property. The
        // stored bytes must equal the scaled photo.
        File kept = new File(System.getProperty("stub.store", "target/stub-store"), "chat/" + name);
        assertArrayEquals(Files.readAllBytes(photo().toPath()), Files.readAllBytes(kept.toPath()));
        // Beside the file the stub keeps a .txt holding the user, the kind of file and the
        // comment.
        assertEquals("anna|image\nRash on the arm", new String(Files.readAllBytes(new File(kept + ".txt").toPath()), "UTF-8"));
    }

    /** The chat's own intent, with the servers chosen as LoginScreen chooses them. */
    static Intent chatIntent(String user) {
        Constants.setEnvironment((byte) 0, "1");
        return new Intent().putExtra("URL_DATA", CHAT_URL).putExtra("USERNAME", user).putExtra("compId", "1");
    }

    @Test
    public void formAnswersSavedByThePageComeBackOnTheNextVisit() throws Exception {
        Intent intent = chatIntent("anna");
        ActivityController<ChatWebDisplay> first = Robolectric.buildActivity(ChatWebDisplay.class, intent).setup();
        WebView view = web(first.get());
        shadowOf(view).getWebViewClient().onPageFinished(view, CHAT_URL);
        // the form is sent: the page loads again and the app asks it for its answers
        view.loadUrl(CHAT_URL);
        // Progress on the reloaded page is what triggers the request for the answers; only the
        // start of the script is checked.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 10);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.FORM_SAVER.save('q19r0', '2', "));
        // the page answers through the bridge, which reaches only methods marked for JavaScript
        Object saver = shadowOf(view).getJavascriptInterface("FORM_SAVER");
        Method save = saver.getClass().getMethod("save", String.class, String.class, String.class);
        // Asserting the annotation guards the bridge, and calling save by reflection does what the
        // page would do, with a value that contains an apostrophe.
        assertNotNull(save.getAnnotation(JavascriptInterface.class));
        save.invoke(saver, "q1", "1", "O'Neil");
        first.pause().stop().destroy();

        ChatWebDisplay second = Robolectric.buildActivity(ChatWebDisplay.class, intent).setup().get();
        WebView again = web(second);
        shadowOf(again).getWebViewClient().onPageFinished(again, CHAT_URL);
        // The apostrophe comes back escaped as \' so that the restoring script's single-quoted
        // string stays intact.
        assertEquals("javascript: document.getElementById('initialtextFrame').contentDocument"
                + ".getElementById('q1').value = 'O\\'Neil'; ", shadowOf(again).getLastLoadedUrl());
    }

    static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void emptyCommentOrRefusedUploadPostsNothing() throws Exception {
        ChatWebDisplay chat = Robolectric.buildActivity(ChatWebDisplay.class, chatIntent("anna")).setup().get();
        submit(capturePhoto(chat), "  ");
        // A comment of only spaces is rejected with a dialog, and nothing is posted.
        TestSupport.waitFor(() -> "Please enter comment".equals(latestMessage()));

        // the upload service refuses a user it does not know
        ChatWebDisplay other = Robolectric.buildActivity(ChatWebDisplay.class, chatIntent("nobody")).setup().get();
        submit(capturePhoto(other), "Hello");
        TestSupport.waitFor(() -> latestMessage().startsWith("Your comment could not be posted"));
        // Waits until no "Uploading" progress dialog is still showing, so the checks below see the
        // outcome of the refused upload.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog
                && d.isShowing() && "Uploading".equals(String.valueOf(shadowOf(d).getTitle()))));
        assertFalse(ShadowToast.showedToast("Your comment has been submitted"));
        // Both chats' WebViews must still hold the page address, which shows that no postFile
        // script was loaded.
        assertEquals(CHAT_URL, shadowOf(web(chat)).getLastLoadedUrl());
        assertEquals(CHAT_URL, shadowOf(web(other)).getLastLoadedUrl());
    }
}
