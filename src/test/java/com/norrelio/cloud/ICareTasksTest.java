/*
 * These tests run a paired iCareCloudApiV1 against a local CloudServer. Each test queues a task
 * for PLAYER_ID on the server, has the device fetch its list with getTaskList and execute it with
 * doTaskList, then checks the status reports and uploads the server recorded for that task. The
 * helpers run, finished, last and upload wrap that round trip. Some tests seed the cloud API's
 * shared preferences first, to stand for a task that was already completed or was interrupted
 * several times.
 */
package com.norrelio.cloud;

import static com.norrelio.cloud.ICareStart.PLAYER_ID;
import static com.norrelio.cloud.iCareCloudApiBase.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInstaller;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.norrelio.cloudserver.CloudServer;
import com.norrelio.deviceinfo.DeviceTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tasks the cloud's operator queues and the reports iCareCloudApiV1 sends. */
public class ICareTasksTest extends DeviceTestBase {
    private CloudServer cloud;
    private iCareCloudApiV1 api;

    @Before
    public void setUp() throws Exception {
        // Order matters: player properties are set first, then the server is started, then the api
        // is paired against that server, so each test begins with a fresh, paired device.
        ICareStart.playerProperties();
        cloud = ICareStart.startCloud();
        api = ICareCloudApiV1Test.paired(new iCareCloudApiV1(app), cloud);
    }

    @After
    public void tearDown() {
        // The api is released before its server stops, the reverse of the order in setUp.
        api.release();
        cloud.stop();
    }

    /** Queues a task, lets the device fetch and run its list, and gives the reports it sent. */
    private List<JSONObject> run(String action, JSONObject params) {
        // The id returned here is the key for fetching the reports of this one task, not of the
        // whole list.
        String id = cloud.queueTask(PLAYER_ID, action, params);
        // The list must be fetched before doTaskList can run it, and both calls must report
        // success.
        assertTrue(api.getTaskList());
        assertTrue(api.doTaskList());
        return cloud.taskReports(id);
    }

    private static String last(List<JSONObject> reports, String key) {
        // The newest report holds the task's final state; an empty list throws
        // IndexOutOfBoundsException instead of returning a value.
        return reports.get(reports.size() - 1).optString(key);
    }

    private List<JSONObject> finished(String action, JSONObject params) {
        List<JSONObject> reports = run(action, params);
        // The whole report list is the failure message, so a failing test shows every status the
        // task went through.
        assertEquals(reports.toString(), TASK_STATUS_FINISH, last(reports, "status"));
        return reports;
    }

    private JSONObject upload(String kind) {
        List<JSONObject> uploads = cloud.uploads(PLAYER_ID, kind);
        // Only the newest upload of the given kind is returned, because earlier refreshes may have
        // sent older copies.
        return uploads.get(uploads.size() - 1);
    }

    @Test
    public void reboot() {
        finished(TASK_ACTION_REBOOT, new JSONObject());
        // The PowerManager shadow records every reboot request, so the list must hold exactly this
        // one reason.
        assertEquals(Arrays.asList("reboot by iCare"), shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void appSwitch() throws Exception {
        finished(TASK_ACTION_APP_SWITCH, new JSONObject().put("mode", "home"));
        // The task's mode parameter must become appMode in the device state.
        assertEquals("home", state().getString("appMode"));
    }

    @Test
    public void localPassword() throws Exception {
        finished(TASK_ACTION_CONFIG_LOCAL_PASSWORD, new JSONObject().put("password", "n3w-s3cret"));
        assertEquals("n3w-s3cret", state().getString("adminPassword"));
        // Besides storing the password, the task records when the password policy was applied, so
        // the timestamp moves above zero.
        assertTrue(getLastPasswordPolicyApplyTimestamp(app) > 0);
    }

    @Test
    public void reloadLicense() {
        finished(TASK_ACTION_RELOAD_LICENSE, new JSONObject());
        // containsAll checks only that these three requests were made; their order and any other
        // calls are not checked.
        assertTrue(cloud.calls(PLAYER_ID).containsAll(Arrays.asList("GET warranty", "GET license/scope", "GET license")));
        // After the reload, the license this server hands out does not grant the screenshot scope.
        assertFalse(api.haveCapability(LICENSE_SCOPE_TASK_SCREENSHOT));
    }

    @Test
    public void currentSettingsRefresh() throws Exception {
        finished(TASK_ACTION_CONFIG_REFRESH_CURRENT_SETTINGS, new JSONObject());
        JSONObject sent = upload("currentSettings");
        // value() looks up the named entry in an uploaded array of settings or status entries.
        assertEquals(PLAYER_ID, value(sent.getJSONArray("status"), "info.playerId"));
        assertEquals("XMP-7300", value(sent.getJSONArray("status"), "info.model"));
        // The result is ignored, so this line only checks that the lookup completes for the time
        // zone setting.
        value(sent.getJSONArray("settings"), "time.timeZone");
    }

    @Test
    public void availableOptionsRefreshThenScanResults() throws Exception {
        finished(TASK_ACTION_CONFIG_REFRESH_AVAILABLE_OPTIONS, new JSONObject());
        JSONArray options = upload("availableOptions").getJSONArray("options");
        assertTrue(((JSONArray) value(options, "time.timeZone")).length() > 0);
        assertTrue(((JSONArray) value(options, "hardware.videoOut.0.rotation")).length() > 0);
        // After refreshing the available options, the api reports that it is waiting for a Wi-Fi
        // scan result.
        assertTrue(api.waitForScanResult());

        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // A single WPA2 network is placed in the WifiManager shadow as the scan result.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>(Arrays.asList(office)));
        assertTrue(api.updateAvailableOptions(null));   // what iCareService does on SCAN_RESULTS_AVAILABLE
        // The SSID and its capabilities string are reduced to "Office,WPA2 PSK", the first choice
        // offered for net.wifi.ssid.
        assertEquals("Office,WPA2 PSK", ((JSONArray) value(upload("availableOptions").getJSONArray("options"), "net.wifi.ssid")).get(0));
        // Once the scan results have been uploaded, the api no longer waits for a scan.
        assertFalse(api.waitForScanResult());
    }

    @Test
    public void calendarRefresh() throws Exception {
        // The calendar is inserted before the refresh so that the upload has one entry to report.
        NorreLioCalendarManagerService.getInstance(app).insert("{\"name\":\"hall\",\"title\":\"Hall\"}");
        finished(TASK_ACTION_CONFIG_REFRESH_CALENDARS, new JSONObject());
        assertEquals("hall", upload("calendars").getJSONArray("calendars").getJSONObject(0).getString("name"));
    }

    @Test
    public void activeMode() throws Exception {
        // 600000 ms is ten minutes after now, sent as an absolute time in milliseconds.
        long until = System.currentTimeMillis() + 600000;
        finished(TASK_ACTION_ACTIVE_MODE, new JSONObject().put("activeModeTime", until));
        assertEquals(until, api.getActiveModeTime());
    }

    @Test
    public void softwareInstall() throws Exception {
        // Installing needs INSTALL_PACKAGES, which the test grants to the application shadow.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        byte[] apk = "player app 2.0.0".getBytes();
        // The APK is published together with its MD5 digest, which the device receives with the
        // download.
        cloud.publishApp("2.0.0", apk, CloudServer.md5(apk));
        List<JSONObject> reports = finished(TASK_ACTION_INSTALL_SOFTWARE, new JSONObject()
                .put("url", cloud.url() + "downloads/files/NorreLioCare-2.0.0.apk").put("packageName", "com.norrelio.player"));
        // The reports come in order: a downloading progress, an installing progress, then the
        // finish report with an empty progress.
        assertEquals(Arrays.asList(TASK_PROGRESS_DOWNLOADING, TASK_PROGRESS_INSTALLING, ""),
                Arrays.asList(reports.get(0).optString("progress"), reports.get(1).optString("progress"), reports.get(2).optString("progress")));
        // An installer session was opened for the packageName given in the task parameters.
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.norrelio.player", session.getAppPackageName());
    }

    @Test
    public void softwareInstallFailures() throws Exception {
        String url = cloud.url() + "downloads/files/NorreLioCare-2.0.0.apk";
        // Nothing has been published at this URL yet, so the task ends with the download failing.
        assertEquals("download failed", last(run(TASK_ACTION_INSTALL_SOFTWARE, new JSONObject().put("url", url)), "reason"));
        byte[] apk = "player app 2.0.0".getBytes();
        cloud.publishApp("2.0.0", apk, CloudServer.md5(apk));
        // The same URL now downloads, but this run gives no packageName and grants no install
        // permission, and the install fails.
        assertEquals("install failed", last(run(TASK_ACTION_INSTALL_SOFTWARE, new JSONObject().put("url", url)), "reason"));
    }

    @Test
    public void gatedTasksEndTerminatedForTheirLicence() throws Exception {
        JSONObject setting = new JSONObject().put("name", "info.playerName").put("value", "Lobby");
        // Each gated action below ends terminated, with a reason naming the license scope it
        // lacks.
        List<JSONObject> reports = run(TASK_ACTION_CONFIG_BASIC_SETTINGS, new JSONObject().put("settings", new JSONArray().put(setting)));
        assertEquals(TASK_STATUS_TERMINATED, last(reports, "status"));
        assertEquals("no license: " + LICENSE_SCOPE_TASK_CONFIGURATION, last(reports, "reason"));
        assertEquals("no license: " + LICENSE_SCOPE_TASK_SCREENSHOT, last(run(TASK_ACTION_REQ_SCREENSHOT, new JSONObject()), "reason"));
        assertEquals("no license: " + LICENSE_SCOPE_CLEAR_CACHE, last(run(TASK_ACTION_CLEAR_CACHE,
                new JSONObject().put("packageName", app.getPackageName())), "reason"));
        assertEquals("no license: " + LICENSE_SCOPE_REMOTE_ASSISTANCE, last(run(TASK_ACTION_REMOTECONTROL_START, new JSONObject()), "reason"));
        // The shadow is given a setting so that SYNC_DEVICE has something to apply if its policy
        // scope were granted.
        cloud.setShadow(PLAYER_ID, new JSONArray().put(setting));
        assertEquals("no license: " + LICENSE_SCOPE_POLICY, last(run(TASK_ACTION_SYNC_DEVICE, new JSONObject()), "reason"));
        // None of the refused tasks changed the device state or uploaded a screenshot.
        assertFalse(state().toString().contains("Lobby"));
        assertTrue(cloud.uploads(PLAYER_ID, "screenshot").isEmpty());
    }

    @Test
    public void unknownActionEndsTerminated() {
        // An action name the device does not know ends terminated, and the reason repeats the
        // name.
        List<JSONObject> reports = run("System.Teleport", new JSONObject());
        assertEquals(TASK_STATUS_TERMINATED, last(reports, "status"));
        assertEquals("unsupported action: System.Teleport", last(reports, "reason"));
    }

    @Test
    public void completedTaskIsNotRunAgain() throws Exception {
        String id = cloud.queueTask(PLAYER_ID, TASK_ACTION_APP_SWITCH, new JSONObject().put("mode", "home"));
        // Storing the queued id as the last completed task makes the device report it finished
        // without running it again, so appMode stays "start".
        app.getSharedPreferences(PREFS_CLOUDAPI, 0).edit().putString(PREFS_LAST_COMPLETE_TASK_ID, id).commit();
        assertTrue(api.getTaskList());
        assertTrue(api.doTaskList());
        assertEquals(1, cloud.taskReports(id).size());
        assertEquals(TASK_STATUS_FINISH, last(cloud.taskReports(id), "status"));
        assertEquals("start", state().getString("appMode"));
    }

    @Test
    public void interruptedTaskIsRetriedThenStopped() throws Exception {
        String id = cloud.queueTask(PLAYER_ID, TASK_ACTION_APP_SWITCH, new JSONObject().put("mode", "home"));
        // Storing the id as the task in progress with a retry count of 3 makes the device give up
        // on it instead of running it a fourth time.
        app.getSharedPreferences(PREFS_CLOUDAPI, 0).edit().putString(PREFS_LAST_PROGRESS_TASK_ID, id).putInt(PREFS_RETRY_COUNT, 3).commit();
        assertTrue(api.getTaskList());
        // Only the reports are checked here, not the value doTaskList returns.
        api.doTaskList();
        assertEquals("stopped 3 times", last(cloud.taskReports(id), "reason"));
        assertEquals("start", state().getString("appMode"));
    }

    @Test
    public void shadowSyncAfterAThrowAppliesTheNextSettings() throws Exception {
        // The first shadow mixes an invalid time zone with a valid name, and the sync throws
        // IllegalArgumentException.
        cloud.setShadow(PLAYER_ID, new JSONArray().put(new JSONObject().put("name", "time.timeZone").put("value", "Atlantis/Lost_City"))
                .put(new JSONObject().put("name", "info.playerName").put("value", "Dock 4")));
        assertThrows(IllegalArgumentException.class, () -> api.syncShadowDevice());
        // The next shadow holds only a valid name; this sync must succeed and apply it, so the
        // earlier throw did not stop later syncs.
        cloud.setShadow(PLAYER_ID, new JSONArray().put(new JSONObject().put("name", "info.playerName").put("value", "Dock 5")));
        assertTrue(api.syncShadowDevice());
        // Synced settings are stored under settings.public in the device state.
        assertEquals("Dock 5", state().getJSONObject("settings").getJSONObject("public").getString("info.playerName"));
    }
}
