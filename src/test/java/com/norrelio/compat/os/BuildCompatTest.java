/*
 * Checks the ADAPI values that BuildCompat derives from ro.adapi system properties, the installed
 * console package and the secure Android id. setProperties sets the properties before either test
 * touches BuildCompat.ADAPI. In the first test the player name set partway through feeds the
 * user-agent string checked after it, so those steps must stay in order.
 */
package com.norrelio.compat.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.norrelio.compat.pm.PackageManagerCompatTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.HashSet;

/**
 * ADAPI reads ro.adapi.* once, when it loads; a sandbox of its own (the instrumented package sets
 * it apart) lets these properties be set before that, whatever other test classes loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrelio.compat.os")
public class BuildCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setProperties() {
        // The spaces and the trailing comma check that entries are trimmed and empty ones dropped:
        // " webpname, ntp ," must give exactly {webpname, ntp}.
        ShadowSystemProperties.override("ro.adapi.factoryDefaults", " webpname, ntp ,");
        ShadowSystemProperties.override("ro.adapi.serialNumber", "SN42");
    }

    @Test
    public void adapiValuesFromSystemProperties() {
        assertEquals(new HashSet<>(Arrays.asList("webpname", "ntp")), BuildCompat.ADAPI.FACTORY_DEFAULTS);
        // Robolectric's MODEL equals its MANUFACTURER: the full model name is the model alone
        assertEquals("Robolectric", BuildCompat.ADAPI.MODEL_NAME);

        // With no name set, the player name falls back to the serial number.
        assertEquals("SN42", BuildCompat.ADAPI.getPlayerName(app));
        assertTrue(BuildCompat.ADAPI.setPlayerName("lobby"));
        assertEquals("lobby", BuildCompat.ADAPI.getPlayerName(app));

        PackageManagerCompatTest.install(app, "com.norrelio.console", "2.4.1-rc.1+7");
        assertEquals("2.4.1-rc.1+7", BuildCompat.ADAPI.getSoftwareVersion(app));
        // The ADAPI version keeps only the numeric core: "2.4.1-rc.1+7" loses its pre-release and
        // build parts and gives "2.4.1".
        assertEquals("2.4.1", BuildCompat.ADAPI.getAdapiVersion(app));
        // The id's sixteen hex digits reappear, lower-cased, in the expected UUID, and NAME
        // carries the player name set above.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789ABCDEF");
        assertTrue(BuildCompat.ADAPI.getUserAgentExtra(app)
                .startsWith("ADAPI/2.4.1 (UUID:00000002-0123-4000-8000-456789abcdef; NAME:lobby) ANDROID-ADAPI"));
    }

    @Test
    public void softwareVersionFallbacks() {
        // With no console installed, the software version is null while the ADAPI version falls
        // back to "2.0". An empty version name makes the software version "2.0", and ".1.2" has no
        // leading number, so the ADAPI version stays "2.0".
        assertNull(BuildCompat.ADAPI.getSoftwareVersion(app));
        assertEquals("2.0", BuildCompat.ADAPI.getAdapiVersion(app));
        PackageManagerCompatTest.install(app, "com.norrelio.console", "");
        assertEquals("2.0", BuildCompat.ADAPI.getSoftwareVersion(app));
        PackageManagerCompatTest.install(app, "com.norrelio.console", ".1.2");
        assertEquals("2.0", BuildCompat.ADAPI.getAdapiVersion(app));
    }
}
