/*
 * Gathers what the SDK reports about the app and device: app and SDK versions, a rallavikId read
 * from a link on the clipboard, screen metrics and build fields. These come back as plain values
 * and HashMaps. It also converts between such maps and org.json objects. toMap and fromJson call
 * each other, so nested JSON objects and arrays come back as HashMaps and ArrayLists, with JSON
 * null as Java null. DeviceInfoTest checks the round trip through toJson.
 */
package io.rallavik.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class DeviceInfo {

    // Kept equal to the version in pom.xml.
    public static final String SDK_VERSION = "1.0.0";

    public static String getAppVersion(Context context) {
        try {
            // versionName may itself be null, and the catch also gives null when the package is
            // not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The context is not read; every caller gets the constant.
     */
    public static String getSdkVersion(Context context) {
        return SDK_VERSION;
    }

    // The clipboard may hold the link that a web page copied before the install.
    public static String getFallbackRallavikId(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first clip item is read, and an empty clipboard or an item without text gives
        // null.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return null;
        Uri uri = Uri.parse(clip.getItemAt(0).getText().toString());
        return uri.isHierarchical() ? uri.getQueryParameter("rallavikId") : null;
    }

    public static Map getScreenInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        HashMap info = new HashMap();
        // Width and height are in pixels, and density is the float scale factor.
        info.put("width", metrics.widthPixels);
        info.put("height", metrics.heightPixels);
        info.put("density", metrics.density);
        return info;
    }

    public static Map getDeviceInfo() {
        HashMap info = new HashMap();
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("release", Build.VERSION.RELEASE);
        info.put("api", Build.VERSION.SDK_INT);
        return info;
    }

    // Nested maps and lists become JSON objects and arrays, and null becomes JSON null.
    public static JSONObject toJson(Map map) {
        return new JSONObject(map);
    }

    public static Map toMap(JSONObject json) throws JSONException {
        HashMap map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value goes through fromJson, so a nested object becomes a map at every depth.
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        // Strings, numbers and booleans pass through unchanged; only JSONObject.NULL becomes null,
        // so keys that held null keep a null value.
        return value == JSONObject.NULL ? null : value;
    }
}
