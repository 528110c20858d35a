/*
 * Sends a parameter map as a JSON POST on a background thread and returns the JSON reply as a map.
 * doInBackground does not throw: it stores any failure in error. onPostExecute then runs on the
 * main thread and reads that field. With a handler, an error fails every pending callback. A reply
 * is turned into a match, saved to MatchCache and passed to every pending callback. Requests
 * without a handler, such as events, have their outcome dropped.
 */
package io.rallavik.sdk;

import app.internal.MatchCache;
import app.internal.RallavikMatch;
import app.internal.RallavikException;
import app.internal.RallavikRef;
import app.internal.ResponseHandler;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class PostRequestTask extends AsyncTask<String, Void, Map> {
    public final String url;
    public final Map params;
    public final ResponseHandler handler;
    /**
     * Set only inside doInBackground and read afterwards in onPostExecute.
     */
    public Exception error;

    public PostRequestTask(String url, HashMap parameters, ResponseHandler handler) {
        this.url = url;
        this.params = parameters;
        this.handler = handler;
    }

    /**
     * The varargs are unused; the URL and parameters come from the constructor.
     */
    public final Map doInBackground(String... strings) {
        Map res = null;
        try {
            URL requestUrl = new URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            OutputStream out = urlConnection.getOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            JSONObject paramsJson = DeviceInfo.toJson(params);
            bw.write(paramsJson.toString());
            bw.flush();
            // Closing the writer ends the request body before the response code is read.
            bw.close();
            out.close();

            int statusCode = urlConnection.getResponseCode();
            // Only 200 counts as success; other codes read the error stream and become a
            // RallavikException carrying the body.
            if (statusCode ==  HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                // Lines are joined with no separators, which JSON parsing tolerates; a malformed
                // body throws and is stored as the error.
                res = DeviceInfo.toMap(new JSONObject(sb.toString()));
            } else {
                InputStream inputStream = urlConnection.getErrorStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                throw new RallavikException("Http status code " + statusCode + ": " + sb.toString());
            }
        } catch (Exception e) {
            error = e;
        }
        return res;
    }

    public final void onPostExecute(Map result) {
        // Without a handler nothing is delivered and the pending queue is left as it is.
        if (handler == null) return;

        if (error != null) {
            RallavikRef ref = handler.ref;
            for (RallavikCallback cb : ref.rallavik.takePendingCallbacks()) {
                cb.onError(error);
            }
            return;
        }

        // A null result with no error leaves the callbacks queued and requesting still true.
        if (result == null) return;

        RallavikRef ref = handler.ref;
        // Because fromMap doesn't throw, a reply missing uid or data is still saved and delivered,
        // as a match whose data holds the error message.
        RallavikMatch match = RallavikMatch.fromMap(result);

        HashMap map = new HashMap();
        map.put("uid", match.uid);
        map.put("data", match.data);
        MatchCache.save(map);

        for (RallavikCallback cb : ref.rallavik.takePendingCallbacks()) {
            cb.onData(match.data);
        }
    }
}
