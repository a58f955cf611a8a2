/*
 * Drives SendPhotoActivity through shares of one photo, then runs by hand the SendActivity it
 * starts, checking what reached the CloudServer, the Graph objects kept by GraphRequest, the toast
 * and whether each screen finished. The share helper writes a photo, builds the send intent with
 * boolean flags that pick targets, and types the message. The send helper takes the intent the
 * screen started, runs SendActivity until it finishes and feeds its result code back to the
 * screen. The Facebook tests call no send: they set the static current token first and wait on the
 * screen itself to finish.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amgoo.amgoopanocam.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.privaria.TestSupport;
import com.privaria.cloud.CloudConfig;
import com.privaria.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SendAndShareTest {
    /**
     * One server serves every test of the class, so tests that look up uploads use different photo
     * names; the reef test, for example, must find no message.
     */
    private static CloudServer sCloud;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = CloudServer.start();
        // Set before any test builds an activity, so code reading CloudConfig.CLOUD_SERVER_SETTING
        // gets this server's URL.
        System.setProperty(CloudConfig.CLOUD_SERVER_SETTING, sCloud.getUrl());
    }

    @AfterClass
    public static void stopCloud() {
        sCloud.stop();
    }

    /** SendPhotoActivity started by a share of one photo, with the message typed. */
    private SendPhotoActivity share(String photoName, int width, String message, String... flags) throws Exception {
        // The height is half the width: 64 gives a 64 by 32 photo, and 4096 gives 4096 by 2048.
        File photo = TestSupport.photo(folder.getRoot(), photoName, width, width / 2);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Each flag key becomes an extra set to true; with no flags the screen gets a plain share.
        for (String flag : flags) intent.putExtra(flag, true);
        // setup() takes the activity through create, start and resume, so the message box exists
        // when the text is set afterwards.
        SendPhotoActivity activity = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.send_photo_edittext)).setText(message);
        return activity;
    }

    /** Runs the SendActivity that the screen started, to its end, and hands its result back. */
    private static SendActivity send(SendPhotoActivity screen) {
        // The intent the screen started, taken from the shadow's queue, so a second call would
        // return the next one.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        SendActivity sender = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        // SendActivity ends by calling finish(), so waiting for that means its result code is set
        // before it is read.
        TestSupport.waitFor(sender::isFinishing);
        // Null data is passed, so the screen gets only the result code; the tests then expect the
        // screen's toast and its finishing.
        shadowOf(screen).receiveResult(intent, shadowOf(sender).getResultCode(), null);
        return sender;
    }

    @Test
    public void menuSendUploadsToTheCloud() throws Exception {
        SendPhotoActivity screen = share("lake.jpg", 64, "At the lake");
        shadowOf(screen).clickMenuItem(R.id.send_ok);
        SendActivity sender = send(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
        // The server is looked up by the photo's file name and must hold the typed message.
        assertEquals("At the lake", sCloud.findMessage("lake.jpg"));
        assertEquals(screen.getString(R.string.share_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUploadTheCloudRefusesFails() throws Exception {
        // newFile makes an empty file, and the intent has no type; the asserts expect
        // RESULT_CANCELED, the failure toast and the screen still finishing.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(folder.newFile("empty.jpg")));
        SendPhotoActivity screen = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.send_ok);
        SendActivity sender = send(screen);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(sender).getResultCode());
        assertEquals(screen.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareOnlySendsTheFileItselfThroughTheChooser() throws Exception {
        SendPhotoActivity screen = share("reef.jpg", 64, "Reef", SendPhotoActivity.SHARE_ONLY_KEY);
        shadowOf(screen).clickMenuItem(R.id.send_ok);
        // SendActivity starts the chooser, not the screen, so the chooser is read from the
        // sender's shadow.
        Intent chooser = shadowOf(send(screen)).getNextStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertEquals(new File(folder.getRoot(), "reef.jpg").getPath(), ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Reef", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sCloud.findMessage("reef.jpg"));
    }

    @Test
    public void theAppButtonsShareTheLinkWithTheMessage() throws Exception {
        // Each row holds the button's view id as text, the expected package, and the expected
        // class, or null when the target is set by package alone and not by component.
        String[][] buttons = {{String.valueOf(R.id.check_whatsapp_friend), "com.whatsapp", null},
                {String.valueOf(R.id.check_friend), "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
                {String.valueOf(R.id.check_pengyouquan), "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"}};
        for (String[] button : buttons) {
            // A new screen is built on each pass, since the last one finished; both flags are set
            // so that all three buttons should show.
            SendPhotoActivity screen = share("hill.jpg", 64, "On the hill", SendPhotoActivity.SHARE_2_WHATSAPP, SendPhotoActivity.SHARE_2_WEIXIN);
            assertEquals(View.VISIBLE, screen.findViewById(Integer.parseInt(button[0])).getVisibility());
            screen.findViewById(Integer.parseInt(button[0])).performClick();
            Intent shared = shadowOf(send(screen)).getNextStartedActivity();

            assertEquals(Intent.ACTION_SEND, shared.getAction());
            // With no class in the row, the package is read from getPackage; otherwise it comes
            // from the explicit component.
            assertEquals(button[1], button[2] == null ? shared.getPackage() : shared.getComponent().getPackageName());
            if (button[2] != null) assertEquals(button[2], shared.getComponent().getClassName());
            // The text holds the message on its first line and the photo's cloud link on the
            // second, which starts with the server URL and ends in /hill.jpg.
            String[] text = shared.getStringExtra(Intent.EXTRA_TEXT).split("\n");
            assertEquals("On the hill", text[0]);
            assertTrue(text[1].startsWith(sCloud.getUrl()) && text[1].endsWith("/hill.jpg"));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void facebookUploadsAPanoramaWithTheLogo() throws Exception {
        // Long.MAX_VALUE as the expiry keeps isExpired false, and publish_actions is the
        // permission a photo post needs.
        AccessToken.setCurrentAccessToken(new AccessToken("2001", Collections.singleton("publish_actions"), Long.MAX_VALUE));
        SendPhotoActivity screen = share("pano.jpg", 4096, "Full circle", SendPhotoActivity.SHARE_2_FACEBOOK);
        shadowOf(screen).clickMenuItem(R.id.send_ok);
        TestSupport.waitFor(screen::isFinishing);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must show its progress bar for the upload.
        assertEquals(View.VISIBLE, dialog.getProgressBar().getVisibility());
        assertEquals(screen.getString(R.string.share_successful), ShadowToast.getTextOfLatestToast());
        // The last posted Graph object whose caption is the message; its source field holds the
        // uploaded bytes.
        JSONObject photo = GraphRequest.findGraphObject("caption", "Full circle");
        byte[] uploaded = (byte[]) photo.get("source");
        Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The width stays 4096, so the image was not scaled down.
        assertEquals(4096, bitmap.getWidth());
        // The & 0xff keeps the blue byte of the ARGB pixel. At the bottom centre (2048, 2047) it
        // must be under 0x40, which is dark, while at the top centre (2048, 0) it must stay above
        // 0xc0, which is bright.
        assertTrue((bitmap.getPixel(2048, 2047) & 0xff) < 0x40);
        assertTrue((bitmap.getPixel(2048, 0) & 0xff) > 0xc0);
        // No logo_ file may remain in the cache folder once the share is over.
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.startsWith("logo_")).length);
    }

    @Test
    public void facebookAsksForTheLoginThenRetriesTheUpload() throws Exception {
        // With no token at all, the screen must ask for a login before any upload.
        AccessToken.setCurrentAccessToken(null);
        SendPhotoActivity screen = share("dune.jpg", 64, "Dunes", SendPhotoActivity.SHARE_2_FACEBOOK);
        shadowOf(screen).clickMenuItem(R.id.send_ok);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.livestream_login_facebook), dialog.getContentView().getText().toString());
        // Answers the login as user 2002 holding publish_actions; the owner check below shows the
        // upload was retried under that new token.
        TestSupport.answerFacebookLogin(screen, "2002", "publish_actions");
        TestSupport.waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.share_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("2002", GraphRequest.findGraphObject("caption", "Dunes").optString("owner"));
    }

    @Test
    public void facebookWithoutPublishPermissionAsksForItAndFailsWhenRefused() throws Exception {
        // The token is valid but lacks publish_actions.
        AccessToken.setCurrentAccessToken(new AccessToken("2003", Collections.singleton("public_profile"), Long.MAX_VALUE));
        SendPhotoActivity screen = share("cliff.jpg", 64, "Cliff", SendPhotoActivity.SHARE_2_FACEBOOK);
        shadowOf(screen).clickMenuItem(R.id.send_ok);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.fb_request_publish_permission), dialog.getContentView().getText().toString());
        // The answer grants no permission, so the request is refused.
        TestSupport.answerFacebookLogin(screen, "2003");
        TestSupport.waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.share_failed) + "\n" + screen.getString(R.string.login_error),
                ShadowToast.getTextOfLatestToast());
        // Nothing was posted under that caption.
        assertNull(GraphRequest.findGraphObject("caption", "Cliff"));
    }
}
