/*
 * Keeps the last match as a JSON string in the private "general" shared preferences. init must run
 * before save or any read of prefs, and only the first call's context is used.
 */
package app.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class MatchCache {

    private static final String keyMatchCache = "keyMatchCache";
    public static SharedPreferences prefs;

    public static void init(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences("general", Context.MODE_PRIVATE);
        }
    }

    public static void save(HashMap match) {
        JSONObject matchJson = new JSONObject(match);
        prefs.edit().putString(keyMatchCache, matchJson.toString()).apply();
    }

}
