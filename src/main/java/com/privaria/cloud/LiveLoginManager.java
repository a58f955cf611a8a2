package com.privaria.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.facebook.login.LoginManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;

/**
 * Signs in to a live platform for the cloud user. The screen that starts the login posts its
 * result as a CloudView.LoginFBLiveEvent; the answer goes to the callback on the screen's handler.
 */
public class LiveLoginManager {
    public interface LiveLoginCallback {
        void onLiveLoginResponse(Object object);

        void onLiveLogoutResponse();
    }

    private static LiveLoginManager sManager;

    private Context mContext;
    private Handler mHandler;
    private LiveLoginCallback mFacebookCallback;

    public static synchronized LiveLoginManager getManager(Context context, Handler handler) {
        if (sManager == null) {
            sManager = new LiveLoginManager();
            EventBus.getDefault().register(sManager);
        }
        sManager.mContext = context;
        sManager.mHandler = handler;
        return sManager;
    }

    /** Starts the Facebook login for the screen (the context). */
    public void doFacebookLiveLogin(LiveLoginCallback callback) {
        mFacebookCallback = callback;
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Collections.singletonList("public_profile"));
    }

    @Subscribe
    public void onLoginFBLiveEvent(final CloudView.LoginFBLiveEvent event) {
        final LiveLoginCallback callback = mFacebookCallback;
        if (callback == null) return;
        mFacebookCallback = null;
        if (event.loginResult != null) CloudConfig.curUser().setFBLogin(true);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.loginResult != null) {
                    callback.onLiveLoginResponse(event.loginResult);
                } else {
                    callback.onLiveLogoutResponse();
                }
            }
        });
    }
}
