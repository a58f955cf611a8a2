package com.via.vpailib.vpaiinterface;

/** A YouTube live broadcast: its id, where the camera pushes to, where it is watched and its life status. */
public class EventData {
    private final String mId;
    private final String mIngestionAddress;
    private final String mWatchUri;
    private final String mLifeStatus;

    EventData(String id, String ingestionAddress, String watchUri, String lifeStatus) {
        mId = id;
        mIngestionAddress = ingestionAddress;
        mWatchUri = watchUri;
        mLifeStatus = lifeStatus;
    }

    public String getId() {
        return mId;
    }

    public String getIngestionAddress() {
        return mIngestionAddress;
    }

    public String getWatchUri() {
        return mWatchUri;
    }

    public String getLifeStatus() {
        return mLifeStatus;
    }
}
