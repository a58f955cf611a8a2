/*
 * Robolectric tests of the live set-up screen apart from going live itself. They cover the Weibo
 * screen's title, logo and defaults, and the resolution and privacy pickers. They also cover
 * signing in from the account row for YouTube and Facebook, and leaving with Back. Each test opens
 * the screen with a platform type in its intent and idles the main looper before checking views.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.facebook.AccessToken;
import com.privaria.TestSupport;
import com.via.vpailib.vpaiinterface.YouTubeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveSetupScreenTest {
    private CreateLiveStreamActivity open(int type) {
        Intent intent = new Intent().putExtra("type", type);
        // setup runs create, start and resume; the idle then runs work the screen posted to the
        // main thread.
        CreateLiveStreamActivity activity = Robolectric.buildActivity(CreateLiveStreamActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theWeiboScreenShowsItsTitleAndLogo() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);

        // The screen title is the action bar's custom view.
        TextView title = (TextView) activity.getActionBar().getCustomView();
        assertEquals("Weibo Live", title.getText().toString());
        // Compares the logo's source resource id rather than its pixels.
        assertEquals(R.drawable.wb_live_logo, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.livestream_platform_logo)).getDrawable()).getCreatedFromResId());
        // On Weibo the account row is disabled.
        assertFalse(activity.findViewById(R.id.view_livestream_account).isEnabled());
        // Defaults before any choice: 720p and Public.
        assertEquals("720p", text(activity, R.id.txt_livestream_resolution));
        assertEquals("Public", text(activity, R.id.txt_livestream_privacy));
    }

    @Test
    public void theDialogsSetResolutionAndPrivacy() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);

        activity.findViewById(R.id.view_livestream_resolution).performClick();
        // Row 1 of the resolution list is 1080p; row 1 of the privacy list is Private.
        pickInLatestDialog(1);
        assertEquals("1080p", text(activity, R.id.txt_livestream_resolution));

        activity.findViewById(R.id.view_livestream_privacy).performClick();
        pickInLatestDialog(1);
        assertEquals("Private", text(activity, R.id.txt_livestream_privacy));
    }

    @Test
    public void theAccountRowSignsInToYouTubeAndToFacebook() {
        CreateLiveStreamActivity youtube = open(CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE);
        ShadowActivity shadow = shadowOf(youtube);
        // The YouTube screen opens an activity for result on its own; waitFor runs the looper
        // until it appears, and it is answered as cancelled.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The account row then opens the picker with REQUEST_LOGIN_YOUTUBE, and the picked name
        // appears in the email field.
        youtube.findViewById(R.id.view_livestream_account).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(YouTubeApi.REQUEST_LOGIN_YOUTUBE, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "kim@example.com"));
        assertEquals("kim@example.com", text(youtube, R.id.txt_livestream_user_email));

        // Without a current token, the Facebook screen opens its login as soon as it is shown.
        AccessToken.setCurrentAccessToken(null);
        CreateLiveStreamActivity facebook = open(CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK);
        ShadowActivity fbShadow = shadowOf(facebook);
        // Cancelling that first login leaves the not-logged-in text in the user name field.
        fbShadow.receiveResult(fbShadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(facebook.getString(R.string.livestream_err_not_login), text(facebook, R.id.txt_livestream_user_name));
        // The account row opens the login again, and answering it shows the profile name in the
        // email field.
        facebook.findViewById(R.id.view_livestream_account).performClick();
        TestSupport.answerFacebookLogin(facebook, "3001", "public_profile");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jane Roe", text(facebook, R.id.txt_livestream_user_email));
    }

    @Test
    public void backReportsNotLiving() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);
        // Back must finish with RESULT_OK and the living flag false; the default true makes a
        // missing flag fail the check.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, true));
    }

    /**
     * Clicks a row in the latest dialog's list, then checks that the pick closed the dialog.
     */
    private static void pickInLatestDialog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) shadowOf(dialog).getView();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static String text(CreateLiveStreamActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
