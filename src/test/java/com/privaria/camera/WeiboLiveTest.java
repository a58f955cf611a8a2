/*
 * Robolectric tests of going live on Weibo from the set-up screen. The cases are a fresh single
 * sign-on authorisation, a token already saved, a failing start and a cancel while starting. Each
 * test builds the launcher, opens the Weibo screen, optionally switches privacy to Private and
 * taps Start with a title. The live room is read back through CreateLiveApi.getLive and compared
 * with the ids and address the app keeps in Config.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.amgoo.amgoopanocam.R;
import com.privaria.Config;
import com.privaria.TestSupport;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.weibolive.api.CreateLiveApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeiboLiveTest {
    @Before
    public void launcher() {
        Robolectric.buildActivity(CameraActivity.class).setup();
    }

    private static void saveToken(String uid) {
        // Saves a token for the given uid that expires one day later (86400000 ms from now).
        AccessTokenKeeper.writeAccessToken(RuntimeEnvironment.getApplication(),
                new Oauth2AccessToken("2.00weibo", uid, "Li Lei", System.currentTimeMillis() + 86400000));
    }

    private static CreateLiveStreamActivity openAndStart(boolean makePrivate) {
        Intent intent = new Intent().putExtra("type", CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);
        CreateLiveStreamActivity activity = Robolectric.buildActivity(CreateLiveStreamActivity.class, intent).setup().get();
        // Picking row 1 of the privacy dialog sets Private before Start.
        if (makePrivate) {
            activity.findViewById(R.id.view_livestream_privacy).performClick();
            shadowOf((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(1);
        }
        TestSupport.startLive(activity, "Lakeside");
        return activity;
    }

    /**
     * The room's id, room id and address must match Config, and that address must be both handed
     * back and pushed to by the camera.
     */
    private static JSONObject finishedLiveRoom(CreateLiveStreamActivity activity) {
        Intent result = TestSupport.livingResult(activity, CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);
        JSONObject room = CreateLiveApi.getLive(Config.weiboLiveId);
        assertEquals(room.optString("id"), result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_ID));
        assertEquals(room.optString("room_id"), Config.weiboRoomId);
        assertEquals(room.optString("url"), Config.weiboLiveUrl);
        assertEquals(Config.weiboLiveUrl, result.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL));
        assertEquals(Config.weiboLiveUrl, CreateLiveStreamActivity.sVPaiDevice.getLiveUrl());
        return room;
    }

    @Test
    public void authorisesThenGoesLiveOnWeibo() {
        CreateLiveStreamActivity activity = openAndStart(false);
        // With no saved token, Start opens Weibo authorisation; answering it lets the same Start
        // go on to create the room.
        ShadowActivity.IntentForResult authorise = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SsoHandler.ACTION_AUTHORIZE, authorise.intent.getAction());
        shadowOf(activity).receiveResult(authorise.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "2.00weibo")
                .putExtra("uid", "5712").putExtra("userName", "Li Lei").putExtra("expires_in", "86400"));

        JSONObject room = finishedLiveRoom(activity);
        // The default Public gives privacy 0, and the room is 1440 wide.
        assertEquals("0", room.optString("privacy"));
        assertEquals("1440", room.optString("width"));
    }

    @Test
    public void withASavedTokenGoesLiveDirectlyAndPrivately() {
        saveToken("5713");
        CreateLiveStreamActivity activity = openAndStart(true);
        // With a saved token, no authorisation activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Choosing Private gives privacy 1.
        assertEquals("1", finishedLiveRoom(activity).optString("privacy"));
    }

    @Test
    public void anErrorAnswerShowsTheFailure() {
        // Saves a token with no uid, and the test expects Start to fail.
        saveToken(null);
        CreateLiveStreamActivity activity = openAndStart(false);
        shadowOf(Looper.getMainLooper()).idle();

        // The failure shows in the progress dialog, which stays open, and the screen does not
        // finish.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.livestream_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelWhileStartingClosesTheRoomAndStopsTheCamera() throws Exception {
        saveToken("5714");
        openAndStart(false);
        // Idling starts the room creation; cameraLiveUrl waits until the camera pushes, and by
        // then Config holds the room's live id.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.cameraLiveUrl();
        String liveId = Config.weiboLiveId;
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cancelling must close the room and clear the camera's address; waitFor keeps the looper
        // running while the close call answers.
        TestSupport.waitFor(() -> "closed".equals(CreateLiveApi.getLive(liveId).optString("status")) && CreateLiveStreamActivity.sVPaiDevice.getLiveUrl() == null);
    }
}
