/*
 * Each public call builds its JSON body and hands it to send, which queues the request on one
 * shared single-thread executor. When a callback is given, send posts the outcome back to the main
 * looper. The member token and backend URL are read on the calling thread when the request is
 * queued, so later changes do not affect requests already waiting. A 2xx answer is turned into the
 * requested model with Gson, or passed on as raw text when no model type is given. Any other
 * status, or a thrown exception, goes to onFailure.
 */
package com.seltetor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The club backend's geofence calls, each with the stored member token. */
public class GeofenceAPI {
    /** One thread, so that requests reach the backend in the order they were made. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Used only to read the member token when a request is queued.
     */
    private final Context context;
    private final Gson gson = new Gson();

    public GeofenceAPI(Context context) {
        this.context = context;
    }

    public void getGeofenceConfig(HttpCallback callback) {
        send("GET", "/geofence/config", null, GeofenceConfig.class, callback);
    }

    public void saveMemberRegion(Context context, String regionId, RegionEvent event, HttpCallback callback) {
        // A LinkedHashMap keeps insertion order, so the JSON comes out as
        // {"regionId":"10","event":"Enter"}, and the tests compare against that exact text.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("regionId", regionId);
        body.put("event", event.name());
        send("POST", "/geofence/member-region", body, null, callback);
    }

    /**
     * No callback is passed, so the outcome of a log call is never reported. Gson's default leaves
     * null fields out of the body, so a null regions array produces no "regions" key.
     */
    public void logGeofenceProcess(String process, String event, GeofenceRegion[] regions, String data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("process", process);
        body.put("event", event);
        body.put("regions", regions);
        body.put("data", data);
        send("POST", "/geofence/log", body, null, null);
    }

    private void send(String method, String path, Object body, Class<?> resultType, HttpCallback callback) {
        String token = Utils.getMemberToken(context);
        String url = SingleAppConfig.getInstance().getBackendUrl() + path;
        executor.execute(() -> {
            // The code stays 0 when an exception is thrown before any status arrives, which is
            // what HttpCallback documents as "no answer".
            int code = 0;
            String text;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                // A non-2xx answer carries its body on the error stream. getErrorStream may return
                // null, and in that case the status message set on the next line stays as the
                // text.
                InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
                text = connection.getResponseMessage();
                if (in != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        // The lines are joined with "\n", so a body "a\nb\n" becomes "a\nb".
                        text = reader.lines().collect(Collectors.joining("\n"));
                    }
                }
            } catch (Exception e) {
                // The exception text replaces any message. If the status had already been read
                // before the failure, code keeps that status and is not reset to 0.
                text = e.toString();
            }
            if (callback == null) return;
            // These copies exist because code and text are reassigned above, and a lambda can only
            // capture effectively final locals.
            int status = code;
            String answer = text;
            new Handler(Looper.getMainLooper()).post(() -> {
                // status / 100 == 2 accepts 200 through 299; for example, 204 / 100 is 2. A status
                // of 0 or 500 goes to onFailure.
                if (status / 100 == 2) callback.onSuccess(new ModelResult(resultType == null ? answer : gson.fromJson(answer, resultType)));
                else callback.onFailure(status, answer);
            });
        });
    }
}
