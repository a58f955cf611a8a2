/*
 * Robolectric test of the launcher screen. It checks the camera preview and device links, then
 * checks that each platform button starts the live set-up screen with that platform's type.
 * Finally, it checks that a living result is shown as the title and watch address.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void theLauncherLinksTheCameraAndStartsEachPlatform() {
        // setup runs create, start and resume, so the views and static links exist before the
        // checks.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertSame(activity.findViewById(R.id.camera_preview), CreateLiveStreamActivity.sCameraControlView.getParent());
        assertNotNull(CreateLiveStreamActivity.sVPaiDevice);
        ShadowActivity shadow = shadowOf(activity);
        int[][] buttons = {{R.id.btn_live_youtube, CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE},
                {R.id.btn_live_facebook, CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK},
                {R.id.btn_live_weibo, CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO}};
        Intent started = null;
        // getNextStartedActivity takes each started intent in turn, so every click must start one;
        // started ends as the Weibo one.
        for (int[] button : buttons) {
            activity.findViewById(button[0]).performClick();
            started = shadow.getNextStartedActivity();
            assertEquals(CreateLiveStreamActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(button[1], started.getIntExtra("type", -1));
        }

        // Hands the launcher the result as if the last started screen had returned it.
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent(started)
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, true)
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_TITLE, "Summit")
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL, "https://example.com/live/1"));
        // The info text is the title and the watch address, joined by a newline.
        assertEquals("Live: Summit\nhttps://example.com/live/1",
                ((TextView) activity.findViewById(R.id.txt_live_info)).getText().toString());
    }
}
