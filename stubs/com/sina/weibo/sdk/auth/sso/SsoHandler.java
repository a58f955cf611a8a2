package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * STAND-IN for the Weibo SDK's SSO handler (Weibo sign-in can't be had here). authorize opens
 * Weibo's authorisation screen for result; authorizeCallBack takes its answer (extras
 * "access_token", "uid", "userName", "expires_in", or "error") to the listener.
 */
public class SsoHandler {
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        mActivity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener listener = mListener;
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) return;
        mListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("access_token") == null) {
            listener.onWeiboException(new WeiboException(data == null ? "no answer" : data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
