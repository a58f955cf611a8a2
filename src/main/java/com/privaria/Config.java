package com.privaria;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the open activities and the Weibo live room that was started last.
 */
public class Config {
    public static String weiboLiveId;
    public static String weiboRoomId;
    public static String weiboLiveUrl;

    private static final Config sInstance = new Config();
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static Config getInstance() {
        return sInstance;
    }

    /** Keeps the open activities; finished ones are dropped as new ones come. */
    public void addActivity(Activity activity) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (mActivities.get(i).isFinishing()) mActivities.remove(i);
        }
        mActivities.add(activity);
    }
}
