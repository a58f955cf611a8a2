package com.weibolive.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for Weibo's live API together with its server, which can't be had here. createLive
 * opens a live room and closeLive closes one; each answers on the main thread with JSON computed
 * from the request: the room ("id", "room_id", the push "url"), or {"error": ...} for what the
 * live API refuses (no valid token or one of no user, an empty title, sizes that are not numbers, a room that is
 * not the user's). Without any token it answers onWeiboException.
 */
public class CreateLiveApi {
    private static final Map<String, JSONObject> sRooms = new HashMap<String, JSONObject>();
    private static int sNextRoom = 1;

    private final Oauth2AccessToken mToken;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();

    public CreateLiveApi(Context context, String appKey, Oauth2AccessToken token) {
        mToken = token;
    }

    /** A room the live API keeps. */
    public static synchronized JSONObject getLive(String id) {
        return sRooms.get(id);
    }

    public void setActivity(Activity activity) {
    }

    public void setTitle(String title) {
        mParams.put("title", title);
    }

    public void setSummary(String summary) {
        mParams.put("summary", summary);
    }

    public void setWidth(String width) {
        mParams.put("width", width);
    }

    public void setHeight(String height) {
        mParams.put("height", height);
    }

    public void setPanoramic(String panoramic) {
        mParams.put("panoramic", panoramic);
    }

    public void setPrivacy(String privacy) {
        mParams.put("privacy", privacy);
    }

    public void createLive(RequestListener listener) {
        answer(listener, null);
    }

    public void closeLive(String id, RequestListener listener) {
        answer(listener, id);
    }

    private void answer(final RequestListener listener, String closeId) {
        final String response;
        synchronized (CreateLiveApi.class) {
            try {
                response = mToken == null ? null : (!mToken.isSessionValid() || mToken.getUid() == null
                        ? error(21332, "invalid_access_token") : closeId == null ? create() : close(closeId)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (listener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    listener.onWeiboException(new WeiboException("access token is null"));
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    private JSONObject create() throws JSONException {
        String title = mParams.get("title");
        if (title == null || title.trim().isEmpty()) return error(10016, "miss required parameter (title)");
        for (String size : new String[]{"width", "height"}) {
            if (mParams.get(size) == null || !mParams.get(size).matches("\\d+")) {
                return error(10008, "param error (" + size + ")");
            }
        }
        int number = sNextRoom++;
        String id = "1022:" + (4000000 + number);
        JSONObject room = new JSONObject(mParams).put("id", id).put("room_id", String.valueOf(100000 + number))
                .put("url", "rtmp://ps.live.weibo.com/alicdn/" + (100000 + number) + "?token=" + Integer.toHexString(id.hashCode()))
                .put("uid", mToken.getUid()).put("status", "live");
        sRooms.put(id, room);
        return room;
    }

    private JSONObject close(String id) throws JSONException {
        JSONObject room = sRooms.get(id);
        if (room == null || !room.getString("uid").equals(mToken.getUid())) return error(20003, "live not found");
        return room.put("status", "closed");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", message).put("error_code", code);
    }
}
