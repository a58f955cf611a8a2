package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** STAND-IN for the Weibo SDK's access token: the user's id and name, the token, its expiry. */
public class Oauth2AccessToken {
    private final String mToken;
    private final String mUid;
    private final String mUserName;
    private final long mExpiresTime;

    public Oauth2AccessToken(String token, String uid, String userName, long expiresTime) {
        mToken = token;
        mUid = uid;
        mUserName = userName;
        mExpiresTime = expiresTime;
    }

    /** The token of an authorisation's answer: "access_token", "uid", "userName", "expires_in" (s). */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        String token = values.getString("access_token");
        if (token == null || token.isEmpty()) return null;
        long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        return new Oauth2AccessToken(token, values.getString("uid"), values.getString("userName"),
                System.currentTimeMillis() + expiresIn * 1000);
    }

    public boolean isSessionValid() {
        return !mToken.isEmpty() && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    public String getUserName() {
        return mUserName;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }
}
