package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/** STAND-IN for the Weibo SDK's keeper of the access token, in the app's preferences. */
public class AccessTokenKeeper {
    private static final String PREFS = "com_weibo_sdk_android";

    /** The saved token, null when there is none. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        return token == null ? null : new Oauth2AccessToken(token, prefs.getString("uid", null),
                prefs.getString("userName", null), prefs.getLong("expires_time", 0));
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.getToken()).putString("uid", token.getUid())
                .putString("userName", token.getUserName()).putLong("expires_time", token.getExpiresTime()).apply();
    }
}
