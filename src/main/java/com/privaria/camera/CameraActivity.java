/*
 * Entry screen for live streaming. It creates the camera device and its control view, places the
 * view in the preview container, and hands both to CreateLiveStreamActivity through that class's
 * static fields. Each platform button starts that screen for a result with the chosen platform. A
 * successful result shows the broadcast's title and watch address.
 */
package com.privaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amgoo.amgoopanocam.R;
import com.privaria.device.VPaiDevice;

/**
 * The start: links to the camera, shows its view and offers a live stream on each platform.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_LIVE_STREAM = 1;

    private TextView mLiveInfoTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        VPaiDevice device = new VPaiDevice();
        CameraControlView cameraView = new CameraControlView(this, device);
        ((ViewGroup) findViewById(R.id.camera_preview)).addView(cameraView);
        // These static fields are how the live stream screen reaches this same device and view.
        // They are overwritten each time this screen is created.
        CreateLiveStreamActivity.sVPaiDevice = device;
        CreateLiveStreamActivity.sCameraControlView = cameraView;

        mLiveInfoTxt = (TextView) findViewById(R.id.txt_live_info);
        findViewById(R.id.btn_live_youtube).setOnClickListener(this);
        findViewById(R.id.btn_live_facebook).setOnClickListener(this);
        findViewById(R.id.btn_live_weibo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // YouTube is the fallback, so any clicked view other than the Facebook and Weibo buttons
        // starts a YouTube stream.
        int type = CreateLiveStreamActivity.LIVE_PLATFORM_YOUTUBE;
        if (v.getId() == R.id.btn_live_facebook) {
            type = CreateLiveStreamActivity.LIVE_PLATFORM_FACEBOOK;
        } else if (v.getId() == R.id.btn_live_weibo) {
            type = CreateLiveStreamActivity.LIVE_PLATFORM_WEIBO;
        }
        Intent intent = new Intent(this, CreateLiveStreamActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, REQUEST_LIVE_STREAM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for this request whose KEY_BROADCAST_LIVING extra is true updates the
        // text. A cancelled screen with no data, or a result without that flag, leaves the text as
        // it was.
        if (requestCode == REQUEST_LIVE_STREAM && data != null
                && data.getBooleanExtra(CreateLiveStreamActivity.KEY_BROADCAST_LIVING, false)) {
            mLiveInfoTxt.setText(getString(R.string.live_result,
                    data.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_TITLE),
                    data.getStringExtra(CreateLiveStreamActivity.KEY_BROADCAST_WATCH_URL)));
        }
    }
}
