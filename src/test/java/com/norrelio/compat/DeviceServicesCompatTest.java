/*
 * Robolectric tests of the compat wrappers over platform services: storage, power, lights, GPIO
 * and device policy. Calls the platform offers must pass through to Robolectric's shadows. Calls
 * that need firmware extension classes must fall back to null, false, 0 or -1 rather than throw.
 */
package com.norrelio.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.norrelio.compat.admin.DevicePolicyManagerCompat;
import com.norrelio.compat.gpio.GpioManagerCompat;
import com.norrelio.compat.gpio.GpioPinCompat;
import com.norrelio.compat.lights.NamedLightCompat;
import com.norrelio.compat.lights.NamedLightsManagerCompat;
import com.norrelio.compat.os.PowerManagerCompat;
import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.BitSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageVolumes() {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // One mounted volume is registered in the StorageManager shadow, so it is the only volume
        // the compat layer can see.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd1", new File("/storage/sd1"), "SD card",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());
        StorageManagerCompat compat = StorageManagerCompat.getInstance(app);
        List<StorageVolumeCompat> volumes = compat.getStorageVolumes();
        assertEquals(1, volumes.size());
        assertEquals("/storage/sd1", volumes.get(0).getPath());
        assertEquals(Environment.MEDIA_MOUNTED, volumes.get(0).getState());
        // A path inside the volume, such as /storage/sd1/movies, resolves to the same volume as
        // its mount path.
        assertEquals(volumes.get(0), compat.getStorageVolume("/storage/sd1/movies"));

        // without StorageManagerEx nothing is adoptable; only adopting has a fallback
        assertFalse(compat.isAdoptable(new File("/storage/sd1")));
        // With these flags the fallback intent opens the memory-card settings; with the other flag
        // combination there is no fallback, and the result is null.
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, compat.createAdoptMediaIntent(false, true, null).getAction());
        assertNull(compat.createAdoptMediaIntent(true, false, null));
    }

    @Test
    public void powerWakeLocksAndInteractive() {
        PowerManagerCompat power = PowerManagerCompat.getInstance(app);
        // newWakeLock returns a platform WakeLock, so acquire and isHeld behave as they do on
        // PowerManager itself.
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "compat:test");
        lock.acquire();
        assertTrue(lock.isHeld());
        assertTrue(power.isInteractive());
        // getPowerManager exposes the wrapped service, so the shadow can turn interactive off and
        // isInteractive must follow.
        shadowOf(power.getPowerManager()).setIsInteractive(false);
        assertFalse(power.isInteractive());
        assertEquals(0, PowerManagerCompat.SCREEN_OFF_WAKE_LOCK);
        // A null context gives a null instance instead of an exception.
        assertNull(PowerManagerCompat.getInstance(null));
    }

    @Test
    public void lightsAndGpioWithoutService() {
        // Robolectric offers no named-lights or GPIO service, so both getInstance calls return
        // null.
        assertNull(NamedLightsManagerCompat.getInstance(app));
        assertNull(GpioManagerCompat.getInstance(app));

        // A NamedLightCompat over a plain Object gives defaults: id -1, no current parameters,
        // color and mode as its parameters, and only the ON and OFF modes.
        NamedLightCompat light = new NamedLightCompat(new Object());
        assertEquals(-1, light.getId());
        assertNull(light.getCurrentParameters());
        assertArrayEquals(new String[]{NamedLightCompat.PARAMETER_COLOR, NamedLightCompat.PARAMETER_MODE},
                light.getSupportedParameters());
        BitSet modes = new BitSet();
        modes.set(NamedLightCompat.LIGHT_MODE_ON);
        modes.set(NamedLightCompat.LIGHT_MODE_OFF);
        assertEquals(modes, light.getSupportedLightModes());

        // A GpioPinCompat over a plain Object has id -1, no modes and an unknown value, and it
        // refuses to set a value.
        GpioPinCompat pin = new GpioPinCompat(new Object());
        assertEquals(-1, pin.getId());
        assertEquals(0, pin.getSupportedModes().length);
        assertEquals(GpioPinCompat.GPIO_VALUE_UNKNOWN, pin.getValue());
        assertFalse(pin.setValue(GpioPinCompat.GPIO_VALUE_HIGH));
    }

    @Test
    public void devicePolicyPlatformCalls() {
        ComponentName admin = new ComponentName(app, "com.norrelio.Admin");
        DevicePolicyManagerCompat dpm = DevicePolicyManagerCompat.getInstance(app);
        // The admin is made device owner in the shadow before the lock-task features are set, and
        // the features then read back unchanged.
        shadowOf(dpm.getDevicePolicyManager()).setDeviceOwner(admin);
        assertTrue(dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin));

        // the extended calls need DevicePolicyManagerEx
        assertFalse(dpm.requestBugreportEx(admin, DevicePolicyManagerCompat.FLAG_BUGREPORT_SKIP_USER_CONSENT));
        assertFalse(dpm.setLockTaskExFeatures(admin, DevicePolicyManagerCompat.LOCK_TASK_EX_FEATURE_WAKE_ON_NFC));
        // Without the extension class no features are reported, so the value is 0.
        assertEquals(0, dpm.getLockTaskExFeatures(admin));
        assertFalse(dpm.installWifiCaCert(admin, new byte[0], "ca"));
        assertFalse(dpm.isPersistLoggingEnabled(admin, null));
    }
}
