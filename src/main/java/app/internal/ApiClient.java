/*
 * Sends POST requests to one fixed HTTPS host. The constructor records the app key and the app,
 * SDK and package identifiers once. post adds these to every parameter map, plus the cached match
 * uid when there is one, then runs a PostRequestTask on the thread-pool executor. sendEvent posts
 * an event with no response handler, so its reply is dropped.
 */
package app.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import io.rallavik.sdk.DeviceInfo;
import io.rallavik.sdk.PostRequestTask;

public final class ApiClient {

    public final String appKey;
    public final String appVersion;
    public final String sdkVersion;
    public final String packageName;

    public ApiClient(Context context, String key) {
        appKey = key;
        appVersion = DeviceInfo.getAppVersion(context);
        sdkVersion = DeviceInfo.getSdkVersion(context);
        packageName = context.getPackageName();
    }

    public final void sendEvent(String eventName, String rallavikId) {
        HashMap params = new HashMap();
        params.put("name", eventName);
        params.put("rallavikId", rallavikId);
        post("/api/event", params, null);
    }

    /**
     * The caller's map is changed in place; any uid, app_key, app_ver, sdk_ver, pkg or pf key the
     * caller set is overwritten.
     */
    public final void post(String partialUrl, HashMap params, ResponseHandler handler) {
        RallavikMatch match = RallavikMatch.loadCached();
        if (match != null) params.put("uid", match.uid);
        params.put("app_key", appKey);
        params.put("app_ver", appVersion);
        params.put("sdk_ver", sdkVersion);
        params.put("pkg", packageName);
        params.put("pf", "android");
        String url = "https://www.rallavik.io" + partialUrl;
        new PostRequestTask(url, params, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
