/*
 * Posts a local photo with a caption to the signed-in user's Facebook photos through the Graph
 * API. Without an unexpired token that holds publish_actions, it reports the failure and starts
 * the Facebook login for that permission. Otherwise it reads the whole file into memory and sends
 * it as the "source" parameter. Progress, success or failure is then forwarded to the callback.
 */
package com.privaria.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class SocialShareUtil {
    private static final String FB_PUBLISH_PERMISSION = "publish_actions";

    /**
     * err_code of onFailure: -2 not signed in to Facebook and -3 no permission to publish (both
     * open the Facebook login for the activity, whose result comes back to it), -4 the upload
     * failed.
     */
    public interface OnFacebookUploadCallback {
        void onFailure(int err_code, String err);

        void onSuccess();

        void onProgress(long current, long max);
    }

    /** Uploads a photo (a file Uri) with its caption to the signed-in user's Facebook photos. */
    public static void uploadPhoto2Facebook(Uri photo, String caption, Activity activity,
                                            final OnFacebookUploadCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired or missing token counts as not logged in and gives -2, while a valid token
        // lacking publish_actions gives -3. In both cases the callback is told first, then the
        // login opens.
        boolean loggedIn = token != null && !token.isExpired();
        if (!loggedIn || !token.getPermissions().contains(FB_PUBLISH_PERMISSION)) {
            callback.onFailure(loggedIn ? -3 : -2, loggedIn ? "no publish permission" : "not logged in");
            LoginManager.getInstance().logInWithPublishPermissions(activity, Collections.singletonList(FB_PUBLISH_PERMISSION));
            return;
        }
        Bundle params = new Bundle();
        // The whole photo is buffered in a byte array for the request, so memory use grows with
        // file size. A read error ends with -4 and no request is sent.
        try (InputStream in = new FileInputStream(photo.getPath())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Util.copy(in, bytes);
            params.putByteArray("source", bytes.toByteArray());
        } catch (IOException e) {
            callback.onFailure(-4, e.getMessage());
            return;
        }
        params.putString("caption", caption);
        new GraphRequest(token, "me/photos", params, HttpMethod.POST, new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A Graph error in the response gives -4 with its message, and anything else
                // counts as success.
                if (response.getError() != null) {
                    callback.onFailure(-4, response.getError().getErrorMessage());
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onProgress(long current, long max) {
                callback.onProgress(current, max);
            }
        }).executeAsync();
    }
}
