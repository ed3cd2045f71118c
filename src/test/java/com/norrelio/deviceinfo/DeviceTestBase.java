/*
 * Builds the player every test works against. startPlayer pins the device family, restarts
 * DeviceHost and binds a console at the current interface version, which also creates dev.
 * bindConsole first nulls the static state of the cloud wrappers, so the new devInfoNorreLio binds
 * afresh instead of finding the previous test's binder. imp, value, state and consoleSettings
 * stage one setting or read results back, and the default time zone saved before each test is
 * restored after it.
 */
package com.norrelio.deviceinfo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;

import com.norrelio.adapi.ISignageService;
import com.norrelio.cloud.NorreLioCalendarManagerService;
import com.norrelio.cloud.NorreLioCertificateManagerService;
import com.norrelio.cloud.NorreLioPreferenceManagerService;
import com.norrelio.cloud.NorreLioSignageService;
import com.norrelio.cloud.NorreLioSolutionManagerService;
import com.norrelio.cloud.NorreLioSystemUpdateService;
import com.norrelio.cloud.NorreLioTaskManagerService;
import com.norrelio.cloud.NorreLioUserManagerService;
import com.norrelio.console.SignageService;
import com.norrelio.device.DeviceHost;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** A player with the device stand-ins (REST API, key store) and the console stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    /**
     * Only these classes have their statics cleared in bindConsole.
     */
    private static final Class<?>[] WRAPPERS = {NorreLioSignageService.class, NorreLioCertificateManagerService.class,
            NorreLioCalendarManagerService.class, NorreLioSolutionManagerService.class, NorreLioTaskManagerService.class,
            NorreLioUserManagerService.class, NorreLioSystemUpdateService.class, NorreLioPreferenceManagerService.class};

    protected Application app;
    protected SignageService console;
    protected devInfoNorreLio dev;
    private TimeZone zone;

    @Before
    public void startPlayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept here and restored in restoreZone.
        zone = TimeZone.getDefault();
        // Set before DeviceHost starts and before dev is created, so both see this family.
        family("RK3288-ADAPI");
        DeviceHost.start();
        // The reset makes the device forget its tokens, so each test begins with a fresh login.
        DeviceHost.reset();
        console = bindConsole(ISignageService.VERSION);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A new console stand-in of that version (0: none) and a new devInfoNorreLio bound to it. */
    protected SignageService bindConsole(int version) throws Exception {
        // the wrappers keep their binders and singletons in statics, which outlive each test
        for (Class<?> wrapper : WRAPPERS)
            for (Field f : wrapper.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static, non-final fields are nulled, and ServiceConnection fields are left
                // as they are.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !ServiceConnection.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        // A version of 0 or less registers nothing, and the console component is then declared
        // unbindable so the bind fails.
        SignageService service = version > 0 ? SignageService.register(app, version) : null;
        if (service == null)
            shadowOf(app).declareComponentUnbindable(new ComponentName("com.norrelio.console", "com.norrelio.console.SignageService"));
        dev = new devInfoNorreLio(app);
        // Runs the queued main-looper work so the bind callbacks reach dev before the test uses
        // it.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /** ro.adapi.family, and FAMILY as devInfoNorreLio resolves it when it loads (null: unset). */
    protected static void family(String family) {
        // A null family becomes an empty property and UNKNOWN_FAMILY; otherwise the -ADAPI suffix
        // is dropped, so RK3288-ADAPI maps to the constant RK3288.
        ShadowSystemProperties.override("ro.adapi.family", family == null ? "" : family);
        devInfoNorreLio.FAMILY = family == null ? devInfoNorreLio.Family.UNKNOWN_FAMILY
                : devInfoNorreLio.Family.valueOf(family.replace("-ADAPI", ""));
    }

    protected boolean imp(String name, Object value) throws Exception {
        // Stages one name/value item and returns whether the import accepted it, which is separate
        // from whether a later applyConfig succeeds.
        return dev.importSettings(new JSONObject().put("name", name).put("value", value));
    }

    protected static Object value(JSONArray items, String name) throws Exception {
        // Returns the value of the first item with that name, opt giving null when it has no
        // value; a missing name fails the test.
        for (int i = 0; i < items.length(); i++)
            if (name.equals(items.getJSONObject(i).getString("name"))) return items.getJSONObject(i).opt("value");
        throw new AssertionError("no " + name + " in " + items);
    }

    protected static JSONObject state() throws Exception {
        return DeviceHost.state();
    }

    protected static JSONObject consoleSettings() throws Exception {
        // The console's settings, kept in the device state under its package name.
        return state().getJSONObject("settings").getJSONObject("com.norrelio.console");
    }
}
