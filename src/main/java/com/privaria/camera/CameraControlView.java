/*
 * View, black by default, that drives the camera's live streaming. It builds start and stop
 * commands as JSON and sends them through the VPaiDevice. Command replies and live state changes
 * from the device are re-posted to the main thread, where the registered callbacks run. The status
 * callback may be replaced or cleared at any time.
 */
package com.privaria.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The camera's view. It sends the live stream commands to the camera and hands the camera's
 * replies and live states to the main thread.
 */
public class CameraControlView extends View {
    /** state: 1 pushing / live, 0 stopped, any other value failed. */
    public interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int state);
    }

    private final VPaiDevice mDevice;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The posted runnable reads this once into a local, so its null check and its call use the
     * same value. While it is null, state changes are dropped.
     */
    private volatile OnLiveStreamStatusCallback mStatusCallback;

    public CameraControlView(Context context, VPaiDevice device) {
        super(context);
        mDevice = device;
        setBackgroundColor(Color.BLACK);
        device.setOnLiveStateListener(new VPaiDevice.OnLiveStateListener() {
            @Override
            public void onLiveStateChanged(final int state) {
                // Posting to the main looper makes the status callback run on the main thread,
                // whichever thread the device reports from.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnLiveStreamStatusCallback callback = mStatusCallback;
                        if (callback != null) callback.onLiveStreamStatusChanged(state);
                    }
                });
            }
        });
    }

    public void setOnLiveStreamStatusCallback(OnLiveStreamStatusCallback callback) {
        mStatusCallback = callback;
    }

    public void startLiveStream(String url, String id, int width, int height, String title, long timeMs,
                                DeviceMessage.DeviceMessageCallback callback) {
        // A LinkedHashMap yields the keys in the order they are put, with "cmd" first. The whole
        // map becomes a single JSON object holding the command, address, id, size, title and time.
        Map<String, Object> cmd = new LinkedHashMap<String, Object>();
        cmd.put("cmd", VPaiDevice.CMD_START_LIVE);
        cmd.put("url", url);
        cmd.put("id", id);
        cmd.put("width", width);
        cmd.put("height", height);
        cmd.put("title", title);
        cmd.put("time", timeMs);
        send(cmd, callback);
    }

    public void stopLiveStream(String id, DeviceMessage.DeviceMessageCallback callback) {
        Map<String, Object> cmd = new LinkedHashMap<String, Object>();
        cmd.put("cmd", VPaiDevice.CMD_STOP_LIVE);
        cmd.put("id", id);
        send(cmd, callback);
    }

    private void send(Map<String, Object> cmd, final DeviceMessage.DeviceMessageCallback callback) {
        // With a null callback the device is given null and no reply is delivered. Otherwise the
        // wrapper re-posts the reply string to the main thread before calling the caller's
        // callback.
        mDevice.sendCommand(new JSONObject(cmd), callback == null ? null : new DeviceMessage.DeviceMessageCallback() {
            @Override
            public void onMessageResult(final String msg) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessageResult(msg);
                    }
                });
            }
        });
    }
}
