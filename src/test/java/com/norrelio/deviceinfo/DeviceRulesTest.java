/*
 * Checks devInfoNorreLio's staging rules through one pattern. imp stages a single named setting,
 * applyConfig commits everything staged and reports whether it succeeded, and resetConfig drops
 * the staged set so a chained case starts clean. Results are read back from DeviceHost's recorded
 * state, system properties, Settings.Global and the Robolectric Wi-Fi and connectivity shadows.
 * Several tests stage, apply and reset more than once in a row, so each step depends on what the
 * previous apply committed.
 */
package com.norrelio.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.norrelio.cloud.NorreLioUserManagerService;
import com.norrelio.cloud.iCareCloudApiBase;
import com.norrelio.device.DeviceHost;
import com.norrelio.utility.ReflectionUtil;
import com.norrelio.utility.SecurityLib;

import java.security.cert.X509Certificate;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

/** The rules, branches and error paths the jobs rest on. */
public class DeviceRulesTest extends DeviceTestBase {

    @Test
    public void refusedTokenIsDroppedAndRenewed() throws Exception {
        // The first call logs in and must succeed, so the reset below has a held token to make
        // stale.
        assertNotNull(dev.getDailyReboot());
        DeviceHost.reset();                                  // the device forgets its tokens: 403
        // With its token refused the call returns null instead of retrying within the same call;
        // the next call shows the token was dropped and renewed.
        assertNull(dev.getDailyReboot());
        assertNotNull(dev.getDailyReboot());                 // a new login with the empty password
        // A plain GET carries the renewed token and reports the device's HTTP status in the
        // httpcode field.
        assertEquals(200, dev.devRESTGet("v2/hardware/display").getInt("httpcode"));
        // An unknown path makes devRESTSet return false rather than throw.
        assertFalse(dev.devRESTSet("v2/no/such/call", new JSONObject()));
    }

    @Test
    public void adbEnableAloneKeepsTcpAdb() throws Exception {
        // Presets a TCP port as if adb over TCP were already on; enabling adb alone must leave
        // this port as it is.
        ReflectionUtil.setSystemProperty("service.adb.tcp.port", "5555");
        assertTrue(imp("debug.adb.enabled", true));
        assertTrue(dev.applyConfig());
        // The single staged key is enough to set ADB_ENABLED to 1.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED));
        assertEquals("5555", ReflectionUtil.getSystemProperty("service.adb.tcp.port"));
    }

    @Test
    public void ethernetWithoutLinkInfoExportsAndApplies() throws Exception {
        // Publishes eth0 with a default configuration before dev reads it.
        FakeEthernet ethernet = FakeEthernet.install(app);
        // a listed network without info makes the live lookup give null
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(7), null);
        // Export still reports DHCP on and the interface enabled although the live link lookup
        // gave null.
        assertEquals(true, value(dev.exportSettings(), "net.ethernet.dhcp.enabled"));
        assertEquals(true, value(dev.exportStatus(), "net.ethernet.enabled"));
        // A static address needs ip, netmask, gateway and dns1 staged together;
        // refusedValuesChangeNothing shows that ip alone is refused.
        assertTrue(imp("net.ethernet.dhcp.enabled", false));
        assertTrue(imp("net.ethernet.ip", "192.168.10.50"));
        assertTrue(imp("net.ethernet.netmask", "255.255.255.0"));
        assertTrue(imp("net.ethernet.gateway", "192.168.10.1"));
        assertTrue(imp("net.ethernet.dns1", "192.168.10.2"));
        assertTrue(dev.applyConfig());
        // The proxy's setConfiguration kept the applied IpConfiguration, so its assignment shows
        // what dev wrote.
        assertEquals("STATIC", ethernet.config.getIpAssignment().name());
    }

    @Test
    public void ethernetEapWithoutAMethodIsNotSaved() throws Exception {
        FakeEthernet ethernet = FakeEthernet.install(app);
        assertTrue(imp("net.ethernet.authentication", "EAP"));
        // EAP with no EAP method staged fails the apply, and setConfiguration is never reached, so
        // eth0 keeps its default UNASSIGNED assignment.
        assertFalse(dev.applyConfig());
        assertEquals("UNASSIGNED", ethernet.config.getIpAssignment().name());
    }

    @Test
    public void undecryptableUserSecretIsNotStored() throws Exception {
        // The secret is Base64 of plain bytes that were never encrypted with the device key, so
        // decrypting it must fail.
        assertTrue(imp("security.users.admin", new JSONObject().put("auth",
                new JSONObject().put("encrypted_secret", Base64.encodeToString("not sealed".getBytes(), Base64.NO_WRAP)))));
        assertFalse(dev.applyConfig());
        // The error text is tagged with the failing section's name in brackets.
        assertTrue(dev.getLastErrorMsg().contains("[usersSettings: decrypt secret failed"));
        // No admin user is created when its secret cannot be decrypted.
        assertNull(NorreLioUserManagerService.getInstance(app).query("{\"name\":\"admin\"}"));
    }

    @Test
    public void dailyRebootKeepsWhatIsNotStaged() throws Exception {
        // Enabling alone gives the default schedule asserted below: seven days at 03:00:00.
        assertTrue(imp("schedule.reboot.enabled", true));
        assertTrue(dev.applyConfig());
        assertReboot(7, "03:00:00");
        dev.resetConfig();
        // Only the time is staged; the seven days from the last apply are kept.
        assertTrue(imp("schedule.reboot.time", "05:15:00"));
        assertTrue(dev.applyConfig());
        assertReboot(7, "05:15:00");
        dev.resetConfig();
        assertTrue(imp("schedule.reboot.enabled", false));
        assertTrue(dev.applyConfig());
        // Disabling empties the day list but keeps the 05:15:00 time.
        assertReboot(0, "05:15:00");
        dev.resetConfig();
        assertTrue(imp("schedule.reboot.enabled", true));
        // A whole schedule object replaces days and time together: one day, Sun, at 01:00:00.
        assertTrue(imp("schedule.reboot", new JSONObject().put("days", new JSONArray().put("Sun")).put("time", "01:00:00")));
        assertTrue(dev.applyConfig());
        assertReboot(1, "01:00:00");
    }

    /**
     * Reads the reboot entry DeviceHost recorded; days are compared by count only, not by day
     * names.
     */
    private static void assertReboot(int days, String time) throws Exception {
        assertEquals(days, state().getJSONObject("reboot").getJSONArray("days").length());
        assertEquals(time, state().getJSONObject("reboot").getString("time"));
    }

    @Test
    public void contentServerIsCommittedThenStarted() throws Exception {
        assertTrue(dev.setAppSwitch("home"));
        assertTrue(imp("content.bootFromServer", true));
        assertTrue(imp("content.serverUrl", "http://cms.example/x.smil"));
        assertTrue(dev.applyConfig());
        // Both content values are committed to userPref, and appMode start shows the app was
        // started afterwards.
        assertEquals(true, state().getJSONObject("userPref").get("content.bootFromServer"));
        assertEquals("http://cms.example/x.smil", state().getJSONObject("userPref").get("content.serverUrl"));
        assertEquals("start", state().getString("appMode"));
        dev.resetConfig();
        assertTrue(imp("content.forceRefresh", true));
        // forceRefresh staged on its own makes applyConfig return false.
        assertFalse(dev.applyConfig());
    }

    @Test
    public void appStartWithDefaultPlayerAndOverlay() throws Exception {
        // Registers a console setting named defaultPlayer whose default names a player package.
        assertTrue(dev.devRESTSet("v2/app/settings/com.norrelio.console/new", new JSONObject().put("settings",
                new JSONArray().put(new JSONObject().put("name", "defaultPlayer").put("default", "com.example.player")))));
        // Stores an overlay on the device before the apply; the ::overlay flag in app.start brings
        // it into appStart, as the last assertion checks.
        assertTrue(dev.devRESTSet("v2/app/start", new JSONObject().put("overlay", new JSONObject().put("uri", "o"))));
        assertTrue(imp("app.start", new JSONObject().put("data", "x.smil").put("extras", new JSONObject().put("a", 1))
                .put("::overlay", true)));
        assertTrue(dev.applyConfig());
        JSONObject start = state().getJSONObject("appStart");
        assertEquals("x.smil", start.getString("data"));
        assertEquals(1, start.getJSONObject("extras").getInt("a"));
        // No packageName is written even though a defaultPlayer default exists.
        assertFalse(start.has("packageName"));
        assertEquals("o", start.getJSONObject("overlay").getString("uri"));
    }

    @Test
    public void usbSmilUpdateKeyFollowsTheConsoleVersion() throws Exception {
        // Installs the console at 2.0.0-70; at this version the value is stored as
        // disableUsbSmilUpdate and no enableUsbSmilUpdate key is written.
        PackageInfo consoleApp = new PackageInfo();
        consoleApp.packageName = "com.norrelio.console";
        consoleApp.versionName = "2.0.0-70";
        shadowOf(app.getPackageManager()).installPackage(consoleApp);
        assertTrue(imp("app.settings.console.disableUsbSmilUpdate", true));
        assertTrue(dev.applyConfig());
        assertEquals(true, consoleSettings().get("disableUsbSmilUpdate"));
        assertFalse(consoleSettings().has("enableUsbSmilUpdate"));
        // Export reads the value back under the same name that was staged.
        assertEquals(true, value(dev.exportSettings(), "app.settings.console.disableUsbSmilUpdate"));
    }

    @Test
    public void refusedValuesChangeNothing() throws Exception {
        // Adb over TCP with adb itself off is refused.
        assertTrue(imp("debug.adb.enabled", false));
        assertTrue(imp("debug.adb.tcp.enabled", true));
        assertFalse(dev.applyConfig());
        dev.resetConfig();
        // A master sound level of 150 is refused.
        assertTrue(imp("hardware.audioOut.0.masterSoundLevel", 150));
        assertFalse(dev.applyConfig());
        dev.resetConfig();
        assertTrue(imp("hardware.hdmi.audio.samplingrate", 22050));
        assertFalse(dev.applyConfig());
        dev.resetConfig();
        assertTrue(imp("net.wifi.ssid", "Office"));
        assertTrue(imp("net.wifi.authentication", "WPA2 PSK"));      // no password
        assertFalse(dev.applyConfig());
        dev.resetConfig();
        assertTrue(imp("net.ethernet.dhcp.enabled", false));
        assertTrue(imp("net.ethernet.ip", "192.168.10.50"));          // no mask, gateway or DNS
        assertFalse(dev.applyConfig());
        // After five refused applies nothing reached the device: no adb port, no audio rate and no
        // saved Wi-Fi network.
        assertEquals("0", ReflectionUtil.getSystemProperty("service.adb.tcp.port", "0"));
        assertEquals("", ReflectionUtil.getSystemProperty("persist.sys.display.audio.rate"));
        assertEquals(0, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());
    }

    @Test
    public void consoleBelowTheGatesReportsErrors() throws Exception {
        bindConsole(20200601);       // solutions below 20200903, no user manager before 20201022
        assertTrue(imp("app.solutions.insert", new JSONObject().put("id", "s1")));
        assertTrue(imp("security.users.insert", new JSONObject().put("name", "operator")));
        assertFalse(dev.applyConfig());
        String errors = dev.getLastErrorMsg();
        assertTrue(errors, errors.contains("[solutionsSettings: SolutionManagerService is not supported, remote version: 20200601] "));
        // The users error gives remote version 0, while the solutions error carries the console's
        // 20200601.
        assertTrue(errors, errors.contains("[usersSettings: UserManagerService is not supported, remote version: 0] "));
        dev.resetConfig();
        // resetConfig also clears the collected error text.
        assertEquals("", dev.getLastErrorMsg());
    }

    @Test
    public void encryptedPasswordShorterThanFourIsRefused() throws Exception {
        // Creates an RSA key under alias k so the password can be sealed with its certificate.
        iCareCloudApiBase.setSecurityKeyAlias("k", app);
        assertTrue(SecurityLib.GenRSAKeypairInKeyStore("k", app));
        X509Certificate cert = (X509Certificate) SecurityLib.getCertificate("k");
        // A three-character password is refused at import, so nothing is staged, the apply
        // succeeds and adminPassword stays empty.
        assertFalse(imp("sys.secure.password.encrypted", DevInfoJobsTest.sealed("abc", cert)));
        assertTrue(dev.applyConfig());
        assertEquals("", state().getString("adminPassword"));
    }

    @Test
    public void wepNetworkIsNotTakenForAPskScan() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(imp("net.wifi.ssid", "Office"));
        assertTrue(imp("net.wifi.authentication", "WEP"));
        assertTrue(imp("net.wifi.password", "abcde"));
        assertTrue(dev.applyConfig());
        WifiInfo connection = wifi.getConnectionInfo();
        // Marks the network just saved as the one the device is connected to.
        shadowOf(connection).setNetworkId(wifi.getConfiguredNetworks().get(0).networkId);
        shadowOf(wifi).setConnectionInfo(connection);
        // A scan shows the same SSID as WPA2-PSK; export must still report WEP from the saved
        // network, not from the scan.
        shadowOf(wifi).setScanResults(Collections.singletonList(DevInfoJobsTest.scan("Office", "[WPA2-PSK-CCMP][ESS]")));
        assertEquals("WEP", value(dev.exportSettings(), "net.wifi.authentication"));
        assertTrue(dev.isNetworkConfigApplied());
        assertTrue(imp("net.wifi.ssid", "Lobby"));
        // Staging a different SSID makes the staged config differ from the live connection.
        assertFalse(dev.isNetworkConfigApplied());
    }

    @Test
    public void failedWifiAddIsNotApplied() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // addNetwork fails, so the apply fails, nothing is saved and Wi-Fi, switched off above,
        // stays off.
        shadowOf(wifi).setAddNetworkFailure();
        assertTrue(imp("net.wifi.ssid", "Lobby"));
        assertTrue(imp("net.wifi.authentication", "OPEN"));
        assertFalse(dev.applyConfig());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void resetDropsAStagedHdcpValue() throws Exception {
        assertTrue(imp("hardware.videoOut.0.hdcp.enabled", "true"));
        dev.resetConfig();
        assertTrue(dev.applyConfig());
        // The staged value was dropped by the reset, so the apply had nothing to write and the
        // property stays empty.
        assertEquals("", ReflectionUtil.getSystemProperty("persist.sys.display.hdcp"));
        assertTrue(imp("hardware.videoOut.0.hdcp.enabled", "true"));
        assertTrue(dev.applyConfig());
        // Staged again without a reset, the same value reaches the property.
        assertEquals("true", ReflectionUtil.getSystemProperty("persist.sys.display.hdcp"));
    }

    @Test
    public void persistLogClearAloneIsApplied() throws Exception {
        assertTrue(imp("debug.persist.log.clear", true));
        assertTrue(dev.applyConfig());
        Bundle sent = new Bundle();
        // Asks the console binder for its persist-logging values, which come back in the bundle.
        console.isPersistLoggingEnabled(sent);
        assertTrue(sent.getBoolean("persist-logging-clear"));
        // Clearing logs on its own does not turn adb on.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0));
    }

    @Test
    public void connectedWifiWithoutAScanListAndAFailedStaticSetup() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(imp("net.wifi.ssid", "Lobby"));
        assertTrue(imp("net.wifi.authentication", "None"));
        assertTrue(dev.applyConfig());
        WifiInfo connection = wifi.getConnectionInfo();
        shadowOf(connection).setNetworkId(wifi.getConfiguredNetworks().get(0).networkId);
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setScanResults(null);                // the platform gives no scan list
        // Without a scan list the check still passes from the connected saved network.
        assertTrue(dev.isNetworkConfigApplied());
        dev.resetConfig();
        assertTrue(imp("net.wifi.dhcp.enabled", false));    // static, with no address to set
        assertFalse(dev.applyConfig());
        // The failed static setup leaves the network saved earlier as the only one.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
