/*
 * Creates, lists and moves YouTube live broadcasts through the YouTube Data API client. init must
 * run first, because it stores the application context and builds the client. The client's request
 * initializer fetches an OAuth token for the saved account before each request. The chosen account
 * name is kept in the default shared preferences, and every login check reads it from there.
 * createLiveEvent makes and binds a broadcast and a stream, while the list methods turn each
 * LiveBroadcast into an EventData whose watch address is built from the broadcast id.
 */
package com.via.vpailib.vpaiinterface;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YouTube live broadcasts through the YouTube Data API, signed in with a Google account of the
 * device. The network calls block: call them off the main thread.
 */
public class YouTubeApi {
    /**
     * Request code for the account picker started by showLoginGoogleUi; the calling activity
     * matches it in its activity result.
     */
    public static final int REQUEST_LOGIN_YOUTUBE = 3001;
    public static final int REQUEST_YOUTUBE_AUTHORIZATION = 3002;
    /** The OAuth token type asked of the device's account for the API calls. */
    public static final String AUTH_TOKEN_TYPE = "oauth2:" + YouTubeScopes.YOUTUBE;

    /**
     * Used both to limit the picker to Google accounts and to build the Account whose token is
     * fetched.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Preference key where saveGoogleAccount keeps the chosen name; checkLogin treats the key's
     * presence as signed in.
     */
    private static final String PREF_ACCOUNT_NAME = "youtube_account_name";
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    /**
     * toEventData needs the status part, and the stream lookup needs contentDetails for the bound
     * stream id.
     */
    private static final List<String> BROADCAST_PARTS = Arrays.asList("id", "snippet", "contentDetails", "status");

    /**
     * Both fields are null until init runs, so every other method depends on init having been
     * called first.
     */
    private static Context sContext;
    private static YouTube sYouTube;

    /** Called by the app at its start, with the API's root address. */
    public static void init(Context context, String rootUrl) {
        // The application context is kept rather than the caller's, because a static field holds
        // it for the life of the process.
        sContext = context.getApplicationContext();
        // The initializer runs for each request, so the token is looked up anew every time and a
        // newly saved account takes effect without rebuilding the client.
        sYouTube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                // Blocks on the account manager; a cancelled or failed lookup throws IOException,
                // which fails the request.
                String token = getAuthToken();
                // With no saved account, or no token returned, the request goes out with no
                // Authorization header.
                if (token != null) request.getHeaders().setAuthorization("Bearer " + token);
            }
        }).setRootUrl(rootUrl).setApplicationName("360-camera").build();
    }

    /** Opens Android's picker of Google accounts; the result comes with REQUEST_LOGIN_YOUTUBE. */
    public static void showLoginGoogleUi(Activity activity) {
        // false for alwaysPromptForAccount lets the picker return at once when only one matching
        // account exists.
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null), REQUEST_LOGIN_YOUTUBE);
    }

    public static void saveGoogleAccount(String accountName) {
        // apply writes in the background, but reads in this process see the new name at once.
        prefs().edit().putString(PREF_ACCOUNT_NAME, accountName).apply();
    }

    public static boolean checkLogin() {
        // Only checks that a name is saved; whether a token can be obtained is not checked.
        return getLoginAccountName() != null;
    }

    public static String getLoginAccountName() {
        return prefs().getString(PREF_ACCOUNT_NAME, null);
    }

    /** The account's name without its domain. */
    public static String getLoginAccountNickname() {
        String name = getLoginAccountName();
        return name == null ? null : name.split("@")[0];
    }

    /** Creates a broadcast and a stream of the given resolution, binds them and returns the broadcast's id. */
    public static String createLiveEvent(String title, String resolution, String privacy, long startTimeMs) throws IOException {
        LiveBroadcast broadcast = new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle(title).setScheduledStartTime(new DateTime(startTimeMs)))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus(privacy))
                .setContentDetails(new LiveBroadcastContentDetails().setProjection("360"));
        // The insert's answer replaces the local object so the server-assigned id is there for
        // bind.
        broadcast = sYouTube.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcast).execute();
        // The stream pushes over RTMP at 30 fps, using the resolution string exactly as the caller
        // passes it.
        LiveStream stream = new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution(resolution).setFrameRate("30fps"));
        stream = sYouTube.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();
        // Binding attaches the stream to the broadcast, so the broadcast's contentDetails carry
        // the boundStreamId that getUpcomingAndActiveEvents reads.
        sYouTube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "contentDetails"))
                .setStreamId(stream.getId()).execute();
        return broadcast.getId();
    }

    /** The upcoming and active broadcasts, each with the address its stream is pushed to. */
    public static List<EventData> getUpcomingAndActiveEvents() throws IOException {
        List<LiveBroadcast> broadcasts = new ArrayList<LiveBroadcast>();
        // One list call per status, each reading only the first page of up to 50, so at most 100
        // broadcasts return; a null item list adds nothing.
        for (String status : new String[]{"upcoming", "active"}) {
            List<LiveBroadcast> items = sYouTube.liveBroadcasts().list(BROADCAST_PARTS)
                    .setBroadcastStatus(status).setMaxResults(50L).execute().getItems();
            if (items != null) broadcasts.addAll(items);
        }
        // Gathers the bound stream ids so all streams are fetched in one request; unbound
        // broadcasts add none.
        List<String> streamIds = new ArrayList<String>();
        for (LiveBroadcast broadcast : broadcasts) {
            String streamId = broadcast.getContentDetails().getBoundStreamId();
            if (streamId != null) streamIds.add(streamId);
        }
        Map<String, String> ingestionAddresses = new HashMap<String, String>();
        // When nothing is bound, no stream request is sent.
        if (!streamIds.isEmpty()) {
            List<LiveStream> streams = sYouTube.liveStreams().list(Arrays.asList("id", "cdn")).setId(streamIds).execute().getItems();
            for (LiveStream stream : streams) {
                IngestionInfo info = stream.getCdn().getIngestionInfo();
                ingestionAddresses.put(stream.getId(), info.getIngestionAddress() + "/" + info.getStreamName());
            }
        }
        List<EventData> events = new ArrayList<EventData>();
        // Keeps upcoming before active; a broadcast with no bound stream, or whose stream was not
        // returned, gets a null ingestion address.
        for (LiveBroadcast broadcast : broadcasts) {
            events.add(toEventData(broadcast, ingestionAddresses.get(broadcast.getContentDetails().getBoundStreamId())));
        }
        return events;
    }

    public static void startEvent(String broadcastId) throws IOException {
        // Moves the broadcast to live; a refusal from the server comes back as an IOException from
        // execute.
        sYouTube.liveBroadcasts().transition("live", broadcastId, Collections.singletonList("status")).execute();
    }

    public static void endEvent(String broadcastId) throws IOException {
        // Moves the broadcast to complete, ending it.
        sYouTube.liveBroadcasts().transition("complete", broadcastId, Collections.singletonList("status")).execute();
    }

    /** The broadcast's life status and watch address, null when there is no such broadcast. */
    public static EventData getLiveBroadcastData(String broadcastId) throws IOException {
        List<LiveBroadcast> items = sYouTube.liveBroadcasts().list(BROADCAST_PARTS)
                .setId(Collections.singletonList(broadcastId)).execute().getItems();
        // Only the first item is used; the ingestion address stays null because no stream is
        // fetched on this path.
        return items == null || items.isEmpty() ? null : toEventData(items.get(0), null);
    }

    /**
     * The broadcast must have been fetched with its status part, which both list paths request.
     */
    private static EventData toEventData(LiveBroadcast broadcast, String ingestionAddress) {
        return new EventData(broadcast.getId(), ingestionAddress, WATCH_URL + broadcast.getId(),
                broadcast.getStatus().getLifeCycleStatus());
    }

    private static String getAuthToken() throws IOException {
        String name = getLoginAccountName();
        if (name == null) return null;
        try {
            // true asks the account manager to notify the user when consent is still needed; the
            // call then returns null and the request is sent unsigned.
            return AccountManager.get(sContext).blockingGetAuthToken(new Account(name, GOOGLE_ACCOUNT_TYPE), AUTH_TOKEN_TYPE, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            // Wraps both account-manager failures so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
}
