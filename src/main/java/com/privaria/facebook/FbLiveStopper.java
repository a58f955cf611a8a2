/*
 * Ends a Facebook live video asynchronously. It posts end_live_video=true to the video's Graph API
 * node with the current access token, and the callback receives the response.
 */
package com.privaria.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

/** Ends a Facebook live video. */
public class FbLiveStopper {
    /** callback may be null. */
    public static void stop(String liveId, GraphRequest.Callback callback) {
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + liveId, params, HttpMethod.POST, callback).executeAsync();
    }
}
