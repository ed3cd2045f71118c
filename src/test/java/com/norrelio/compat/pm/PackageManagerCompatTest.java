/*
 * Checks how PackageManagerCompat maps a canonical package name to the package actually installed,
 * using the meta data keys META_DATA_CANONICAL_PACKAGE_NAME and META_DATA_SKU. The install helper
 * registers fake packages in Robolectric's package manager and is also used by other test classes.
 */
package com.norrelio.compat.pm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Meta data comes as alternating key, value pairs; an odd count makes metaData[i + 1] throw
     * ArrayIndexOutOfBoundsException. An empty Bundle is attached even when no pairs are given.
     */
    public static void install(Application app, String pkg, String versionName, String... metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = new Bundle();
        for (int i = 0; i < metaData.length; i += 2) {
            info.applicationInfo.metaData.putString(metaData[i], metaData[i + 1]);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static final String CANONICAL = PackageManagerCompat.META_DATA_CANONICAL_PACKAGE_NAME;
    private static final String SKU = PackageManagerCompat.META_DATA_SKU;

    @Test
    public void mapsCanonicalNameToInstalledPackage() {
        install(app, "com.vendor.console", "1.0", CANONICAL, "com.norrelio.console");
        PackageManagerCompat pm = PackageManagerCompat.getInstance(app);
        assertEquals("com.vendor.console", pm.canonicalToCurrentPackageName("com.norrelio.console"));
        // A name that no package declares comes back unchanged.
        assertEquals("com.unknown", pm.canonicalToCurrentPackageName("com.unknown"));
    }

    @Test
    public void prefersOwnSkuThenFirstName() {
        install(app, "b.x", "1.0", CANONICAL, "c.x", SKU, "A");
        // Both packages declare c.x, and a.x wins even though it was installed after b.x, because
        // the app's own package has no SKU yet.
        install(app, "a.x", "1.0", CANONICAL, "c.x");
        assertEquals("a.x", PackageManagerCompat.getInstance(app).canonicalToCurrentPackageName("c.x"));

        // Editing the shadow's stored info for the app's own package gives it a SKU that later
        // lookups see.
        ApplicationInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        own.metaData = new Bundle();
        own.metaData.putString(SKU, "A");
        assertEquals("b.x", PackageManagerCompat.getInstance(app).canonicalToCurrentPackageName("c.x"));
        // SKU "C" matches neither candidate, so the choice falls back to a.x.
        own.metaData.putString(SKU, "C");
        assertEquals("a.x", PackageManagerCompat.getInstance(app).canonicalToCurrentPackageName("c.x"));
    }
}
