/*
 * Holds a uid and its data map, rebuilt from the JSON string that MatchCache saved. loadCached
 * returns null when nothing is saved, the JSON can't be parsed or conversion yields null, so
 * callers treat null as "no cache". fromMap catches its own failures and returns a match with an
 * empty uid and an error entry instead.
 */
package app.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import io.rallavik.sdk.DeviceInfo;

@SuppressWarnings("unchecked")
public final class RallavikMatch {
    public final String uid;
    public final Map data;

    public RallavikMatch(String uid, Map data) {
        this.uid = uid;
        this.data = data;
    }

    public static RallavikMatch loadCached() {
        // This literal must equal MatchCache's private key constant, or saved matches are never
        // found.
        String res = MatchCache.prefs.getString("keyMatchCache", null);
        if (res == null) return null;
        Map cached;
        try {
            cached = DeviceInfo.toMap(new JSONObject(res));
        } catch (JSONException e) {
            return null;
        }
        if (cached == null) return null;
        try {
            return fromMap(cached);
        } catch (Exception e) {
            return null;
        }
    }

    // An incomplete map yields a match whose data carries the error message.
    public static RallavikMatch fromMap(Map map) {
        try {
            // A uid that is not a String fails the cast and takes the same error branch as a
            // missing one.
            String uid = (String) map.get("uid");
            if (uid == null) throw new Exception("Rallavik Exception: No uid to build RallavikMatch.");
            Map data = (Map) map.get("data");
            if (data == null) throw new Exception("Rallavik Exception: No data to build RallavikMatch.");
            return new RallavikMatch(uid, data);
        } catch (Exception e) {
            Map errorData = new HashMap();
            errorData.put("error", e.getMessage());
            return new RallavikMatch("", errorData);
        }
    }
}
