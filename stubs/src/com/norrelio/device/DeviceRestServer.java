/*
 * Stand-in for the player firmware's REST API ("ADAPI") on http://localhost:8080, the address
 * com.norrelio.deviceinfo.localRESTApi names: the device is a host these machines lack. It keeps
 * the device's state in memory and answers the calls localRESTApi, basicSettings and
 * devInfoNorreLio make, with JSON bodies also on errors. DeviceHost starts it.
 */
package com.norrelio.device;

import android.os.SystemProperties;

import com.norrelio.console.SignageService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceRestServer {
    public static final int PORT = 8080;
    private static final List<String> DAYS = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");

    private final HttpServer mServer;
    private final long mStarted = System.currentTimeMillis();

    private String mAdminPassword;
    private Set<String> mTokens;
    private Map<String, JSONObject> mAppSettings;   // app ("public", a package) -> name -> value
    private JSONObject mReboot;
    private JSONArray mDisplays;
    private String mAppMode;
    private JSONObject mAppStart;
    private JSONObject mUserPref;                   // name -> value of the device configuration
    private Map<String, JSONArray> mImports;        // commitId -> imported userPref

    /** A failed request: the HTTP status and the "error" word of its JSON body. */
    private static class Refused extends RuntimeException {
        final int status;
        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public DeviceRestServer() throws IOException {
        reset();
        mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A new device: empty admin password, no tokens, default display and schedule. */
    public synchronized void reset() {
        mAdminPassword = "";
        mTokens = new HashSet<>();
        mAppSettings = new HashMap<>();
        mReboot = new JSONObject();
        mDisplays = new JSONArray();
        mAppMode = "start";
        mAppStart = new JSONObject();
        mUserPref = new JSONObject();
        mImports = new HashMap<>();
        try {
            mReboot.put("days", new JSONArray()).put("time", "03:00:00");
            mDisplays.put(new JSONObject().put("id", 0).put("power", "on"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device state as JSON, for a host that wants to see what the calls changed. */
    public synchronized JSONObject state() throws JSONException {
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, JSONObject> e : mAppSettings.entrySet())
            settings.put(e.getKey(), new JSONObject(e.getValue().toString()));
        return new JSONObject()
                .put("adminPassword", mAdminPassword)
                .put("settings", settings)
                .put("reboot", new JSONObject(mReboot.toString()))
                .put("displays", new JSONArray(mDisplays.toString()))
                .put("appMode", mAppMode)
                .put("appStart", new JSONObject(mAppStart.toString()))
                .put("userPref", new JSONObject(mUserPref.toString()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, text,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Refused e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JSONException | ClassCastException e) {
            status = 400;
            answer = error("INVALIDPARAM");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static JSONObject error(String word) {
        try {
            return new JSONObject().put("error", word);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object answer(String method, String path, String text, String authorization) throws JSONException {
        boolean post = "POST".equals(method);
        if (!post && !"GET".equals(method)) throw new Refused(405, "METHODNOTALLOWED");
        Object body = post ? new JSONTokener(text.isEmpty() ? "{}" : text).nextValue() : null;

        if (post && path.equals("v2/oauth2/token")) return token((JSONObject) body);

        String bearer = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : null;
        if (bearer == null || !(mTokens.contains(bearer) || bearer.equals(SignageService.magicToken())))
            throw new Refused(403, "ACCESSVIOLATION");

        if (path.startsWith("v2/app/settings/")) {
            String[] parts = path.substring("v2/app/settings/".length()).split("/", 2);
            if (parts.length == 2) return settings(post, parts[0], parts[1], (JSONObject) body);
        } else if (path.startsWith("v2/system/") && !post) {
            return systemInfo(path.substring("v2/system/".length()));
        }

        switch ((post ? "POST " : "GET ") + path) {
            case "GET v2/schedule/reboot":
                return mReboot;
            case "POST v2/schedule/reboot":
                return setReboot((JSONObject) body);
            case "GET v2/hardware/display":
                return mDisplays;
            case "POST v2/hardware/display":
                return setDisplay((JSONObject) body);
            case "POST v2/app/switch": {
                String mode = ((JSONObject) body).getString("mode");
                if (!Arrays.asList("start", "fallback", "home").contains(mode)) throw new Refused(400, "INVALIDPARAM");
                mAppMode = mode;
                return body;
            }
            case "GET v2/app/start":
                return mAppStart;
            case "POST v2/app/start":
                mAppStart = (JSONObject) body;
                return body;
            case "POST v2/security/users/admin":
                mAdminPassword = ((JSONObject) body).getString("password");
                return new JSONObject();
            case "POST v2/task/importConfiguration": {
                JSONArray prefs = ((JSONObject) body).getJSONArray("userPref");
                for (int i = 0; i < prefs.length(); i++) prefs.getJSONObject(i).getString("name");
                String commitId = UUID.randomUUID().toString();
                mImports.put(commitId, prefs);
                return new JSONObject().put("commitId", commitId);
            }
            case "POST v2/task/commitConfiguration": {
                JSONArray prefs = mImports.remove(((JSONObject) body).getString("commitId"));
                if (prefs == null) throw new Refused(404, "NOTFOUND");
                for (int i = 0; i < prefs.length(); i++)
                    mUserPref.put(prefs.getJSONObject(i).getString("name"), prefs.getJSONObject(i).opt("value"));
                return new JSONObject();
            }
            case "GET v2/task/exportConfiguration":
            case "POST v2/task/exportConfiguration": {
                JSONArray prefs = new JSONArray();
                for (Iterator<String> it = mUserPref.keys(); it.hasNext(); ) {
                    String name = it.next();
                    prefs.put(new JSONObject().put("name", name).put("value", mUserPref.get(name)));
                }
                return new JSONObject().put("userPref", prefs);
            }
            case "POST v2/android.net.ConnectivityManager/getAllNetworks":
                return networks();
            // this device's REST store holds no certificates, calendars or solutions
            case "POST v2/security/certs/list":
            case "POST v2/schedule/calendars/list":
            case "POST v2/app/solutions/list":
                return new JSONArray();
            default:
                throw new Refused(404, "NOTFOUND");
        }
    }

    private JSONObject token(JSONObject login) throws JSONException {
        if (!"password".equals(login.optString("grant_type")) || !"admin".equals(login.optString("username"))
                || !mAdminPassword.equals(login.optString("password", null)))
            throw new Refused(400, "invalid_grant");
        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        return new JSONObject().put("access_token", token).put("token_type", "bearer");
    }

    private Object settings(boolean post, String app, String name, JSONObject body) throws JSONException {
        JSONObject values = mAppSettings.computeIfAbsent(app, k -> new JSONObject());
        if (!post) {
            if (!values.has(name)) throw new Refused(404, "NOTFOUND");
            return new JSONObject().put("name", name).put("value", values.get(name));
        }
        if (!name.equals("new")) throw new Refused(404, "NOTFOUND");
        JSONArray list = body.getJSONArray("settings");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            values.put(item.getString("name"), item.get("default"));
        }
        return body;
    }

    private JSONObject setReboot(JSONObject body) throws JSONException {
        String time = body.getString("time");
        JSONArray days = body.getJSONArray("days");
        if (!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]")) throw new Refused(400, "INVALIDPARAM");
        for (int i = 0; i < days.length(); i++)
            if (!DAYS.contains(days.getString(i))) throw new Refused(400, "INVALIDPARAM");
        mReboot = new JSONObject().put("days", days).put("time", time);
        return mReboot;
    }

    private JSONObject setDisplay(JSONObject body) throws JSONException {
        String power = body.getString("power");
        if (!power.equals("on") && !power.equals("standby")) throw new Refused(400, "INVALIDPARAM");
        for (int i = 0; i < mDisplays.length(); i++) {
            JSONObject display = mDisplays.getJSONObject(i);
            if (display.getInt("id") == body.getInt("id")) return display.put("power", power);
        }
        throw new Refused(404, "NOTFOUND");
    }

    private JSONObject systemInfo(String what) throws JSONException {
        switch (what) {
            case "firmwareInfo":
                return new JSONObject().put("family", SystemProperties.get("ro.adapi.family"))
                        .put("firmwareVersion", SystemProperties.get("ro.adapi.firmwareVersion"));
            case "modelInfo":
                return new JSONObject().put("modelName", SystemProperties.get("ro.adapi.modelName"))
                        .put("modelDescription", SystemProperties.get("ro.adapi.modelDescription"));
            case "playerInfo":
                return new JSONObject().put("playerName", mAppSettings.computeIfAbsent("public", k -> new JSONObject())
                        .optString("info.playerName")).put("upTime", System.currentTimeMillis() - mStarted);
            case "platformInfo":
                // The operating system and architecture come from the JVM running the host, not
                // from a player.
                return new JSONObject().put("os", System.getProperty("os.name")).put("arch", System.getProperty("os.arch"));
            case "storageInfo": {
                JSONArray volumes = new JSONArray();
                // Volumes are the host machine's file-system roots with their real sizes, so the
                // figures are not a player's storage.
                for (File root : File.listRoots())
                    volumes.put(new JSONObject().put("path", root.getPath())
                            .put("total", root.getTotalSpace()).put("free", root.getFreeSpace()));
                return new JSONObject().put("volumes", volumes);
            }
            default:
                throw new Refused(404, "NOTFOUND");
        }
    }

    private static JSONArray networks() throws JSONException {
        JSONArray list = new JSONArray();
        try {
            // The list holds the host's network interfaces by name and up state, not the player's
            // networks.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
                list.put(new JSONObject().put("name", nif.getName()).put("up", nif.isUp()));
        } catch (IOException e) {
            throw new Refused(500, "INTERNAL");
        }
        return list;
    }
}
