package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.privaria.TestSupport;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final List<String> mReplies = new ArrayList<String>();
    private final List<Integer> mStates = new ArrayList<Integer>();

    private final DeviceMessage.DeviceMessageCallback mReply = new DeviceMessage.DeviceMessageCallback() {
        @Override
        public void onMessageResult(String msg) {
            mReplies.add(msg);
        }
    };

    @Test
    public void theLauncherLinksTheCameraAndStartsEachPlatform() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertSame(activity.findViewById(R.id.camera_preview), CreateLiveStreamActivity.sCameraControlView.getParent());
        assertNotNull(CreateLiveStreamActivity.sVPaiDevice);
        ShadowActivity shadow = shadowOf(activity);
        int[][] buttons = {{R.id.btn_live_youtube, CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE},
                {R.id.btn_live_facebook, CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK},
                {R.id.btn_live_weibo, CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO}};
        Intent started = null;
        for (int[] button : buttons) {
            activity.findViewById(button[0]).performClick();
            started = shadow.getNextStartedActivity();
            assertEquals(CreateLiveStreamActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(button[1], started.getIntExtra("type", -1));
        }

        shadow.receiveResult(started, Activity.RESULT_OK, new Intent(started)
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, true)
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_TITLE, "Summit")
                .putExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL, "https://example.com/live/1"));
        assertEquals("Live: Summit\nhttps://example.com/live/1",
                ((TextView) activity.findViewById(R.id.txt_live_info)).getText().toString());
    }

    @Test
    public void theCameraAnswersAStartThenAStop() {
        VPaiDevice device = new VPaiDevice();
        CameraControlView view = new CameraControlView(RuntimeEnvironment.getApplication(), device);
        view.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
            @Override
            public void onLiveStreamStatusChanged(int state) {
                mStates.add(state);
            }
        });

        view.startLiveStream("rtmp://a.example.com/live/key", "b1", 1440, 720, "Summit", 0, mReply);
        TestSupport.waitFor(() -> mStates.size() == 1);
        assertEquals("{\"ret\":0}", mReplies.get(0));
        assertEquals(Integer.valueOf(1), mStates.get(0));
        assertEquals("rtmp://a.example.com/live/key", device.getLiveUrl());

        view.stopLiveStream("b1", null);
        TestSupport.waitFor(() -> mStates.size() == 2);
        assertEquals(Integer.valueOf(0), mStates.get(1));
        assertNull(device.getLiveUrl());
    }

    @Test
    public void aStartWithoutAnAddressFails() throws Exception {
        VPaiDevice device = new VPaiDevice();
        CameraControlView view = new CameraControlView(RuntimeEnvironment.getApplication(), device);

        view.startLiveStream(null, "b1", 1440, 720, "Summit", 0, mReply);
        TestSupport.waitFor(() -> mReplies.size() == 1);
        assertEquals(-1, new JSONObject(mReplies.get(0)).optInt("ret"));
        assertNull(device.getLiveUrl());
    }
}
