package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveSetupScreenTest {
    private CreateLiveStreamActivity open(int type) {
        Intent intent = new Intent().putExtra("type", type);
        CreateLiveStreamActivity activity = Robolectric.buildActivity(CreateLiveStreamActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theWeiboScreenShowsItsTitleAndLogo() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);

        TextView title = (TextView) activity.getActionBar().getCustomView();
        assertEquals("Weibo Live", title.getText().toString());
        assertEquals(R.drawable.wb_live_logo, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.livestream_platform_logo)).getDrawable()).getCreatedFromResId());
        assertFalse(activity.findViewById(R.id.view_livestream_account).isEnabled());
        assertEquals("720p", text(activity, R.id.txt_livestream_resolution));
        assertEquals("Public", text(activity, R.id.txt_livestream_privacy));
    }

    @Test
    public void theDialogsSetResolutionAndPrivacy() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);

        activity.findViewById(R.id.view_livestream_resolution).performClick();
        pickInLatestDialog(1);
        assertEquals("1080p", text(activity, R.id.txt_livestream_resolution));

        activity.findViewById(R.id.view_livestream_privacy).performClick();
        pickInLatestDialog(1);
        assertEquals("Private", text(activity, R.id.txt_livestream_privacy));
    }

    @Test
    public void backReportsNotLiving() {
        CreateLiveStreamActivity activity = open(CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, true));
    }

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
