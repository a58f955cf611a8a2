package com.privaria.device;

/** A message exchanged with the camera. */
public class DeviceMessage {
    /** Receives the camera's JSON reply to a command; "ret" is 0 on success. */
    public interface DeviceMessageCallback {
        void onMessageResult(String msg);
    }
}
