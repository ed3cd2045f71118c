/*
 * Drives the device-information layer end to end. Settings are staged one by one with imp,
 * committed together by applyConfig, and read back through exportSettings, exportStatus, the
 * state() snapshot, consoleSettings or the Android services they are meant to reach. resetConfig
 * drops whatever is staged, so each block after it starts a fresh batch. Most checks run as the
 * RK3288-ADAPI family; family(null) takes that away, and the checks after it cover the fallbacks:
 * Build values, "N/A", refused imports and null results. The sealed helper wraps secrets with a
 * key-store certificate, the form the decrypting import paths expect.
 */
package com.norrelio.deviceinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.norrelio.adapi.ISignageService;
import com.norrelio.cloud.NorreLioUserManagerService;
import com.norrelio.cloud.iCareCloudApiBase;
import com.norrelio.utility.ReflectionUtil;
import com.norrelio.utility.SecurityLib;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class DevInfoJobsTest extends DeviceTestBase {

    @Test
    public void identityAndInfoFollowTheFamily() throws Exception {
        // These ro.adapi properties supply the identity and board values checked just below.
        ShadowSystemProperties.override("ro.adapi.playerId", "XD-1234");
        ShadowSystemProperties.override("ro.adapi.firmwareVersion", "4.1.2");
        ShadowSystemProperties.override("ro.adapi.PCB", "X52");
        ShadowSystemProperties.override("ro.adapi.PCBRevision", "C");
        ShadowSystemProperties.override("ro.adapi.modelName", "XMP-6400");
        assertEquals("XD-1234", dev.GetUUID());
        assertEquals("4.1.2", devInfoNorreLio.getFirmwareVersion());
        assertEquals("X52", dev.getPCBName());
        assertEquals("C", dev.getPCBVersion());
        assertEquals("XMP-6400", dev.getModelDescription());
        assertEquals("RK3288-ADAPI", dev.getFamily());
        assertTrue(dev.isHDCPAvailable());

        // Without the family, identity falls back to the secure Android id, firmware and model to
        // Build values, and board and family to "N/A".
        family(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", dev.GetUUID());
        assertEquals(Build.DISPLAY, devInfoNorreLio.getFirmwareVersion());
        assertEquals(Build.MODEL, devInfoNorreLio.getModelName());
        assertEquals("N/A", dev.getPCBName());
        assertEquals("N/A", dev.getFamily());
        // The daily reboot comes back as an empty string here, and a player-name import is refused
        // at staging.
        assertEquals(0, dev.getDailyReboot().length());
        assertFalse(imp("info.playerName", "lobby"));
        assertFalse(dev.isHDCPAvailable());
    }

    @Test
    public void exportListsEverySettingsClass() throws Exception {
        // The console preference and admin user seeded here surface later, as app.metadata.venue
        // in the status and security.users.admin in the settings.
        console.putPreference(1, "venue", "lobby");
        NorreLioUserManagerService.getInstance(app).insert(new JSONObject().put("name", "admin").toString());
        JSONArray settings = dev.exportSettings();
        JSONArray status = dev.exportStatus();
        assertNotNull(settings);
        assertNotNull(status);
        // Every name must be found in both exports; this loop checks presence only.
        for (String name : new String[]{"net.ethernet.dhcp.enabled", "net.wifi.enabled", "time.timeZone",
                "info.playerName", "app.start", "hardware.videoOut.0.rotation", "debug.adb.enabled",
                "hardware.audioOut.0.masterSoundLevel", "info.security.certs.list", "info.schedule.calendars.list",
                "app.solutions.list", "security.users.admin"}) {
            value(settings, name);
            value(status, name);
        }
        // These are the defaults before any import: the export opens with net.ethernet.ip, the
        // reboot is at 03:00:00, the output is on, the power-save timeout is 10 minutes and the
        // certificate list is empty.
        assertEquals("net.ethernet.ip", settings.getJSONObject(0).getString("name"));
        assertEquals("03:00:00", ((JSONObject) value(settings, "schedule.reboot")).getString("time"));
        assertEquals("on", value(settings, "hardware.videoOut.0.power"));
        assertEquals(10, value(settings, "app.settings.console.powerSaveTimerTimeoutMinutes"));
        // The exported zone is in the same listed form that getTimeZone gives.
        assertEquals(dev.getTimeZone(), value(settings, "time.timeZone"));
        assertEquals(0, ((JSONArray) value(settings, "info.security.certs.list")).length());

        assertEquals("lobby", value(status, "app.metadata.venue"));
        assertEquals("RK3288-ADAPI", ((JSONObject) value(status, "info.firmwareInfo")).getString("family"));
        assertEquals(true, value(status, "features.clearCache.isSupported"));
        assertEquals(true, value(status, "features.otp.isSupported"));
        assertTrue(value(status, "info.servicePolicy") instanceof JSONObject);
        assertTrue(value(status, "time.localTime") instanceof Long);
        // These must be present with any value, since they depend on the device's volume range and
        // uptime.
        value(status, "hardware.audioOut.0.masterSoundMaxIndex");
        value(status, "info.system.upTime");
    }

    @Test
    public void importApplyReachesTheRestApi() throws Exception {
        // All of these are only staged; none reaches the state until applyConfig below.
        assertTrue(imp("info.playerName", "Lobby left"));
        assertTrue(imp("schedule.reboot.enabled", true));
        assertTrue(imp("schedule.reboot.time", "04:30:00"));
        assertTrue(imp("app.start", new JSONObject().put("data", "http://cms.example/index.smil")
                .put("extras", new JSONObject().put("mute", true))));
        assertTrue(imp("app.switch", "fallback"));
        assertTrue(imp("hardware.videoOut.0.power", "standby"));
        assertTrue(imp("time.autoTime.enabled", true));
        assertTrue(imp("time.autoTime.server", "pool.ntp.org"));
        assertTrue(imp("app.settings.console.disableUsbSmilUpdate", true));
        assertTrue(imp("app.settings.console.disableNetworkAccess", true));
        assertTrue(imp("app.settings.console.disableUsbConfig", true));
        assertTrue(imp("app.settings.console.disableUsbDebug", true));
        assertTrue(imp("app.settings.console.disablePowerSaveTimer", true));
        assertTrue(imp("app.settings.console.powerSaveTimerTimeoutMinutes", 30));
        assertTrue(imp("app.settings.console.powerSaveTimerTimeoutAction", "off"));
        assertTrue(imp("system.update.policy", new JSONObject().put("type", "windowed")));
        // applyConfig sends the whole staged batch and answers true only when all of it is
        // accepted.
        assertTrue(dev.applyConfig());

        JSONObject state = state();
        assertEquals("Lobby left", state.getJSONObject("settings").getJSONObject("public").getString("info.playerName"));
        // Enabling the reboot schedule fills in all seven days alongside the imported time.
        assertEquals("04:30:00", state.getJSONObject("reboot").getString("time"));
        assertEquals(7, state.getJSONObject("reboot").getJSONArray("days").length());
        JSONObject start = state.getJSONObject("appStart");
        // The import's data becomes the uri, the player package is filled in though it was not
        // imported, and the extras object becomes an array of name entries.
        assertEquals("http://cms.example/index.smil", start.getString("uri"));
        assertEquals("com.norrelio.player", start.getString("packageName"));
        assertEquals("mute", start.getJSONArray("extras").getJSONObject(0).getString("name"));
        assertEquals("fallback", state.getString("appMode"));
        assertEquals("standby", state.getJSONArray("displays").getJSONObject(0).getString("power"));
        JSONObject console = consoleSettings();
        assertEquals(true, console.get("autoTimeEnabled"));
        assertEquals("pool.ntp.org", console.get("autoTimeServer"));
        // without an installed console of 2.0.0-68 or later, the older key takes the inverted value
        assertEquals(false, console.get("enableUsbSmilUpdate"));
        assertEquals(30, console.get("powerSaveTimerTimeoutMinutes"));

        // The export rebuilds the imported shapes: app.start has its data and extras object again,
        // and disableUsbSmilUpdate is back to true even though the console stores the inverted
        // value.
        JSONArray settings = dev.exportSettings();
        assertEquals("Lobby left", value(settings, "info.playerName"));
        assertEquals("http://cms.example/index.smil", ((JSONObject) value(settings, "app.start")).getString("data"));
        assertEquals(true, ((JSONObject) value(settings, "app.start")).getJSONObject("extras").get("mute"));
        assertEquals("standby", value(settings, "hardware.videoOut.0.power"));
        assertEquals(true, value(settings, "time.autoTime.enabled"));
        assertEquals(true, value(settings, "app.settings.console.disableNetworkAccess"));
        assertEquals(true, value(settings, "app.settings.console.disableUsbSmilUpdate"));
        assertEquals("off", value(settings, "app.settings.console.powerSaveTimerTimeoutAction"));
        assertEquals("windowed", ((JSONObject) value(settings, "system.update.policy")).getString("type"));

        // This name is staged and then reset, so it never applies. applyConfig with nothing staged
        // still succeeds, and the earlier name stays.
        assertTrue(imp("info.playerName", "staged only"));
        dev.resetConfig();
        assertTrue(dev.applyConfig());
        assertEquals("Lobby left", value(dev.exportSettings(), "info.playerName"));
    }

    @Test
    public void importApplyReachesThePlatform() throws Exception {
        String tokyo = null;
        // Zones are listed as a display part, a comma and the zone id, so matching the id suffix
        // finds Tokyo's entry.
        for (String zone : dev.getAvailableTimeZones())
            if (zone.endsWith(",Asia/Tokyo")) tokyo = zone;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(imp("time.timeZone", tokyo));
        assertTrue(imp("hardware.audioOut.0.masterSoundLevel", 60));
        assertTrue(imp("hardware.videoOut.0.rotation", "90"));
        assertTrue(imp("debug.adb.enabled", true));
        assertTrue(imp("debug.adb.tcp.enabled", true));
        assertTrue(imp("debug.adb.tcp.port", 5555));
        assertTrue(imp("debug.persist.log.enabled", true));
        assertTrue(imp("debug.persist.log.buffer", "main,system"));
        assertTrue(imp("debug.persist.log.size", 16));
        assertTrue(dev.applyConfig());

        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // The level is a percentage of the stream maximum with integer division: a maximum of 15
        // gives 15 * 60 / 100 = 9.
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A rotation of "90" is stored as 1, the value of Surface.ROTATION_90.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED));
        // The TCP port lands in a system property as text.
        assertEquals("5555", ReflectionUtil.getSystemProperty("service.adb.tcp.port"));
        Bundle logging = new Bundle();
        // The logging switch, buffer and size land in the console's persistent-logging bundle.
        assertTrue(console.isPersistLoggingEnabled(logging));
        assertEquals("main,system", logging.getString("persist-logging-buffer"));
        assertEquals(16, logging.getInt("persist-logging-size"));
        JSONArray settings = dev.exportSettings();
        // The export returns the full listed entry, not just the zone id.
        assertEquals(tokyo, value(settings, "time.timeZone"));
        assertEquals("90", value(settings, "hardware.videoOut.0.rotation"));
        assertEquals(true, value(settings, "debug.adb.tcp.enabled"));

        // without the firmware's video format extension the display offers no HDMI mode to set
        dev.resetConfig();
        assertTrue(imp("hardware.videoOut.0.format", "1920x1080p60"));
        assertFalse(dev.applyConfig());
        assertEquals(0, dev.getHDMIModes().length);
    }

    @Test
    public void wifiOpenAndWpaNetworksOnAndOff() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the test shows the import turning it back on.
        wifi.setWifiEnabled(false);
        assertTrue(imp("net.wifi.ssid", "Lobby"));
        assertTrue(imp("net.wifi.authentication", "OPEN"));
        assertTrue(imp("net.wifi.enabled", true));
        assertTrue(dev.applyConfig());
        assertTrue(wifi.isWifiEnabled());
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // SSIDs are stored in quotes, and OPEN authentication maps to key management NONE.
        assertEquals("\"Lobby\"", networks.get(0).SSID);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        dev.resetConfig();
        assertTrue(imp("net.wifi.ssid", "Office"));
        assertTrue(imp("net.wifi.authentication", "WPA2 PSK"));
        assertTrue(imp("net.wifi.password", "s3cret-key"));
        assertTrue(imp("net.wifi.dhcp.enabled", false));
        assertTrue(imp("net.wifi.ip", "10.1.2.30"));
        assertTrue(imp("net.wifi.netmask", "255.255.255.0"));
        assertTrue(imp("net.wifi.gateway", "10.1.2.1"));
        assertTrue(imp("net.wifi.dns1", "10.1.2.2"));
        assertTrue(dev.applyConfig());
        networks = wifi.getConfiguredNetworks();
        // A second configuration is added rather than the first being replaced.
        assertEquals(2, networks.size());
        WifiConfiguration office = networks.get(1);
        assertEquals("\"Office\"", office.SSID);
        assertEquals("\"s3cret-key\"", office.preSharedKey);
        assertEquals("10.1.2.30/24", office.getIpConfiguration().getStaticIpConfiguration().getIpAddress().toString());
        // The newest network gets a higher priority than the existing one.
        assertTrue(office.priority > networks.get(0).priority);

        dev.resetConfig();
        assertTrue(imp("net.wifi.enabled", false));
        assertTrue(dev.applyConfig());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void ethernetStaticThenDhcp() throws Exception {
        // The fake keeps the last Ethernet configuration it was given in config, for the asserts
        // below.
        FakeEthernet ethernet = FakeEthernet.install(app);
        assertTrue(imp("net.ethernet.dhcp.enabled", false));
        assertTrue(imp("net.ethernet.ip", "192.168.10.50"));
        assertTrue(imp("net.ethernet.netmask", "255.255.255.0"));
        assertTrue(imp("net.ethernet.gateway", "192.168.10.1"));
        assertTrue(imp("net.ethernet.dns1", "192.168.10.2"));
        assertTrue(dev.applyConfig());
        // Static settings give STATIC assignment with a /24 prefix from the netmask; the DHCP
        // import later switches the assignment back to DHCP.
        assertEquals("STATIC", ethernet.config.getIpAssignment().name());
        assertEquals("192.168.10.50/24", ethernet.config.getStaticIpConfiguration().getIpAddress().toString());
        JSONArray settings = dev.exportSettings();
        assertEquals("192.168.10.1", value(settings, "net.ethernet.gateway"));
        assertEquals("255.255.255.0", value(settings, "net.ethernet.netmask"));
        assertEquals(false, value(settings, "net.ethernet.dhcp.enabled"));

        dev.resetConfig();
        assertTrue(imp("net.ethernet.dhcp.enabled", true));
        assertTrue(dev.applyConfig());
        assertEquals("DHCP", ethernet.config.getIpAssignment().name());
        assertEquals(true, value(dev.exportSettings(), "net.ethernet.dhcp.enabled"));
    }

    @Test
    public void consoleGroupsAndKeyStoreSecrets() throws Exception {
        // The alias registered here names the key-store key whose certificate seals the secrets
        // imported below.
        String alias = "icare-device-key";
        iCareCloudApiBase.setSecurityKeyAlias(alias, app);
        assertTrue(SecurityLib.GenRSAKeypairInKeyStore(alias, app));
        X509Certificate cert = (X509Certificate) SecurityLib.getCertificate(alias);

        assertTrue(imp("security.certs.insert", new JSONArray().put(new JSONObject().put("id", "c1").put("type", "ca"))));
        assertTrue(imp("schedule.calendars.insert", new JSONObject().put("name", "hours")
                .put("ical", Base64.encodeToString("BEGIN:VCALENDAR\nEND:VCALENDAR".getBytes(), Base64.NO_WRAP))));
        assertTrue(imp("app.solutions.insert", new JSONObject().put("id", "s1").put("name", "menu board")));
        // The admin user's secret and the Android password arrive sealed, as the cloud would send
        // them.
        assertTrue(imp("security.users.admin", new JSONObject().put("auth",
                new JSONObject().put("encrypted_secret", sealed("JBFHX9CSUMMI2IFV", cert)))));
        assertTrue(imp("sys.secure.password.encrypted", sealed("n3w-passw0rd", cert)));
        assertTrue(dev.applyConfig());

        JSONArray settings = dev.exportSettings();
        assertEquals("c1", ((JSONArray) value(settings, "info.security.certs.list")).getJSONObject(0).getString("id"));
        assertEquals("BEGIN:VCALENDAR\nEND:VCALENDAR",
                ((JSONArray) value(settings, "info.schedule.calendars.list")).getJSONObject(0).getString("ical"));
        assertEquals("menu board", ((JSONArray) value(settings, "app.solutions.list")).getJSONObject(0).getString("name"));
        // On export, the user's secret appears decrypted under secret, and the encrypted form is
        // gone.
        JSONObject auth = ((JSONObject) value(settings, "security.users.admin")).getJSONObject("auth");
        assertEquals("JBFHX9CSUMMI2IFV", auth.getString("secret"));
        assertFalse(auth.has("encrypted_secret"));
        // The sealed password is decrypted into the admin password, the policy apply time is
        // recorded, and the device counts as password-protected.
        assertEquals("n3w-passw0rd", state().getString("adminPassword"));
        assertTrue(iCareCloudApiBase.getLastPasswordPolicyApplyTimestamp(app) > 0);
        assertTrue(dev.isOEMPasswordProtected());
    }

    /** What the cloud sends: base64 of a PEM-wrapped PKCS#7 envelope for the device key. */
    static String sealed(String secret, X509Certificate cert) {
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
        // line; the outer NO_WRAP keeps the result on one line.
        String pem = "-----BEGIN PKCS7-----\n" + Base64.encodeToString(SecurityLib.pkcs7Encrypt(secret.getBytes(), cert),
                Base64.DEFAULT) + "-----END PKCS7-----\n";
        return Base64.encodeToString(pem.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void checkedMistakesGiveFalse() throws Exception {
        // One bad value fails the whole batch: the valid player name staged with it is not sent
        // either, and the power stays on.
        assertTrue(imp("hardware.videoOut.0.power", "dim"));
        assertTrue(imp("info.playerName", "never sent"));
        assertFalse(dev.applyConfig());
        // The failure leaves an empty last error message.
        assertEquals("", dev.getLastErrorMsg());
        assertEquals("on", state().getJSONArray("displays").getJSONObject(0).getString("power"));
        assertFalse(state().getJSONObject("settings").has("public"));

        dev.resetConfig();
        assertTrue(imp("app.switch", "sideways"));
        assertFalse(dev.applyConfig());
        // setAppSwitch applies the same check directly: appMode stays "start" until a known mode
        // such as home is given.
        assertFalse(dev.setAppSwitch("sideways"));
        assertEquals("start", state().getString("appMode"));
        assertTrue(dev.setAppSwitch("home"));
        assertEquals("home", state().getString("appMode"));
    }

    @Test
    public void screenshotWithoutAFrameIsNull() throws Exception {
        // nothing draws into the mirror display under Robolectric: the capture waits, releases it and gives null
        assertNull(dev.getScreenshot());
        // Only one display left means the mirror display made for the capture was released.
        assertEquals(1, ((android.hardware.display.DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays().length);
    }

    @Test
    public void rebootAsksThePowerManager() {
        dev.reboot();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The reboot goes through PowerManager with this reason string.
        assertEquals(Arrays.asList("reboot by iCare"), shadowOf(power).getRebootReasons());
    }

    @Test
    public void setTimeZoneTakesTheListedForm() {
        String amsterdam = null;
        for (String zone : dev.getAvailableTimeZones())
            if (zone.endsWith(",Europe/Amsterdam")) amsterdam = zone;
        dev.setTimeZone(amsterdam);
        assertEquals("Europe/Amsterdam", TimeZone.getDefault().getID());
        assertEquals(amsterdam, dev.getTimeZone());
        // The family's list has 84 entries; without the family, the full zone list exceeds 300.
        assertEquals(84, dev.getAvailableTimeZones().length);
        family(null);
        assertTrue(dev.getAvailableTimeZones().length > 300);
    }

    @Test
    public void networkInfoAndWifiScan() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // The four networks are WPA2 PSK, open, ad hoc and WEP.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(scan("Office", "[WPA2-PSK-CCMP][ESS]"),
                scan("Lobby", "[ESS]"), scan("adhoc", "[IBSS]"), scan("Old", "[WEP]"))));
        // Starting a scan turns Wi-Fi on when it was off.
        assertTrue(dev.mNiWifi.startScan());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(dev.mNiWifi.waitForScanResult());
        // Each entry is the SSID, a comma and the authentication. The ad hoc (IBSS) network is
        // left out, and a bare ESS maps to None.
        assertArrayEquals(new String[]{"Office,WPA2 PSK", "Lobby,None", "Old,WEP"}, dev.getWifiSSIDs());
        // Finishing restores Wi-Fi to off and ends the wait, which then answers false.
        dev.mNiWifi.finishScan();
        assertFalse(dev.mNiWifi.waitForScanResult());
        assertFalse(wifi.isWifiEnabled());

        JSONObject info = dev.getNetworInfo();
        // With Wi-Fi off, network info reports it disabled and unconnected, while Ethernet still
        // carries a MAC.
        assertEquals(false, info.getJSONObject("wifi").get("enabled"));
        assertEquals(false, info.getJSONObject("wifi").get("connected"));
        assertTrue(info.getJSONObject("ethernet").has("mac"));
    }

    /**
     * Only SSID and capabilities are set, which is all the scan listing above reads.
     */
    static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void debugLogsZipTheBugReport() throws Exception {
        // The report is zipped under the given name, and the intermediate debug folder next to it
        // must be gone afterwards.
        String zip = dev.getDebugLogs("logs.zip");
        assertTrue(zip.endsWith("/logs.zip"));
        try (ZipFile file = new ZipFile(zip)) {
            assertTrue(file.stream().anyMatch(e -> e.getName().contains("bugreport-")));
        }
        assertFalse(new File(new File(zip).getParent(), "debug").exists());
        // what a system build on Android 7.1 adds to it: a dump of the device's REST API
        File dump = new File(app.getCacheDir(), "ADAPI.txt");
        // prepareXmpConf writes each REST endpoint under a "# ADAPI:" header, followed by its
        // pretty-printed JSON.
        assertTrue(new basicSettings(app).prepareXmpConf(dump.getPath()));
        String text = new String(Files.readAllBytes(dump.toPath()));
        assertTrue(text.contains("# ADAPI: /v2/system/firmwareInfo\n\n{\n    \"family\""));
        assertTrue(text.contains("# ADAPI: /v2/task/exportConfiguration\n\n{\n    \"userPref\": []"));
        family(null);
        // Without the family, no logs are produced.
        assertNull(dev.getDebugLogs("logs.zip"));
    }

    @Test
    public void applyConfigXmlImportsAndCommits() throws Exception {
        // userPref entries are name and value pairs; applyConfigXML imports and commits them in
        // one call, with no separate applyConfig.
        JSONObject conf = new JSONObject().put("userPref", new JSONArray()
                .put(new JSONObject().put("name", "content.serverUrl").put("value", "http://cms.example/a.smil"))
                .put(new JSONObject().put("name", "content.bootFromServer").put("value", true)));
        assertTrue(dev.applyConfigXML(conf));
        assertEquals("http://cms.example/a.smil", state().getJSONObject("userPref").getString("content.serverUrl"));
        assertEquals(true, state().getJSONObject("userPref").get("content.bootFromServer"));
    }

    @Test
    public void androidPasswordProtectsTheDevice() throws Exception {
        // The password is stored as the admin password and then counts as protection; without the
        // family, neither holds.
        assertFalse(dev.isOEMPasswordProtected());
        assertTrue(dev.setAndroidPassword("s3cret!"));
        assertEquals("s3cret!", state().getString("adminPassword"));
        assertTrue(dev.isOEMPasswordProtected());
        family(null);
        assertFalse(dev.isOEMPasswordProtected());
        assertFalse(dev.setAndroidPassword("other"));
    }

    @Test
    public void tokenFromEmptyPasswordThenMagicTokenThenRequest() throws Exception {
        // Each call needs a token, and where it comes from changes with the password and the bound
        // console's version.
        assertNotNull(dev.getDailyReboot());               // empty admin password
        assertTrue(dev.setAndroidPassword("s3cret!"));
        bindConsole(ISignageService.VERSION);
        assertNotNull(dev.getDailyReboot());               // the console's magic token
        // A console of version 0 gives no token, so the call answers null and a token request is
        // sent instead.
        bindConsole(0);
        assertNull(dev.getDailyReboot());
        // Idling the main looper lets posted work run before the broadcasts are inspected.
        shadowOf(getMainLooper()).idle();
        Intent request = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The newest broadcast asks the console package for a token.
        assertEquals("norrelio.intent.action.REQUEST_TOKEN", request.getAction());
        assertEquals("com.norrelio.console", request.getPackage());
    }
}
