package com.privaria.util.weibo;

/** The Weibo user that authorised the app. */
public class WBUserInfo {
    public final String uid;
    public final String screenName;

    public WBUserInfo(String uid, String screenName) {
        this.uid = uid;
        this.screenName = screenName;
    }
}
