/*
 * Drives iCareService, iCareActivity and iCareServiceReceiver under Robolectric against a local
 * CloudServer. Tests either build the service directly through startService and call it as a
 * client through the NorreLioCareAidlInterface binder, or launch the activity through
 * ICareStart.Run, which starts and stops the services the app asks for. The until helper polls a
 * condition in real time while turning either the Run or the main looper, and fails with the
 * screen text on timeout. tearDown finishes the run, destroys the service, drains the main looper
 * and stops the server, in that order.
 */
package com.norrelio.cloud;

import static com.norrelio.cloud.ICareStart.PLAYER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.norrelio.cloudserver.CloudServer;
import com.norrelio.deviceinfo.DeviceTestBase;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** iCareService, iCareActivity and iCareServiceReceiver running against the cloud stand-in. */
public class ICareServiceTest extends DeviceTestBase {
    private CloudServer cloud;
    private ServiceController<iCareService> service;
    /**
     * Set only by tests that launch the activity; until and tearDown check it for null to decide
     * how the looper is turned and what must be torn down.
     */
    private ICareStart.Run run;

    @Before
    public void setUp() throws Exception {
        ICareStart.playerProperties();
        cloud = ICareStart.startCloud();
        // Moves the Robolectric clock ten minutes ahead before each test runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));   // the player has been up for a while
    }

    @After
    public void tearDown() throws Exception {
        // The run is finished first, so the activity and any service it started are gone before
        // the looper is drained and the server stops.
        if (run != null)
            run.finish();
        if (service != null)
            service.destroy();
        // Drains work still queued on the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
    }

    /**
     * Each round advances the looper by 50 ms, and also runs requested services when a run exists.
     * It then checks the condition and sleeps 50 ms of real time. The deadline uses the real
     * clock, so ms of 5000 allows at most about 50 rounds.
     */
    private void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (run != null)
                run.turn(50);
            else
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        // On timeout the message carries the current screen text and service when a run exists.
        fail("timed out waiting for " + what + (run != null ? ": " + run.text() + " service " + run.service : ""));
    }

    private NorreLioCareAidlInterface startService() {
        // The service is created and started with ACTION_START_SERVICE. Its onBind result is
        // wrapped with Stub.asInterface so the test calls it as a client would.
        service = Robolectric.buildService(iCareService.class, new Intent(iCareService.ACTION_START_SERVICE)).create().startCommand(0, 1);
        return NorreLioCareAidlInterface.Stub.asInterface(service.get().onBind(new Intent()));
    }

    /**
     * Reads the status field of the getStatus JSON. Any exception becomes an AssertionError so it
     * can be used inside a BooleanSupplier, which cannot throw checked exceptions.
     */
    private static int status(NorreLioCareAidlInterface binder) {
        try {
            return new JSONObject(binder.getStatus()).getInt("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void click(String label) {
        // The parent of the status text view is taken as the group holding the screen's buttons.
        ViewGroup screen = (ViewGroup) run.screen.get().findViewById(R.id.textView).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            // CheckBox is a Button subclass, so it is excluded here; every other button whose text
            // equals label is clicked.
            if (v instanceof Button && !(v instanceof CheckBox) && label.contentEquals(((Button) v).getText()))
                v.performClick();
        }
    }

    @Test
    public void startGoesFromWaitingForConnectionThroughPairingToServiceConnected() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The app starts with no active network; the onChange callback restores the saved one once
        // the screen shows "waiting for connection".
        shadowOf(cm).setActiveNetworkInfo(null);
        run = ICareStart.run(cloud, 120, System.out, text -> {
            if (text.contains("waiting for connection"))
                shadowOf(cm).setActiveNetworkInfo(online);
        });
        List<String> texts = run.texts;
        String[] steps = {"description: waiting for connection", "description: checking updates", "\"pairing_code\":\"", "description: service connected"};
        int at = -1;
        // The steps must appear in this order: each search starts after the previous match, and a
        // missing step fails with every collected text.
        for (String step : steps) {
            int next = at + 1;
            while (next < texts.size() && !texts.get(next).contains(step))
                next++;
            assertTrue(step + " in " + texts, next < texts.size());
            at = next;
        }
        // The final connected text shows a sync time, and the server logged exactly one heartbeat
        // for the player.
        assertTrue(texts.get(at).contains("\"last_synced_time\":\"20"));
        assertNotNull(cloud.device(PLAYER_ID));
        assertEquals(1, cloud.heartbeats(PLAYER_ID).size());
    }

    @Test
    public void stopButtonAndCheckboxStopTheService() throws Exception {
        // The activity is launched without ICareStart.run, so until drives run.turn, which starts
        // the service the activity requests.
        run = new ICareStart.Run(Robolectric.buildActivity(iCareActivity.class).setup());
        until("service started", 5000, () -> run.service != null);
        click("Stop");
        // The screen reads "Stopped" straight after the click, before the service has been
        // destroyed.
        assertEquals("Stopped", run.text());
        until("service stopped", 5000, () -> run.service == null);
        // Stopping also clears the persisted enabled flag.
        assertFalse(iCareService.getServiceEnable(app));

        click("Start");
        until("service started again", 5000, () -> run.service != null);
        assertTrue(iCareService.getServiceEnable(app));
        CheckBox box = run.screen.get().findViewById(R.id.checkBox);
        // Clicking the checkbox stops the service just as the Stop button does.
        box.performClick();
        assertEquals("Stopped", run.text());
        until("service stopped", 5000, () -> run.service == null);
        assertFalse(iCareService.getServiceEnable(app));
    }

    @Test
    public void bootStartsTheServiceOnlyWhileEnabled() throws Exception {
        // Earlier service starts are cleared so that only what each boot broadcast starts is seen.
        shadowOf(app).clearStartedServices();
        iCareService.setServiceEnable(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // While disabled, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        iCareService.setServiceEnable(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(iCareService.ACTION_START_SERVICE, started.getAction());
        assertEquals(iCareService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void binder() throws Exception {
        NorreLioCareAidlInterface binder = startService();
        assertTrue(binder.getEnabled());
        assertEquals(iCareService.STATUS_WAIT_FOR_CONNECTION, status(binder));
        // The active host is the localhost entry saved by startCloud.
        assertEquals("localhost", new JSONObject(binder.getActivateHostSettings()).getString("hostName"));

        binder.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binder.getEnabled());
        assertFalse(iCareService.getServiceEnable(app));
        assertEquals(iCareService.STATUS_DISABLED, status(binder));
        // While disabled, the active host settings come back as an empty JSON object.
        assertEquals("{}", binder.getActivateHostSettings());
        binder.setEnabled(true);
        assertTrue(iCareService.getServiceEnable(app));
        assertEquals(iCareService.STATUS_WAIT_FOR_CONNECTION, status(binder));

        // Custom settings saved through the binder become the active host.
        binder.saveCustomHostSettings("cloud.example", 8443, "https");
        JSONObject custom = new JSONObject(binder.loadCustomHostSettings());
        assertEquals("cloud.example", custom.getString("hostName"));
        assertEquals(8443, custom.getInt("hostPort"));
        assertEquals("https", custom.getString("hostProtocol"));
        assertEquals("cloud.example", new JSONObject(binder.getActivateHostSettings()).getString("hostName"));
        binder.clearCustomHostSettings();
        // Once cleared, the loaded hostName is empty and the active settings fall back to the
        // built-in host and update address.
        assertEquals("", new JSONObject(binder.loadCustomHostSettings()).getString("hostName"));
        JSONObject builtIn = new JSONObject(binder.getActivateHostSettings());
        assertEquals("api.vendor.example", builtIn.getString("hostName"));
        assertEquals("https://files.vendor.example/", builtIn.getString("hostNameAppUpdate"));
    }

    @Test
    public void statusReportGoesOnlyToTheAppsOwnPackage() {
        startService();
        // The status request names the app's own package, and the last broadcast sent must be the
        // report, addressed to that package only.
        app.sendBroadcast(new Intent(iCareService.ACTION_REQUST_STATUS).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent report = sent.get(sent.size() - 1);
        assertEquals(iCareService.ACTION_REPORT_STATUS, report.getAction());
        assertEquals(app.getPackageName(), report.getPackage());
    }

    @Test
    public void unpairIsNoticedAndTheServiceGoesBackToPairing() throws Exception {
        // Pairs through a separate api and releases it, so the service starts with stored pair
        // info; the server then forgets the device.
        ICareCloudApiV1Test.paired(new iCareCloudApiV1(app), cloud).release();
        cloud.unpair(PLAYER_ID);
        NorreLioCareAidlInterface binder = startService();
        // The service may take up to 60 s to notice the unpair and return to pairing. By then the
        // local pair info is dropped and a new six-character code is shown.
        until("pairing again", 60000, () -> status(binder) == iCareService.STATUS_PAIRING);
        assertFalse(new iCareCloudApiV1(app).isPairInfoExist());
        assertEquals(6, new JSONObject(binder.getStatus()).getJSONObject("extra").getString("pairing_code").length());
    }

    @Test
    public void pairAndUnpairBroadcasts() throws Exception {
        iCareCloudApiV1 api = ICareCloudApiV1Test.paired(new iCareCloudApiV1(app), cloud);
        String vid = cloud.device(PLAYER_ID).getString("virtualId");
        NorreLioCareAidlInterface binder = startService();
        // Waits for any status at or above STATUS_PAIRING_SYNCING, which depends on how those
        // constants are ordered.
        until("syncing", 30000, () -> status(binder) >= iCareService.STATUS_PAIRING_SYNCING);
        // With the local pair info cleared, an ACTION_PAIR broadcast restores it from the server
        // with the same virtualId.
        api.clearPairInfo();
        app.sendBroadcast(new Intent(iCareService.ACTION_PAIR));
        until("pair info synced", 5000, api::isPairInfoExist);
        assertEquals(vid, app.getSharedPreferences(iCareCloudApiBase.PREFS_CLOUDAPI, 0).getString(iCareCloudApiBase.PREFS_VID, ""));

        // An ACTION_UNPAIR broadcast removes the server record and the local pair info.
        app.sendBroadcast(new Intent(iCareService.ACTION_UNPAIR));
        until("unpaired", 5000, () -> cloud.device(PLAYER_ID) == null && !api.isPairInfoExist());
        api.release();
    }

    /**
     * Grants INSTALL_PACKAGES, publishes the version with its bytes and md5, then starts the
     * service. It waits for untilStatus, and for STATUS_CHECK_UPDATE also for an installer session
     * to exist, then returns the sessions.
     */
    private List<PackageInstaller.SessionInfo> selfUpdate(String version, byte[] apk, String md5, int untilStatus) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        cloud.publishApp(version, apk, md5);
        NorreLioCareAidlInterface binder = startService();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        until("self-update", 20000, () -> status(binder) == untilStatus && (untilStatus != iCareService.STATUS_CHECK_UPDATE
                || !installer.getAllSessions().isEmpty()));
        return installer.getAllSessions();
    }

    @Test
    public void selfUpdateInstallsAPublishedNewerVersion() throws Exception {
        byte[] apk = "NorreLioCare 1.1.129".getBytes();
        // The md5 matches the bytes, so one session for the app's own package is expected.
        List<PackageInstaller.SessionInfo> sessions = selfUpdate("1.1.129", apk, CloudServer.md5(apk), iCareService.STATUS_CHECK_UPDATE);
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // One session callback is registered on the installer.
        assertEquals(1, shadowOf(app.getPackageManager().getPackageInstaller()).getAllSessionCallbacks().size());
    }

    @Test
    public void selfUpdateLeavesAnOlderVersionAlone() throws Exception {
        byte[] apk = "NorreLioCare 1.1.127".getBytes();
        // For version 1.1.127 no session is created and the service ends at STATUS_INIT.
        assertTrue(selfUpdate("1.1.127", apk, CloudServer.md5(apk), iCareService.STATUS_INIT).isEmpty());
    }

    @Test
    public void selfUpdateRefusesAWrongMd5() throws Exception {
        byte[] apk = "NorreLioCare 1.1.130".getBytes();
        // An md5 computed from other bytes leaves no install session.
        assertTrue(selfUpdate("1.1.130", apk, CloudServer.md5("something else".getBytes()), iCareService.STATUS_INIT).isEmpty());
    }
}
