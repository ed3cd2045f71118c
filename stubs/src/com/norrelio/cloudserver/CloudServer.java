/*
 * Stand-in for the NorreLioCare cloud server (a server that commands other machines, which these
 * machines lack): an HTTP server on a localhost port chosen at start, answering the calls
 * com.norrelio.cloud.iCareCloudApiV1 makes under /v1 and the app-update files under /downloads,
 * from state kept in memory. What the cloud's operator does (confirm a pairing code, unpair a
 * device, publish an app update, set the environment, queue tasks, set a device's desired
 * settings, read the task reports and uploads) is a plain Java call. Licence,
 * licence-scope and warranty calls always refuse: this stand-in grants no capability.
 */
package com.norrelio.cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * handle reads the whole body, then runs route under the server's lock, so operator calls and
 * device calls never interleave; a JSONObject answer gains status OK, a byte array goes out as
 * octet-stream, a Refused sends its own code and status, and any other exception sends 400 with
 * DATA.INVALID_INPUT. Only the app list, the app file, GET environment and POST token skip the
 * Bearer token, and each call that passes it is logged per player. Pairing runs POST pairing/code,
 * then confirmPairingCode, then POST pairing/confirm, which consumes the code; the remaining calls
 * need a paired device. A task stays pending until a status other than progress is reported.
 */
public class CloudServer {
    public static final String OK = "OK";
    private static final String APK_LIST = "/downloads/NorreLioCare/android/apkDownload.json";

    private final HttpServer mServer;
    private final Map<String, String> mTokens = new HashMap<>();        // token -> player id
    private final Map<String, String> mCodes = new HashMap<>();         // pairing code -> player id
    private final Map<String, JSONObject> mDevices = new HashMap<>();   // player id -> {virtualId, pairedId, confirmed}
    private final Map<String, List<JSONObject>> mHeartbeats = new HashMap<>();
    private final Map<String, String> mCertificates = new HashMap<>();
    private final Map<String, Long> mActiveMode = new HashMap<>();
    private final Map<String, JSONObject> mTasks = new LinkedHashMap<>();  // task id -> {id, action, params, player, reports, done}
    private final Map<String, List<JSONObject>> mUploads = new HashMap<>(); // player id + "/" + kind -> uploads
    private final Map<String, JSONArray> mShadows = new HashMap<>();       // player id -> desired settings
    private final Map<String, List<String>> mCalls = new HashMap<>();
    private JSONObject mConfigPeriods = new JSONObject();
    private JSONObject mApp;                                            // {version, name, md5}
    private byte[] mApk;
    private int mNextId = 1;

    /**
     * A refused call: the HTTP status and the ICARE_STATUS_* string of its answer. A call the cloud
     * understood is answered with HTTP 200 and its status, refusals included; other HTTP codes
     * mean a request the cloud could not take (no token, unknown path, bad input).
     */
    private static class Refused extends RuntimeException {
        final int code;
        Refused(int code, String status) {
            super(status);
            this.code = code;
        }
    }

    public CloudServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() { return mServer.getAddress().getPort(); }

    public String url() { return "http://localhost:" + port() + "/"; }

    public void stop() { mServer.stop(0); }

    /*------------------------------------ operator ------------------------------------*/

    /** The operator enters a pairing code; false when no device was given that code. */
    public synchronized boolean confirmPairingCode(String code) {
        String player = mCodes.get(code);
        if (player == null) return false;
        mDevices.put(player, json("virtualId", "vd-" + mNextId++, "pairedId", "vp-" + mNextId++, "code", code));
        return true;
    }

    public synchronized void unpair(String playerId) { mDevices.remove(playerId); }

    /** The device's record, or null when it is not paired. */
    public synchronized JSONObject device(String playerId) { return mDevices.get(playerId); }

    public synchronized void setConfigPeriods(JSONObject periods) { mConfigPeriods = periods; }

    public synchronized void setActiveMode(String playerId, long untilMs) { mActiveMode.put(playerId, untilMs); }

    /** Publishes an app update; md5 is what the operator declares for the file. */
    public synchronized void publishApp(String version, byte[] apk, String md5) {
        mApp = json("version", version, "name", "NorreLioCare-" + version + ".apk", "md5", md5);
        mApk = apk;
    }

    public synchronized List<JSONObject> heartbeats(String playerId) {
        return new ArrayList<>(mHeartbeats.getOrDefault(playerId, new ArrayList<>()));
    }

    public synchronized String certificate(String playerId) { return mCertificates.get(playerId); }

    /** Queues a task for the device; returns its id. */
    public synchronized String queueTask(String playerId, String action, JSONObject params) {
        String id = "task-" + mNextId++;
        mTasks.put(id, json("id", id, "action", action, "params", params, "player", playerId, "reports", new JSONArray(), "done", false));
        return id;
    }

    /** The status reports the device sent for a task, oldest first. */
    public synchronized List<JSONObject> taskReports(String taskId) {
        List<JSONObject> reports = new ArrayList<>();
        JSONArray all = mTasks.get(taskId).optJSONArray("reports");
        for (int i = 0; i < all.length(); i++) reports.add(all.optJSONObject(i));
        return reports;
    }

    /** What the device uploaded under kind (JSON bodies; files as {file, contentType, data (Base64)}). */
    public synchronized List<JSONObject> uploads(String playerId, String kind) {
        return new ArrayList<>(mUploads.getOrDefault(playerId + "/" + kind, new ArrayList<>()));
    }

    public synchronized void setShadow(String playerId, JSONArray desired) { mShadows.put(playerId, desired); }

    /** The device's calls ("GET tasks", ...), oldest first. */
    public synchronized List<String> calls(String playerId) {
        return new ArrayList<>(mCalls.getOrDefault(playerId, new ArrayList<>()));
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /*------------------------------------ requests ------------------------------------*/

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json;charset=UTF-8";
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                Object answer = route(ex, body);
                if (answer instanceof byte[]) {
                    out = (byte[]) answer;
                    type = "application/octet-stream";
                } else {
                    out = ((JSONObject) answer).put("status", OK).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refused r) {
            code = r.code;
            out = json("status", r.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            out = json("status", "DATA.INVALID_INPUT", "message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, byte[] raw) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals(APK_LIST) && mApp != null)
            return json("version", mApp.get("version"), "md5", mApp.get("md5"), "link", url() + "downloads/files/" + mApp.get("name"));
        if (path.startsWith("/downloads/files/") && mApp != null && path.endsWith("/" + mApp.get("name")))
            return mApk;
        if (!path.startsWith("/v1/"))
            throw new Refused(404, "DATA.INVALID_INPUT");
        String call = method + " " + path.substring(4);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject body = raw.length == 0 ? new JSONObject() : type != null && type.startsWith("multipart/form-data")
                ? filePart(raw, type.substring(type.indexOf("boundary=") + 9)) : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (call.equals("GET environment"))
            return json("configPeriods", mConfigPeriods, "servers", json("api", json("url", url() + "v1/"),
                    "file", json("url", url() + "downloads/", "metadata", json("apk", json("apkListPath", APK_LIST.substring(1))))));
        if (call.equals("POST token")) {
            String player = body.optString("playerId");
            if (player.isEmpty()) throw new Refused(400, "DATA.INVALID_INPUT");
            String token = UUID.randomUUID().toString();
            mTokens.put(token, player);
            return json("token", token);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String player = auth == null ? null : mTokens.get(auth.replace("Bearer ", ""));
        if (player == null) throw new Refused(401, "AUTHORIZATION.FAIL");
        mCalls.computeIfAbsent(player, k -> new ArrayList<>()).add(call);
        if (call.startsWith("GET license") || call.equals("GET warranty"))
            throw new Refused(200, "PERMISSION.DENIED");
        if (call.equals("POST pairing/code")) {
            String code;
            do code = String.format("%06d", (int) (Math.random() * 1000000)); while (mCodes.containsKey(code));
            mCodes.values().remove(player);
            mCodes.put(code, player);
            return json("pairingCode", code);
        }
        if (call.startsWith("GET pairing/code/")) {
            String code = call.substring("GET pairing/code/".length());
            if (!player.equals(mCodes.get(code))) throw new Refused(200, "PAIRING_CODE.INVALID");
            JSONObject dev = mDevices.get(player);
            return json("paired", dev != null && code.equals(dev.optString("code")));
        }
        if (call.equals("POST pairing/confirm")) {
            JSONObject dev = mDevices.get(player);
            String code = body.optString("pairingCode");
            if (!player.equals(mCodes.get(code)) || dev == null || !code.equals(dev.optString("code")))
                throw new Refused(200, "PAIRING_CODE.INVALID");
            mCodes.remove(code);
            return json("virtualId", dev.get("virtualId"), "pairedId", dev.get("pairedId"));
        }
        JSONObject dev = mDevices.get(player);
        if (dev == null) throw new Refused(200, "VIRTUAL_DEVICE.ID_NOT_EXISTS");
        switch (call) {
            case "GET pairing":
                return json("virtualId", dev.get("virtualId"), "pairedId", dev.get("pairedId"));
            case "DELETE pairing":
                mDevices.remove(player);
                return new JSONObject();
            case "POST heartbeat":
                if (!dev.get("virtualId").equals(body.optString("virtualId"))) throw new Refused(200, "VIRTUAL_DEVICE.ID_NOT_EXISTS");
                if (!dev.get("pairedId").equals(body.optString("pairedId"))) throw new Refused(200, "VIRTUAL_DEVICE.PAIRING_ID_NOT_EXISTS");
                mHeartbeats.computeIfAbsent(player, k -> new ArrayList<>()).add(body.put("time", System.currentTimeMillis()));
                return json("activeModeTime", mActiveMode.getOrDefault(player, 0L));
            case "POST certificate":
                if (!body.optString("certificate").startsWith("-----BEGIN CERTIFICATE-----")) throw new Refused(400, "DATA.INVALID_INPUT");
                mCertificates.put(player, body.getString("certificate"));
                return new JSONObject();
            case "GET certificate":
                return json("certificate", mCertificates.getOrDefault(player, ""));
            case "GET tasks":
                JSONArray pending = new JSONArray();
                for (JSONObject task : mTasks.values())
                    if (player.equals(task.get("player")) && !task.getBoolean("done"))
                        pending.put(json("id", task.get("id"), "action", task.get("action"), "params", task.get("params")));
                return json("tasks", pending);
            case "GET shadow":
                return json("desired", mShadows.getOrDefault(player, new JSONArray()));
            case "POST shadow":
                mUploads.computeIfAbsent(player + "/shadow", k -> new ArrayList<>()).add(body.put("time", System.currentTimeMillis()));
                return new JSONObject();
        }
        if (call.startsWith("POST uploads/")) {
            mUploads.computeIfAbsent(player + "/" + call.substring("POST uploads/".length()), k -> new ArrayList<>())
                    .add(body.put("time", System.currentTimeMillis()));
            return new JSONObject();
        }
        if (call.startsWith("POST tasks/") && call.endsWith("/status")) {
            JSONObject task = mTasks.get(call.substring("POST tasks/".length(), call.length() - "/status".length()));
            if (task == null || !player.equals(task.get("player"))) throw new Refused(200, "DATA.INVALID_INPUT");
            task.getJSONArray("reports").put(body.put("time", System.currentTimeMillis()));
            task.put("done", !"progress".equals(body.optString("status")));
            return new JSONObject();
        }
        throw new Refused(404, "DATA.INVALID_INPUT");
    }

    /** The file part of a multipart/form-data body. */
    private static JSONObject filePart(byte[] raw, String boundary) throws Exception {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--" + boundary);
        String head = text.substring(0, start);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        Matcher type = Pattern.compile("Content-Type: (\\S+)").matcher(head);
        return json("file", name.find() ? name.group(1) : "", "contentType", type.find() ? type.group(1) : "",
                "data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(raw, start, end)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JSONObject json(Object... keyValues) {
        try {
            JSONObject result = new JSONObject();
            for (int i = 0; i + 1 < keyValues.length; i += 2) result.put((String) keyValues[i], keyValues[i + 1]);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
