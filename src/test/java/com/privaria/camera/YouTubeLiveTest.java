/*
 * Robolectric tests of going live on YouTube against a local YouTubeApiServer, whose root address
 * reaches the app through a system property. Before each test, the shadow account manager gets a
 * Google account with its own token, GET_ACCOUNTS is granted and the launcher is built. The
 * YouTube screen then opens the account picker by itself. The server keeps broadcasts, found by
 * title, and turns live streaming on per token; the tests enable it or leave it off.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.privaria.TestSupport;
import com.privaria.VPaiApplication;
import com.privaria.stubs.YouTubeApiServer;
import com.via.vpailib.vpaiinterface.YouTubeApi;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLiveTest {
    private static final String ACCOUNT = "jane@example.com";
    private static YouTubeApiServer sServer;
    /**
     * JUnit makes a new instance per test, so the counter gives each test a token ending in 1, 2
     * and so on, and the server treats each as its own channel.
     */
    private static int sChannels;
    /** Each test's own channel. */
    private final String mToken = "ya29.jane." + ++sChannels;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, and its root is published under the app's setting name
        // before any test builds the app.
        sServer = YouTubeApiServer.start();
        System.setProperty(VPaiApplication.YOUTUBE_ROOT_SETTING, sServer.getRootUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Stopped once after all tests.
        sServer.stop();
    }

    @Before
    public void deviceWithAGoogleAccount() {
        Account account = new Account(ACCOUNT, "com.google");
        // Adds the account with a ready token of the type YouTubeApi asks for, so
        // blockingGetAuthToken returns mToken without prompting.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, YouTubeApi.AUTH_TOKEN_TYPE, mToken);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The launcher links the camera device that the set-up screen uses.
        Robolectric.buildActivity(CameraActivity.class).setup();
    }

    private CreateLiveStreamActivity open() {
        Intent intent = new Intent().putExtra("type", CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE);
        return Robolectric.buildActivity(CreateLiveStreamActivity.class, intent).setup().get();
    }

    /** The user picks the account in the account picker that the screen opened. */
    private void pickAccount(CreateLiveStreamActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // The picker opens after work off the main thread, so waitFor runs the looper until it
        // appears; the answer carries the account name.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(YouTubeApi.REQUEST_LOGIN_YOUTUBE, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    }

    /** Opens the YouTube screen; the account picker opens by itself and the user picks the account. */
    private CreateLiveStreamActivity openSignedIn() {
        CreateLiveStreamActivity activity = open();
        pickAccount(activity);
        return activity;
    }

    @Test
    public void goesLiveOnYouTube() throws Exception {
        // Live streaming is enabled for this test's token only.
        sServer.enableLiveStreaming(mToken);
        CreateLiveStreamActivity activity = openSignedIn();
        // The email field shows the full account name, and the user-name field shows the part
        // before @.
        assertEquals(ACCOUNT, ((TextView) activity.findViewById(R.id.txt_livestream_user_email)).getText().toString());
        assertEquals("jane", ((TextView) activity.findViewById(R.id.txt_livestream_user_name)).getText().toString());

        TestSupport.startLive(activity, "Summit at dawn");
        Intent result = TestSupport.livingResult(activity, CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE);
        String id = result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_ID);
        // The server's broadcast, found by title, must carry the returned id and be live and
        // public, public being the default privacy.
        JSONObject broadcast = sServer.findBroadcast("Summit at dawn");
        assertEquals(broadcast.getString("id"), id);
        assertEquals("live", broadcast.getJSONObject("status").getString("lifeCycleStatus"));
        assertEquals("public", broadcast.getJSONObject("status").getString("privacyStatus"));
        assertEquals("Summit at dawn", result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_TITLE));
        // The watch address is the fixed watch prefix followed by the id.
        assertEquals("https://www.youtube.com/watch?v=" + id, result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL));
        // The publish time is only checked to be set.
        assertTrue(result.getLongExtra(CreateLiveStreamActivity.KEY_BROADCAST_PUBLISH_TIME, 0) > 0);
        // The camera must push to a YouTube RTMP address.
        assertTrue(CreateLiveStreamActivity.sVPaiDevice.getLiveUrl().startsWith("rtmp://a.rtmp.youtube.com/live2/"));
    }

    @Test
    public void startAsksForThePermissionThenTheAccountThenATitle() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        CreateLiveStreamActivity activity = open();
        // getNext rather than peekNext takes the picker request off the queue before Start.
        TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        TestSupport.startLive(activity, "Summit");
        // With GET_ACCOUNTS denied, Start asks for that permission instead of going on.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Once the permission is granted, Start opens the account picker, which is then answered.
        TestSupport.startLive(activity, "Summit");
        pickAccount(activity);
        // A title of only spaces is refused with a toast, and the screen stays open.
        TestSupport.startLive(activity, "   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.live_err_title_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aChannelWithoutLiveStreamingGetsTheEnableDialog() {
        CreateLiveStreamActivity activity = openSignedIn();
        TestSupport.startLive(activity, "Summit");
        // ProgressDialog is itself an AlertDialog, so the wait excludes it to find the enable
        // dialog; this token has live streaming off.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog asks to enable live streaming, and the camera never gets an address.
        assertEquals(activity.getString(R.string.enable_live_stream), shadowOf(dialog).getMessage().toString());
        assertNull(CreateLiveStreamActivity.sVPaiDevice.getLiveUrl());
    }

    @Test
    public void cancelWhileStartingEndsTheBroadcastAndStopsTheCamera() throws Exception {
        sServer.enableLiveStreaming(mToken);
        CreateLiveStreamActivity activity = openSignedIn();
        TestSupport.startLive(activity, "Cancelled summit");
        // Waits until the server shows the broadcast live, so the cancel hits a running broadcast.
        TestSupport.waitFor(() -> "live".equals(lifeCycleStatus("Cancelled summit")));

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling must move the broadcast to complete and clear the camera's address, while the
        // screen stays open.
        TestSupport.waitFor(() -> "complete".equals(lifeCycleStatus("Cancelled summit"))
                && CreateLiveStreamActivity.sVPaiDevice.getLiveUrl() == null);
        assertFalse(activity.isFinishing());
    }

    private static String lifeCycleStatus(String title) {
        JSONObject broadcast = sServer.findBroadcast(title);
        // null while the server has no broadcast with that title, so waitFor keeps polling.
        return broadcast == null ? null : broadcast.optJSONObject("status").optString("lifeCycleStatus");
    }
}
