package com.privaria.util.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.a.a_2;

/**
 * Weibo authorisation for one screen: the saved token, and a new authorisation through the SSO
 * handler, whose result the screen forwards to getSsoHandler().
 */
public class WBManager {
    public interface WBRequestCallback {
        void WBRequestOk();

        void WBRequestWBUserInfoOk(WBUserInfo wbUserInfo);

        void WBRequestCancel();

        void WBRequestFail();
    }

    private static WBManager sInstance;

    private final Context mContext;
    private final a_2 mSsoHandler;

    public static synchronized WBManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) sInstance = new WBManager(context);
        return sInstance;
    }

    private WBManager(Context context) {
        mContext = context;
        mSsoHandler = context instanceof Activity ? new a_2((Activity) context) : null;
    }

    public a_2 getSsoHandler() {
        return mSsoHandler;
    }

    /** True with a saved token that has not expired. */
    public boolean checkIsAuthorizeWB() {
        Oauth2AccessToken token = com.sina.weibo.sdk.auth.a_2.a(mContext);
        return token != null && token.isSessionValid();
    }

    /** Authorises, saves the token and answers WBRequestOk, then the user's info. */
    public void authorizeWB(final WBRequestCallback callback) {
        mSsoHandler.authorize(new a_2.AuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                if (token == null || !token.isSessionValid()) {
                    callback.WBRequestFail();
                    return;
                }
                com.sina.weibo.sdk.auth.a_2.a(mContext, token);
                callback.WBRequestOk();
                callback.WBRequestWBUserInfoOk(new WBUserInfo(token.getUid(), token.getUserName()));
            }

            @Override
            public void onCancel() {
                callback.WBRequestCancel();
            }

            @Override
            public void onWeiboException(com.sina.weibo.sdk.b.a_2 e) {
                callback.WBRequestFail();
            }
        });
    }
}
