/*
 * Each request needs a bearer token, which names its channel; answer picks the call from method
 * and path, and a resource of another channel answers 404. A broadcast goes from created to ready
 * once bound, then to live and complete through transition; list filters by id and
 * broadcastStatus.
 */
package com.privaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the YouTube Data API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 serving the live calls that YouTubeApi makes (liveBroadcasts insert, bind, list,
 * transition; liveStreams insert, list). It keeps broadcasts and streams in memory, one channel
 * per bearer token, and computes each answer from the request. A channel streams live once its
 * owner has enabled it (YouTube's features page): enableLiveStreaming.
 */
public class YouTubeApiServer implements HttpHandler {
    private static final String PATH = "/youtube/v3/";

    private final HttpServer mServer;
    private final Map<String, JSONObject> mBroadcasts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mStreams = new HashMap<String, JSONObject>();
    private final Set<String> mLiveEnabledChannels = new HashSet<String>();

    public static YouTubeApiServer start() throws IOException {
        return new YouTubeApiServer();
    }

    private YouTubeApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(PATH, this);
        mServer.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** What the channel's owner does on YouTube's features page. */
    public synchronized void enableLiveStreaming(String accessToken) {
        mLiveEnabledChannels.add(accessToken);
    }

    /** The broadcast of that title created last, null when there is none. */
    public synchronized JSONObject findBroadcast(String title) {
        JSONObject found = null;
        for (JSONObject broadcast : mBroadcasts.values()) {
            if (title.equals(broadcast.optJSONObject("snippet").optString("title"))) found = broadcast;
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer(exchange).toString();
        } catch (ApiError e) {
            code = e.code;
            body = e.toJson();
        } catch (JSONException e) {
            code = 400;
            body = new ApiError(400, "parseError").toJson();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws IOException, JSONException, ApiError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) throw new ApiError(401, "authError");
        // The token itself is taken as the channel, and any non-empty token is accepted, unlike
        // YouTube, which checks the OAuth token and maps it to the user's channel.
        String channel = auth.substring(7);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // The part parameter is never read, so each answer holds the whole resource, whereas
        // YouTube returns only the parts named in part.
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PATH.length());
        switch (call) {
            case "POST liveBroadcasts":
                if (!mLiveEnabledChannels.contains(channel)) throw new ApiError(403, "liveStreamingNotEnabled");
                JSONObject broadcast = readBody(exchange);
                JSONObject snippet = broadcast.optJSONObject("snippet");
                // Only a title is required here; YouTube also requires snippet.scheduledStartTime.
                if (snippet == null || snippet.optString("title").trim().isEmpty()) throw new ApiError(400, "titleRequired");
                JSONObject status = broadcast.optJSONObject("status");
                if (status == null) broadcast.put("status", status = new JSONObject());
                status.put("privacyStatus", status.optString("privacyStatus", "private")).put("lifeCycleStatus", "created");
                if (!broadcast.has("contentDetails")) broadcast.put("contentDetails", new JSONObject());
                snippet.put("channelId", channel);
                return store(mBroadcasts, broadcast.put("kind", "youtube#liveBroadcast"));
            case "POST liveStreams":
                JSONObject stream = readBody(exchange);
                JSONObject cdn = stream.optJSONObject("cdn");
                // Only cdn.resolution is checked here; YouTube also requires snippet.title,
                // cdn.frameRate and cdn.ingestionType.
                if (cdn == null || !cdn.has("resolution")) throw new ApiError(400, "resolutionRequired");
                cdn.put("ingestionInfo", new JSONObject().put("ingestionAddress", "rtmp://a.rtmp.youtube.com/live2")
                        .put("streamName", UUID.randomUUID().toString().substring(0, 19)));
                if (!stream.has("snippet")) stream.put("snippet", new JSONObject());
                stream.getJSONObject("snippet").put("channelId", channel);
                return store(mStreams, stream.put("kind", "youtube#liveStream"));
            case "POST liveBroadcasts/bind":
                broadcast = find(mBroadcasts, query.get("id"), channel, "liveBroadcastNotFound");
                // A missing streamId gives 404 here, whereas YouTube takes it as removing the
                // broadcast's binding.
                find(mStreams, query.get("streamId"), channel, "liveStreamNotFound");
                broadcast.getJSONObject("contentDetails").put("boundStreamId", query.get("streamId"));
                status = broadcast.getJSONObject("status");
                if ("created".equals(status.getString("lifeCycleStatus"))) status.put("lifeCycleStatus", "ready");
                return broadcast;
            case "POST liveBroadcasts/transition":
                broadcast = find(mBroadcasts, query.get("id"), channel, "liveBroadcastNotFound");
                status = broadcast.getJSONObject("status");
                String from = status.getString("lifeCycleStatus"), to = query.get("broadcastStatus");
                if (from.equals(to)) throw new ApiError(403, "redundantTransition");
                if (!("ready".equals(from) && "live".equals(to)) && !("live".equals(from) && "complete".equals(to))) {
                    throw new ApiError(403, "invalidTransition");
                }
                status.put("lifeCycleStatus", to);
                return broadcast;
            case "GET liveBroadcasts":
                return list(mBroadcasts, channel, query, "youtube#liveBroadcastListResponse");
            case "GET liveStreams":
                return list(mStreams, channel, query, "youtube#liveStreamListResponse");
            default:
                throw new ApiError(404, "notFound");
        }
    }

    private JSONObject list(Map<String, JSONObject> resources, String channel, Map<String, String> query, String kind)
            throws JSONException {
        // With no id and no broadcastStatus, every resource of the channel is listed, while
        // YouTube requires a filter such as id, mine or broadcastStatus.
        List<String> ids = query.containsKey("id") ? Arrays.asList(query.get("id").split(",")) : null;
        String broadcastStatus = query.get("broadcastStatus");
        JSONArray items = new JSONArray();
        for (JSONObject resource : resources.values()) {
            if (!channel.equals(resource.getJSONObject("snippet").getString("channelId"))) continue;
            if (ids != null && !ids.contains(resource.getString("id"))) continue;
            if (broadcastStatus != null && !inBroadcastStatus(resource, broadcastStatus)) continue;
            items.put(resource);
        }
        return new JSONObject().put("kind", kind).put("items", items);
    }

    private static boolean inBroadcastStatus(JSONObject broadcast, String broadcastStatus) throws JSONException {
        String lifeCycle = broadcast.getJSONObject("status").getString("lifeCycleStatus");
        switch (broadcastStatus) {
            case "upcoming": return lifeCycle.equals("created") || lifeCycle.equals("ready");
            case "active": return lifeCycle.equals("live");
            case "completed": return lifeCycle.equals("complete");
            default: return true;
        }
    }

    private static JSONObject store(Map<String, JSONObject> resources, JSONObject resource) throws JSONException {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        resources.put(id, resource.put("id", id));
        return resource;
    }

    private static JSONObject find(Map<String, JSONObject> resources, String id, String channel, String reason)
            throws JSONException, ApiError {
        JSONObject resource = resources.get(id);
        if (resource == null || !channel.equals(resource.getJSONObject("snippet").getString("channelId"))) {
            throw new ApiError(404, reason);
        }
        return resource;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason) {
            super(reason);
            this.code = code;
            this.reason = reason;
        }

        String toJson() {
            try {
                JSONObject error = new JSONObject().put("domain", "youtube.liveBroadcast").put("reason", reason).put("message", reason);
                return new JSONObject().put("error", new JSONObject().put("code", code).put("message", reason)
                        .put("errors", new JSONArray().put(error))).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
