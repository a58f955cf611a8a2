/*
 * Holds a single WBManager tied to the most recent context; asking with a different context
 * replaces it. It checks for a saved, unexpired Weibo token and starts SSO authorisation, whose
 * listener fires only once the screen forwards its activity result to the handler. On success the
 * token is saved, then the callback hears WBRequestOk followed by the user's id and name.
 * Cancellation and errors map to WBRequestCancel and WBRequestFail.
 */
package com.privaria.util.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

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
    private final SsoHandler mSsoHandler;

    public static synchronized WBManager getInstance(Context context) {
        // Contexts are compared by identity, so a new activity instance, even of the same class,
        // gets a new manager and a new SSO handler.
        if (sInstance == null || sInstance.mContext != context) sInstance = new WBManager(context);
        return sInstance;
    }

    private WBManager(Context context) {
        mContext = context;
        // Only an Activity context gets an SSO handler. With any other context, getSsoHandler
        // returns null.
        mSsoHandler = context instanceof Activity ? new SsoHandler((Activity) context) : null;
    }

    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    /** True with a saved token that has not expired. */
    public boolean checkIsAuthorizeWB() {
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(mContext);
        return token != null && token.isSessionValid();
    }

    /** Authorises, saves the token and answers WBRequestOk, then the user's info. */
    public void authorizeWB(final WBRequestCallback callback) {
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // A parsed token that is null or not session-valid counts as a failure, and
                // nothing is saved.
                if (token == null || !token.isSessionValid()) {
                    callback.WBRequestFail();
                    return;
                }
                AccessTokenKeeper.writeAccessToken(mContext, token);
                callback.WBRequestOk();
                callback.WBRequestWBUserInfoOk(new WBUserInfo(token.getUid(), token.getUserName()));
            }

            @Override
            public void onCancel() {
                callback.WBRequestCancel();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                callback.WBRequestFail();
            }
        });
    }
}
