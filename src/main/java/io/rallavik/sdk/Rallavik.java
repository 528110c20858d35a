/*
 * Process-wide entry point. init creates one instance, which opens the cache, starts an
 * install-data fetch and sends a launch event. Install-data callbacks queue in pendingCallbacks; a
 * cached match answers them at once. Otherwise one request at a time collects the launch id,
 * screen, device and GPU info and posts it, and PostRequestTask drains the queue. getOpenData
 * reads a view intent's query parameters and sends a wakeup event.
 */
package io.rallavik.sdk;

import app.internal.ApiClient;
import app.internal.EmptyCallback;
import app.internal.GlProbe;
import app.internal.MatchCache;
import app.internal.RallavikMatch;
import app.internal.RallavikRef;
import app.internal.ResponseHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Rallavik {

    private final ApiClient apiClient;
    private Activity activity;
    private final boolean allowFallbackId;
    /**
     * Also drained by PostRequestTask; requesting stays true while an appinit request is
     * outstanding, so later fetches only join the queue.
     */
    final ArrayList<RallavikCallback> pendingCallbacks = new ArrayList<>();
    boolean requesting = false;

    private static Rallavik instance;

    public static void init(Activity activity, String appKey, boolean allowFallbackId) {
        // Later calls keep the first key and fallback choice, but move the SDK to their activity, so
        // the old one can be freed and later fetches read the current intent.
        if (instance != null) {
            instance.activity = activity;
            return;
        }
        instance = new Rallavik(activity, appKey, allowFallbackId);
    }

    public static void getInstallData(RallavikCallback callback) {
        if (instance == null) {
            callback.onError(new Exception("Rallavik Exception: Initialization required."));
            return;
        }
        instance.fetchInstallData(callback);
    }

    private Rallavik(Activity activity, String appKey, boolean allowFallbackId) {
        MatchCache.init(activity);
        this.apiClient = new ApiClient(activity, appKey);
        this.activity = activity;
        this.allowFallbackId = allowFallbackId;
        // This fetch uses a no-op callback, so it only fills the cache; a getInstallData call made
        // while it runs joins its queue.
        fetchInstallData(new EmptyCallback());
        try {
            apiClient.sendEvent("app_launch", null);
        } catch (Exception e) {
        }
    }

    // The waiters are taken off the list before any is called, so a callback may fetch again.
    ArrayList<RallavikCallback> takePendingCallbacks() {
        ArrayList<RallavikCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        requesting = false;
        return callbacks;
    }

    private void fetchInstallData(RallavikCallback callback) {
        // The callback is queued before the cache check. A cache hit therefore also answers
        // callbacks already waiting on an in-flight request, and clears requesting.
        pendingCallbacks.add(callback);
        RallavikMatch cachedMatch = RallavikMatch.loadCached();
        if (cachedMatch != null) {
            for (RallavikCallback cb : takePendingCallbacks()) {
                cb.onData(cachedMatch.data);
            }
            return;
        }
        if (requesting) {
            return;
        }
        requesting = true;
        String rallavikId = null;
        // This is the current activity's intent, which repeated init calls replace.
        Intent intent = activity.getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // A rallavikId from the launching view intent takes priority over the fallback id.
            if (uri != null) rallavikId = uri.getQueryParameter("rallavikId");
        }
        if (rallavikId == null && allowFallbackId) {
            rallavikId = DeviceInfo.getFallbackRallavikId(activity);
        }
        Map screenInfo = DeviceInfo.getScreenInfo(activity);
        Map deviceInfo = DeviceInfo.getDeviceInfo();
        final String finalRallavikId = rallavikId;
        // The post waits for the GPU strings, which arrive on the UI thread once the decor view is
        // attached and a GL surface is created.
        GlProbe.whenAttached(activity, gpuInfo -> {
            requestInit(screenInfo, deviceInfo, finalRallavikId, gpuInfo);
        });
    }

    public static void getOpenData(Intent intent, RallavikCallback callback) {
        if (instance == null) {
            callback.onError(new Exception("Rallavik Exception: Initialization required."));
            return;
        }
        // Intents that are not view intents, or that carry no data, return without ever calling
        // the callback.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        final Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        final HashMap parameters = new HashMap();
        String rallavikId = null;
        for (String key : uri.getQueryParameterNames()) {
            // rallavikId is split out for the wakeup event; every other query parameter goes back to
            // the caller.
            if (key.equals("rallavikId")) rallavikId = uri.getQueryParameter(key);
            else parameters.put(key, uri.getQueryParameter(key));
        }
        // The wakeup event is sent even without a rallavikId parameter, in which case its id is
        // null.
        try {
            instance.apiClient.sendEvent("app_wakeup", rallavikId);
        } catch (Exception e) {
        }
        callback.onData(parameters);
    }

    /**
     * Builds the appinit body: an info map with gpu, scr and dev entries, plus rallavikId. The
     * handler links the reply back to this instance's queue.
     */
    private void requestInit(Map screenInfo, Map deviceInfo, String rallavikId, Map gpuInfo) {
        final HashMap info = new HashMap();
        info.put("gpu", gpuInfo);
        info.put("scr", screenInfo);
        info.put("dev", deviceInfo);
        final HashMap params = new HashMap();
        params.put("info", info);
        params.put("rallavikId", rallavikId);
        apiClient.post("/api/appinit", params, new ResponseHandler(new RallavikRef(this)));
    }

}
