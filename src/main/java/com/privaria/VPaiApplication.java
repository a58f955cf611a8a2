/*
 * Sets up app-wide services when the process starts. It keeps the application context for static
 * access, builds the toast helper and initialises the YouTube API with its root address. Toasts
 * requested from any thread are queued to the main thread.
 */
package com.privaria;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.api.services.youtube.YouTube;
import com.via.vpailib.vpaiinterface.YouTubeApi;

public class VPaiApplication extends Application {
    /** Setting: the YouTube Data API's root address. */
    public static final String YOUTUBE_ROOT_SETTING = "youtube.api.root";

    public static ToastHelper toastHelper;
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // sContext and toastHelper are only set here, so getContext and showToast see null until
        // the application has been created.
        sContext = this;
        toastHelper = new ToastHelper(this);
        // The root is the system property youtube.api.root when it is set, otherwise the YouTube
        // library's default root URL.
        YouTubeApi.init(this, System.getProperty(YOUTUBE_ROOT_SETTING, YouTube.DEFAULT_ROOT_URL));
    }

    public static Context getContext() {
        return sContext;
    }

    public static void showToast(int resId) {
        toastHelper.show(resId, Toast.LENGTH_SHORT);
    }

    /** Shows toasts on the main thread, whichever thread asks. */
    public static class ToastHelper {
        private final Context mContext;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        ToastHelper(Context context) {
            mContext = context;
        }

        public void show(int resId, int duration) {
            show(mContext.getString(resId), duration);
        }

        public void show(String msg) {
            show(msg, Toast.LENGTH_SHORT);
        }

        public void show(final String msg, final int duration) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, msg, duration).show();
                }
            });
        }
    }
}
