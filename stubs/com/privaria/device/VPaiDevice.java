package com.privaria.device;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the 360° camera, a device that can't be had here. It carries out the live stream
 * commands that CameraControlView sends, one at a time on its own link thread as the real link
 * answers, replies to each with the camera's JSON ({"ret":0}, or a non-zero ret for a command it
 * can't carry out) and then reports the live state that results: 1 pushing, 0 stopped.
 */
public class VPaiDevice {
    public static final String CMD_START_LIVE = "start_live";
    public static final String CMD_STOP_LIVE = "stop_live";

    public interface OnLiveStateListener {
        void onLiveStateChanged(int state);
    }

    private final ExecutorService mLink = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "camera-link");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile OnLiveStateListener mListener;
    private volatile String mLiveUrl;

    public void setOnLiveStateListener(OnLiveStateListener listener) {
        mListener = listener;
    }

    /** The address the camera pushes to, null while it is not live. */
    public String getLiveUrl() {
        return mLiveUrl;
    }

    public void sendCommand(final JSONObject cmd, final DeviceMessage.DeviceMessageCallback callback) {
        mLink.execute(new Runnable() {
            @Override
            public void run() {
                int ret = carryOut(cmd);
                if (callback != null) callback.onMessageResult("{\"ret\":" + ret + "}");
                OnLiveStateListener listener = mListener;
                if (ret == 0 && listener != null) listener.onLiveStateChanged(mLiveUrl != null ? 1 : 0);
            }
        });
    }

    private int carryOut(JSONObject cmd) {
        switch (cmd.optString("cmd")) {
            case CMD_START_LIVE:
                String url = cmd.optString("url");
                if (!url.contains("://")) return -1; // no address to push to
                if (cmd.optInt("width") <= 0 || cmd.optInt("height") <= 0) return -2;
                mLiveUrl = url;
                return 0;
            case CMD_STOP_LIVE:
                mLiveUrl = null;
                return 0;
            default:
                return -3;
        }
    }
}
