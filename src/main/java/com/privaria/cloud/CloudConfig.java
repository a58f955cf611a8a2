package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.privaria.VPaiApplication;

/** The app's cloud: its address and the signed-in user. */
public class CloudConfig {
    /** Setting: the address of the app's cloud. */
    public static final String CLOUD_SERVER_SETTING = "cloud.server";
    /** A placeholder: the cloud's real address isn't known here; the setting points it elsewhere. */
    public static final String DEFAULT_CLOUD_SERVER = "https://unknown-cloud-server.invalid/";

    public static String getServerUrl() {
        return System.getProperty(CLOUD_SERVER_SETTING, DEFAULT_CLOUD_SERVER);
    }

    public static CloudUser curUser() {
        return new CloudUser(VPaiApplication.getContext().getSharedPreferences("cloud_user", Context.MODE_PRIVATE));
    }

    /** The user as kept in the app's preferences: how they signed in to the cloud, and the Facebook live login. */
    public static class CloudUser {
        private static final String KEY_LOGIN_TYPE = "login_type";
        private static final String KEY_FB_LIVE_LOGIN = "fb_live_login";

        private final SharedPreferences mPrefs;

        CloudUser(SharedPreferences prefs) {
            mPrefs = prefs;
        }

        public boolean isFBLogin() {
            return mPrefs.getBoolean(KEY_FB_LIVE_LOGIN, false);
        }

        public void setFBLogin(boolean login) {
            mPrefs.edit().putBoolean(KEY_FB_LIVE_LOGIN, login).apply();
        }

        public boolean isWXLogin() {
            return "wx".equals(mPrefs.getString(KEY_LOGIN_TYPE, null));
        }

        public boolean isLINELogin() {
            return "line".equals(mPrefs.getString(KEY_LOGIN_TYPE, null));
        }
    }
}
