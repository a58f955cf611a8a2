/*
 * Robolectric tests of going live on Facebook from the set-up screen. Each test starts signed out
 * and builds the launcher so the camera device is linked. It then answers the Facebook logins the
 * screen opens: public_profile on opening and publish_actions at the first Start. The live video's
 * state is read back with GraphRequest.findGraphObject, and the camera's push address is read from
 * the linked device.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.privaria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookLiveTest {
    /**
     * JUnit builds a new instance per test, so the counter gives each test its own user id: the
     * first gets 101, the second 102, the tenth 1010.
     */
    private static int sUsers;
    /** Each test's own Facebook user. */
    private final String mUserId = "10" + ++sUsers;

    @Before
    public void signedOutWithACamera() {
        // Clearing the SDK's current token and profile makes the screen ask for a login anew.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        Robolectric.buildActivity(CameraActivity.class).setup();
    }

    /** Opens the Facebook screen and answers the login it opens as the user would. */
    private CreateLiveStreamActivity openSignedIn() {
        Intent intent = new Intent().putExtra("type", CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK);
        CreateLiveStreamActivity activity = Robolectric.buildActivity(CreateLiveStreamActivity.class, intent).setup().get();
        grantInLogin(activity, "public_profile");
        return activity;
    }

    private void grantInLogin(CreateLiveStreamActivity activity, String... permissions) {
        // Peeks rather than takes, so the login request is still there for answerFacebookLogin to
        // answer.
        assertEquals(Arrays.asList(permissions), shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
        TestSupport.answerFacebookLogin(activity, mUserId, permissions);
        // Runs the queued main-thread work so the screen has handled the login before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen, signs in and grants publish_actions at the first Start. */
    private CreateLiveStreamActivity openReadyToLive() {
        CreateLiveStreamActivity activity = openSignedIn();
        // This first Start only triggers the publish_actions login; the live video is made at the
        // next Start.
        TestSupport.startLive(activity, "Harbour");
        grantInLogin(activity, "publish_actions");
        return activity;
    }

    @Test
    public void goesLiveOnFacebook() {
        CreateLiveStreamActivity activity = openReadyToLive();
        assertEquals("Jane Roe", ((TextView) activity.findViewById(R.id.txt_livestream_user_email)).getText().toString());

        TestSupport.startLive(activity, "Harbour");
        Intent result = TestSupport.livingResult(activity, CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK);
        String liveId = result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_ID);
        // The returned id must name a live video whose Graph status is LIVE.
        assertEquals("LIVE", GraphRequest.findGraphObject("id", liveId).optString("status"));
        // The returned address is a fixed RTMP prefix followed by the live id, and the camera must
        // push to that same address.
        assertEquals("rtmp://live-api.facebook.com:80/rtmp/" + liveId, result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL));
        assertEquals(result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL), CreateLiveStreamActivity.sVPaiDevice.getLiveUrl());
        assertEquals("Harbour", result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_TITLE));
    }

    @Test
    public void cancelWhileStartingEndsTheLiveVideo() throws Exception {
        CreateLiveStreamActivity activity = openReadyToLive();
        TestSupport.startLive(activity, "Harbour");
        // Idling lets the screen create the video; cameraLiveUrl then waits without running the
        // looper, and the address's last path segment is the live id.
        shadowOf(Looper.getMainLooper()).idle();
        String liveId = Uri.parse(TestSupport.cameraLiveUrl()).getLastPathSegment();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The progress dialog's positive button cancels; the video must reach status VOD and the
        // camera's address must be cleared.
        TestSupport.waitFor(() -> "VOD".equals(GraphRequest.findGraphObject("id", liveId).optString("status")) && CreateLiveStreamActivity.sVPaiDevice.getLiveUrl() == null);
    }

    @Test
    public void aBlankTitleOrALiveVideoWithoutStreamAddressFails() throws Exception {
        CreateLiveStreamActivity activity = openReadyToLive();
        // A title of a single space is refused with the empty-title toast.
        TestSupport.startLive(activity, " ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.live_err_title_not_empty), ShadowToast.getTextOfLatestToast());

        Bundle onAir = new Bundle();
        onAir.putString("status", "LIVE_NOW");
        // Creates a video already LIVE_NOW for this user straight through the Graph API before the
        // next Start.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + mUserId + "/live_videos", onAir, HttpMethod.POST, null).executeAsync();
        TestSupport.startLive(activity, "Harbour");
        shadowOf(Looper.getMainLooper()).idle();

        // The failure message stays in the progress dialog and the screen does not finish.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.livestream_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
