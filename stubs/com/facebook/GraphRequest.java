package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the Facebook SDK's Graph request together with the Graph server, which can't be
 * had here. executeAsync answers on the main thread, computed from the request, the token and
 * the objects posted before:
 * - POST /{user-id}/live_videos (publish_actions): a new live video, its "id" and, while the user
 *   has no other live video on air, the "stream_url" to push to;
 * - POST /{live-video-id} with end_live_video: ends that live video;
 * - POST /me/photos (publish_actions) with the photo's bytes as "source": a new photo, its "id",
 *   with progress reported to an OnProgressCallback while the bytes go up.
 * Anything else, or no valid token, answers an error.
 */
public class GraphRequest {
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final int UPLOAD_CHUNK = 64 * 1024;
    private static final Map<String, JSONObject> sObjects = new LinkedHashMap<String, JSONObject>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /** The object the Graph server keeps (a live video or a photo) whose field has that value, posted last. */
    public static synchronized JSONObject findGraphObject(String field, String value) {
        JSONObject found = null;
        for (JSONObject object : sObjects.values()) {
            if (value.equals(object.opt(field))) found = object;
        }
        return found;
    }

    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        final GraphResponse response;
        try {
            response = answer();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (mCallback == null) return;
        Object source = mParameters.get("source");
        if (mCallback instanceof OnProgressCallback && response.getError() == null && source instanceof byte[]) {
            final long max = ((byte[]) source).length;
            for (long sent = Math.min(UPLOAD_CHUNK, max); ; sent = Math.min(sent + UPLOAD_CHUNK, max)) {
                final long current = sent;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        ((OnProgressCallback) mCallback).onProgress(current, max);
                    }
                });
                if (sent == max) break;
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() throws JSONException {
        synchronized (GraphRequest.class) {
            if (mAccessToken == null || mAccessToken.isExpired()) return error(190, "Invalid OAuth access token");
            String userId = mAccessToken.getUserId();
            String[] path = mGraphPath.replaceFirst("^/", "").split("/");
            String node = path[0].equals("me") ? userId : path[0];
            if (mHttpMethod != HttpMethod.POST) return error(100, "Unsupported request");
            if (path.length == 2) {
                if (!node.equals(userId)) return error(200, "Permissions error");
                if (!mAccessToken.getPermissions().contains(PUBLISH_PERMISSION)) {
                    return error(200, "Requires " + PUBLISH_PERMISSION + " permission");
                }
                JSONObject object = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 15))
                        .put("owner", userId);
                if (path[1].equals("live_videos")) {
                    boolean onAir = false;
                    for (JSONObject other : sObjects.values()) {
                        onAir |= userId.equals(other.optString("owner")) && "LIVE".equals(other.optString("status"));
                    }
                    object.put("title", mParameters.getString("title")).put("status", "LIVE_NOW".equals(mParameters.getString("status")) ? "LIVE" : "SCHEDULED_UNPUBLISHED");
                    sObjects.put(object.getString("id"), object);
                    JSONObject answer = new JSONObject().put("id", object.getString("id"));
                    return new GraphResponse(onAir ? answer : answer.put("stream_url", "rtmp://live-api.facebook.com:80/rtmp/" + object.getString("id")), null);
                }
                if (path[1].equals("photos")) {
                    Object source = mParameters.get("source");
                    if (!(source instanceof byte[]) || ((byte[]) source).length == 0) return error(324, "Requires upload file");
                    sObjects.put(object.getString("id"), object.put("caption", mParameters.getString("caption")).put("source", source));
                    return new GraphResponse(new JSONObject().put("id", object.getString("id")), null);
                }
            }
            JSONObject object = sObjects.get(node);
            if (path.length == 1 && object != null && userId.equals(object.optString("owner"))
                    && Boolean.parseBoolean(String.valueOf(mParameters.get("end_live_video")))) {
                object.put("status", "VOD");
                return new GraphResponse(new JSONObject().put("id", node), null);
            }
            return error(100, "Unsupported post request");
        }
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
