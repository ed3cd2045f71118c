/*
 * Exercises the NorreLio client wrappers under Robolectric against an in-process SignageService
 * console. Most tests register the console at a chosen remote version, get the wrapper singletons
 * through getInstance, and idle the main looper so the bind completes before calls are checked.
 * setUp clears the wrappers' static state so singletons and binders do not carry over between
 * tests. The gate tests bind at versions just below a threshold and expect null, 0, false or
 * unchanged files. The last test routes calls through a plain Binder so they cross as Parcels.
 */
package com.norrelio.cloud;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ISignageService;
import com.norrelio.console.SignageService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsoleServicesTest {
    /**
     * The wrappers whose statics setUp resets; a wrapper left out keeps its singleton from an
     * earlier test.
     */
    private static final Class<?>[] WRAPPERS = {NorreLioSignageService.class, NorreLioCertificateManagerService.class,
            NorreLioCalendarManagerService.class, NorreLioSolutionManagerService.class, NorreLioTaskManagerService.class,
            NorreLioUserManagerService.class, NorreLioSystemUpdateService.class, NorreLioPreferenceManagerService.class};

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The wrappers keep their binders and singletons in statics, which outlive each test.
        for (Class<?> wrapper : WRAPPERS) {
            // getDeclaredFields also lists private statics, which is why setAccessible is called
            // before writing.
            for (Field f : wrapper.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields are skipped because they cannot be set this way. ServiceConnection
                // fields are left as they are.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !ServiceConnection.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    // Setting null fails with IllegalArgumentException on a primitive field, so
                    // the wrappers must have no non-final static primitive fields or setUp throws.
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Registers the console at the given version, then idles the main looper so the queued bind
     * callbacks run. Before idle, wrappers report version 0, as
     * wrapperMadeBeforeTheBindCompletesConnectsOnALaterCall shows.
     */
    private SignageService bind(int version) {
        // The returned console lets a test act on the service side directly, as preferenceValues
        // does with putPreference.
        SignageService console = SignageService.register(app, version);
        NorreLioSignageService.getInstance(app);
        shadowOf(getMainLooper()).idle();
        return console;
    }

    @Test
    public void signageServiceCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioSignageService signage = NorreLioSignageService.getInstance(app);
        assertEquals(ISignageService.VERSION, signage.getVersion());
        assertEquals(SignageService.magicToken(), signage.getMagicToken());

        // The permission starts denied, so a grant seen after requestPermission comes from the
        // call.
        assertEquals(PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        signage.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
        assertEquals(PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));

        File folder = new File(app.getCacheDir(), "debug/report");
        signage.saveBugReport(folder.getPath());
        // The bug report must leave exactly one entry in the given folder.
        assertEquals(1, folder.list().length);

        Bundle options = new Bundle();
        options.putString("persist-logging-buffer", "main");
        options.putInt("persist-logging-size", 16);
        signage.setPersistLoggingEnabled(true, options);
        // isPersistLoggingEnabled fills the passed Bundle with the stored options as well as
        // returning the flag.
        Bundle filled = new Bundle();
        assertTrue(signage.isPersistLoggingEnabled(filled));
        assertEquals("main", filled.getString("persist-logging-buffer"));
        assertEquals(16, filled.getInt("persist-logging-size"));
        // The service policy JSON reflects the persist logging state just set.
        assertTrue(new JSONObject(signage.getServicePolicy()).getBoolean("persistLogging"));
        // Turning logging off with empty options must read back as disabled.
        signage.setPersistLoggingEnabled(false, new Bundle());
        assertFalse(signage.isPersistLoggingEnabled(new Bundle()));
    }

    @Test
    public void certificateCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioCertificateManagerService certs = NorreLioCertificateManagerService.getInstance(app);
        // Update matches the entry by id "wifi", so list later shows one entry with alias "new".
        assertNotNull(certs.insert("{\"id\":\"wifi\",\"alias\":\"old\"}"));
        assertNotNull(certs.update("{\"id\":\"wifi\",\"alias\":\"new\"}"));
        // enroll answers with a JSON array whose first element carries the new id used below.
        String id = new JSONArray(certs.enroll("{\"url\":\"http://ca.local/scep\"}")).getJSONObject(0).getString("id");
        // An enrolled certificate stays pending until sync, which moves it to issued.
        assertEquals("pending", new JSONObject(certs.query(id)).getString("status"));
        assertNotNull(certs.sync("{}"));
        assertEquals("issued", new JSONObject(certs.query(id)).getString("status"));
        assertNotNull(certs.renew("{\"id\":\"" + id + "\"}"));
        assertNotNull(certs.cancel("{\"id\":\"" + id + "\"}"));
        // cancel marks the entry cancelled but keeps it queryable until delete.
        assertEquals("cancelled", new JSONObject(certs.query(id)).getString("status"));
        assertNotNull(certs.delete("{\"id\":\"" + id + "\"}"));
        JSONArray list = new JSONArray(certs.list("{}"));
        // After the delete only the inserted "wifi" entry remains.
        assertEquals(1, list.length());
        assertEquals("new", list.getJSONObject(0).getString("alias"));
    }

    @Test
    public void calendarCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioCalendarManagerService calendars = NorreLioCalendarManagerService.getInstance(app);
        String ical = "BEGIN:VCALENDAR\nVERSION:2.0\nEND:VCALENDAR\n";
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/lobby.ics", exchange -> {
            // Content length is the character count, which equals the byte count only because the
            // iCal text is ASCII.
            exchange.sendResponseHeaders(200, ical.length());
            exchange.getResponseBody().write(ical.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        JSONObject lobby;
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/lobby.ics";
            lobby = calendars.decodeAndParseUrl(new JSONObject().put("name", "lobby")
                    .put("syncData", new JSONObject().put("iCalURL", url)));
        } finally {
            // Stops the server even when decodeAndParseUrl throws.
            server.stop(0);
        }
        // The fetched iCal text is stored under "ical" as plain text.
        assertEquals(ical, lobby.getString("ical"));
        assertNotNull(calendars.insert(lobby.toString()));

        // NO_WRAP keeps the Base64 text on one line, so it can be compared as a single string.
        String encoded = Base64.encodeToString(ical.getBytes(UTF_8), Base64.NO_WRAP);
        // Supplies the calendar inline as Base64, both as "ical" and as the event's default
        // content.
        JSONObject hall = calendars.decodeAndParseUrl(new JSONObject().put("name", "hall").put("ical", encoded)
                .put("event", new JSONObject().put("defaultContent", new JSONObject().put("data", encoded))));
        assertNotNull(calendars.insert(hall.toString()));
        assertNotNull(calendars.update("{\"name\":\"hall\",\"title\":\"Hall\"}"));

        // Index 1 is the hall calendar, so listing keeps insertion order.
        JSONArray lite = calendars.listAllLite();
        assertEquals(2, lite.length());
        // The lite listing leaves out the event body.
        assertFalse(lite.getJSONObject(1).has("event"));
        JSONObject hallAll = calendars.listAll().getJSONObject(1);
        assertEquals("Hall", hallAll.getString("title"));
        // The update changed the title but kept the stored Base64 fields unchanged.
        assertEquals(encoded, hallAll.getString("ical"));
        assertEquals(encoded, hallAll.getJSONObject("event").getJSONObject("defaultContent").getString("data"));

        assertNotNull(calendars.delete("{\"name\":\"lobby\"}"));
        // Deleting lobby leaves only hall.
        assertEquals(1, new JSONArray(calendars.list("{}")).length());
    }

    @Test
    public void solutionCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioSolutionManagerService solutions = NorreLioSolutionManagerService.getInstance(app);
        // insert accepts a JSON array and stores each element.
        assertNotNull(solutions.insert("[{\"id\":\"s1\",\"type\":\"maintenance\"},{\"id\":\"s2\",\"type\":\"screenoff\"}]"));
        assertNotNull(solutions.update("{\"id\":\"s1\",\"type\":\"reboot\"}"));
        assertNotNull(solutions.delete("{\"id\":\"s2\"}"));
        // sync on s1 stamps it with syncTime, checked below.
        assertNotNull(solutions.sync("{\"id\":\"s1\"}"));
        JSONArray list = new JSONArray(solutions.list("{}"));
        assertEquals(1, list.length());
        // Only s1 remains, carrying the type set by update.
        assertEquals("reboot", list.getJSONObject(0).getString("type"));
        assertTrue(list.getJSONObject(0).has("syncTime"));
    }

    @Test
    public void userCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioUserManagerService users = NorreLioUserManagerService.getInstance(app);
        // The auth secret changes from "a" to "b" through update.
        assertNotNull(users.insert("{\"name\":\"admin\",\"auth\":{\"secret\":\"a\"}}"));
        assertNotNull(users.insert("{\"name\":\"guest\"}"));
        assertNotNull(users.update("{\"name\":\"admin\",\"auth\":{\"secret\":\"b\"}}"));
        assertNotNull(users.delete("{\"name\":\"guest\"}"));
        JSONObject admin = new JSONObject(users.query("{\"name\":\"admin\"}"));
        assertEquals("b", admin.getJSONObject("auth").getString("secret"));
        // The update also stamps the auth object with lastModifyTime.
        assertTrue(admin.getJSONObject("auth").has("lastModifyTime"));
        assertEquals(1, new JSONArray(users.list("{}")).length());
    }

    @Test
    public void systemUpdateCalls() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioSystemUpdateService update = NorreLioSystemUpdateService.getInstance(app);
        // start and end are 120 and 240; the start is read back unchanged below.
        assertNotNull(update.setSystemUpdatePolicy("{\"type\":\"windowed\",\"start\":120,\"end\":240}"));
        assertEquals(120, new JSONObject(update.getSystemUpdatePolicy()).getInt("start"));
        // There is no lastCheckTime before the first check; checkForSystemUpdate adds one.
        assertFalse(new JSONObject(update.getSystemUpdateInfo()).has("lastCheckTime"));
        assertTrue(new JSONObject(update.checkForSystemUpdate("{}")).has("lastCheckTime"));
        // Installing records the version as pending and the status as WAITING_REBOOT.
        update.installSystemUpdate("2.0.1");
        JSONObject info = new JSONObject(update.getSystemUpdateInfo());
        assertEquals("2.0.1", info.getString("pendingVersion"));
        assertEquals("WAITING_REBOOT", info.getString("status"));
    }

    @Test
    public void preferenceValues() {
        // The value is written on the console side and read back through the client wrapper.
        bind(ISignageService.VERSION).putPreference(1, "site", "lobby");
        ContentValues values = NorreLioPreferenceManagerService.getInstance(app).getValues(1, null, null);
        assertEquals("lobby", values.getAsString("site"));
        // Only the one key put above may come back.
        assertEquals(1, values.size());
    }

    @Test
    public void taskClearCacheAndData() throws Exception {
        bind(ISignageService.VERSION);
        NorreLioTaskManagerService tasks = NorreLioTaskManagerService.getInstance(app);
        List<String> results = new ArrayList<>();
        // Collects every callback result in order, so the index shows which call produced it.
        IGeneralCallback callback = new IGeneralCallback.Stub() {
            public int getRemoteVersion() { return 0; }
            public void onResult(String jsonResult) { results.add(jsonResult); }
        };
        String params = new JSONObject().put("packageName", app.getPackageName()).toString();
        File cached = new File(app.getCacheDir(), "tile.png");
        File kept = new File(app.getFilesDir(), "content.smil");
        // createNewFile returns true only for a new file, so both files are known to be fresh.
        assertTrue(cached.createNewFile() && kept.createNewFile());

        String result = tasks.clearCache(params, callback);
        // clearCache returns the same JSON it passes to the callback.
        assertEquals(result, results.get(0));
        assertTrue(new JSONObject(results.get(0)).getBoolean("success"));
        // The cache file is removed while the file under the files directory survives.
        assertFalse(cached.exists());
        assertTrue(kept.exists());

        // clearData delivers a second result and removes the kept file too.
        assertNotNull(tasks.clearData(params, callback));
        assertTrue(new JSONObject(results.get(1)).getBoolean("success"));
        assertFalse(kept.exists());
    }

    @Test
    public void nothingBoundGivesDefaults() throws Exception {
        // Nothing is registered, so the bind finds no service and the wrapper reports version 0
        // and no token.
        NorreLioSignageService signage = NorreLioSignageService.getInstance(app);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, signage.getVersion());
        assertNull(signage.getMagicToken());
        assertEveryGatedCallGivesItsDefault();
    }

    @Test
    public void remoteBelowEveryGateGivesDefaults() throws Exception {
        // Per the test name, this version is below every gate.
        bind(20190418);
        assertEveryGatedCallGivesItsDefault();
    }

    /**
     * Each gated call must return its default and must leave no side effect, such as a granted
     * permission or a created folder.
     */
    private void assertEveryGatedCallGivesItsDefault() throws Exception {
        NorreLioSignageService signage = NorreLioSignageService.getInstance(app);
        signage.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
        assertEquals(PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        File folder = new File(app.getCacheDir(), "debug/report");
        signage.saveBugReport(folder.getPath());
        assertFalse(folder.exists());
        signage.setPersistLoggingEnabled(true, new Bundle());
        assertFalse(signage.isPersistLoggingEnabled(new Bundle()));
        assertNull(signage.getServicePolicy());
        assertNull(signage.getPreferenceManager());

        NorreLioCertificateManagerService certs = NorreLioCertificateManagerService.getInstance(app);
        assertNull(certs.enroll("{}"));
        assertEquals(0, certs.getVersion());
        NorreLioCalendarManagerService calendars = NorreLioCalendarManagerService.getInstance(app);
        assertNull(calendars.insert("{\"name\":\"hall\"}"));
        assertNull(calendars.listAllLite());
        // listAll gives an empty array rather than null, unlike listAllLite.
        assertEquals(0, calendars.listAll().length());
        assertNull(NorreLioSolutionManagerService.getInstance(app).insert("{}"));
        assertNull(NorreLioUserManagerService.getInstance(app).query("{\"name\":\"admin\"}"));
        assertNull(NorreLioSystemUpdateService.getInstance(app).setSystemUpdatePolicy("{}"));
        assertNull(NorreLioPreferenceManagerService.getInstance(app).getValues(1, null, null));
        assertNull(NorreLioTaskManagerService.getInstance(app).clearCache("{\"packageName\":\"x\"}", null));
    }

    @Test
    public void managerCallsCheckTheirOwnGates() throws Exception {
        // certificates and calendars are handed out from 20190705, but calendar calls need 20191014
        // and cancel 20200221
        bind(20191013);
        // The certificate manager is available at this version, so enroll works, but cancel is
        // refused and the entry stays pending.
        NorreLioCertificateManagerService certs = NorreLioCertificateManagerService.getInstance(app);
        assertNotNull(certs.enroll("{\"id\":\"c\"}"));
        assertNull(certs.cancel("{\"id\":\"c\"}"));
        assertEquals("pending", new JSONObject(certs.query("c")).getString("status"));
        NorreLioCalendarManagerService calendars = NorreLioCalendarManagerService.getInstance(app);
        // getVersion reports the remote version even though calendar calls are refused at it.
        assertEquals(20191013, calendars.getVersion());
        assertNull(calendars.insert("{\"name\":\"hall\"}"));

        // clear data needs 20230523, preferences 20230616
        setUp();
        // Clears earlier logs so the check below sees only messages from this bind.
        ShadowLog.clear();
        bind(20230522);
        List<String> results = new ArrayList<>();
        IGeneralCallback callback = new IGeneralCallback.Stub() {
            public int getRemoteVersion() { return 0; }
            public void onResult(String jsonResult) { results.add(jsonResult); }
        };
        String params = new JSONObject().put("packageName", app.getPackageName()).toString();
        NorreLioTaskManagerService tasks = NorreLioTaskManagerService.getInstance(app);
        assertNotNull(tasks.clearCache(params, callback));
        // clearData is refused without calling back, so results holds only clearCache's result.
        assertNull(tasks.clearData(params, callback));
        assertEquals(1, results.size());
        assertNull(NorreLioPreferenceManagerService.getInstance(app).getValues(1, null, null));
        // The refusal is logged under the NorreLioSignageService tag together with the remote
        // version.
        assertTrue(ShadowLog.getLogsForTag("NorreLioSignageService").stream()
                .anyMatch(log -> log.msg.startsWith("getPreferenceManager not supported, remote version: 20230522")));
    }

    @Test
    public void wrapperMadeBeforeTheBindCompletesConnectsOnALaterCall() {
        // Registers without a version argument; the wrapper made next has no connection until the
        // looper runs.
        SignageService.register(app);
        NorreLioUserManagerService users = NorreLioUserManagerService.getInstance(app);
        assertEquals(0, users.getVersion());
        shadowOf(getMainLooper()).idle();
        // The same wrapper instance reports the version once the bind is delivered, with no new
        // getInstance call.
        assertEquals(ISignageService.VERSION, users.getVersion());
    }

    @Test
    public void signageCallsCrossAsParcels() throws Exception {
        // the console as another process sees it: no local interface, so every call goes through
        // the Proxy and Parcels, and managers come back as binders
        SignageService console = new SignageService(app, ISignageService.VERSION);
        // A plain Binder has no local interface attached, so the client sees it as remote and
        // marshals every call.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return console.transact(code, data, reply, flags);
            }
        };
        Intent intent = new Intent().setClassName(ISignageService.SERVICE_PACKAGE_NAME, ISignageService.SERVICE_CLASS_NAME);
        // Makes bindService with this intent deliver the forwarding binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), remote);
        NorreLioSignageService signage = NorreLioSignageService.getInstance(app);
        shadowOf(getMainLooper()).idle();

        assertEquals(ISignageService.VERSION, signage.getVersion());
        assertEquals(SignageService.magicToken(), signage.getMagicToken());
        Bundle options = new Bundle();
        options.putInt("persist-logging-size", 16);
        signage.setPersistLoggingEnabled(true, options);
        Bundle filled = new Bundle();
        assertTrue(signage.isPersistLoggingEnabled(filled));
        // The option survives the round trip through Parcels.
        assertEquals(16, filled.getInt("persist-logging-size"));
        assertTrue(new JSONObject(signage.getServicePolicy()).getBoolean("persistLogging"));
        // The task manager comes back across the binder and reports the console's version.
        assertEquals(ISignageService.VERSION, NorreLioTaskManagerService.getInstance(app).getVersion());
    }
}
