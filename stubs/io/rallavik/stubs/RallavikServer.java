package io.rallavik.stubs;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Rallavik server: a small working replacement of the two calls that the SDK
 * makes, POST /api/appinit and POST /api/event, on 127.0.0.1:443. stubs/hosts points
 * www.rallavik.io here and stubs/rallavik.p12 holds its self-signed certificate.
 */
public final class RallavikServer {

    /** App key -> the links made for that app, each a rallavikId -> that link's data. */
    public final JSONObject apps;
    /** Every request body served, with its "path" and its "answer" added, in the order they came. */
    public final List<JSONObject> requests = new ArrayList<>();
    private final HttpsServer server;

    public RallavikServer(String appsFile) throws Exception {
        apps = new JSONObject(Files.readString(Paths.get(appsFile)));
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/appinit", this::serve);
        server.createContext("/api/event", this::serve);
        server.start();
    }

    /** Stops once the SDK's posts in flight have landed, so that none reaches a later server. */
    public void stop() throws InterruptedException {
        ThreadPoolExecutor posts = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (posts.getActiveCount() > 0 || !posts.getQueue().isEmpty()) Thread.sleep(10);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject links = apps.optJSONObject(body.optString("app_key"));
            String rallavikId = body.isNull("rallavikId") ? null : body.getString("rallavikId");
            String uid = body.optString("uid", null);
            if (links == null) {
                status = 403;
                answer.put("error", "Unknown app_key: " + body.opt("app_key"));
            } else if (path.equals("/api/appinit")) {
                uid = UUID.randomUUID().toString();
                JSONObject data = rallavikId == null ? null : links.optJSONObject(rallavikId);
                answer.put("uid", uid).put("data", data == null ? new JSONObject() : data);
            }
            System.out.println("rallavik server: " + path + " key=" + body.opt("app_key") + " name=" + body.opt("name")
                    + " rallavikId=" + rallavikId + " uid=" + uid + " -> " + status);
            synchronized (requests) {
                requests.add(body.put("path", path).put("answer", answer));
                requests.notifyAll();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits up to ten seconds for a request to path with that event name (null: none), and returns it. */
    public JSONObject await(String path, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (requests) {
            while (System.currentTimeMillis() < end) {
                for (JSONObject request : requests) {
                    if (request.optString("path").equals(path)
                            && Objects.equals(request.optString("name", null), name)) return request;
                }
                requests.wait(100);
            }
            throw new AssertionError("no " + name + " to " + path + " in " + requests);
        }
    }

    public int count(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(request -> request.optString("path").equals(path)).count();
        }
    }
}
