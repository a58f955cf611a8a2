/*
 * Closes a Weibo live room by its id through the live API client, built from the app key and the
 * access token saved on the device.
 */
package com.privaria.weibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.net.RequestListener;
import com.weibolive.api.CreateLiveApi;

/** Closes a Weibo live room. */
public class WeiboLiveStopper {
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    /** listener may be null. */
    public static void stop(String liveId, Context context, RequestListener listener) {
        // The client is built anew on each call, so it always uses the token saved at that moment.
        new CreateLiveApi(context.getApplicationContext(), WEIBO_APP_KEY, AccessTokenKeeper.readAccessToken(context))
                .closeLive(liveId, listener);
    }
}
