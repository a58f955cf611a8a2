package com.sina.weibo.sdk.auth.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * STAND-IN for the Weibo SDK's SSO handler (Weibo sign-in can't be had here). authorize opens
 * Weibo's authorisation screen for result; a(requestCode, resultCode, data) takes its answer
 * (extras "access_token", "uid", "userName", "expires_in", or "error") to the listener.
 */
public class a_2 {
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    public interface AuthListener {
        void onComplete(Bundle values);

        void onCancel();

        void onWeiboException(com.sina.weibo.sdk.b.a_2 e);
    }

    private final Activity mActivity;
    private AuthListener mListener;

    public a_2(Activity activity) {
        mActivity = activity;
    }

    public void authorize(AuthListener listener) {
        mListener = listener;
        mActivity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE_SSO_AUTH);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        AuthListener listener = mListener;
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) return;
        mListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra("access_token") == null) {
            listener.onWeiboException(new com.sina.weibo.sdk.b.a_2(data == null ? "no answer" : data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
