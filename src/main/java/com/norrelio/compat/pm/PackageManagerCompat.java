/*
 * Wraps a PackageManager to add meta-data lookups, a mapping from canonical package names to
 * installed package names, and two optional framework calls. getInstance builds the wrapper. The
 * constructor wraps the manager in the PackageManagerEx proxy when the extension reports a
 * version, and it reads this app's own SKU from its meta-data. canonicalToCurrentPackageNames
 * scans the installed apps once per call into a canonical-name map and prefers the package whose
 * SKU equals this app's SKU. It then hands the rewritten array to the platform. Cache deletion
 * goes through a method that is looked up by reflection once, at class load.
 */
package com.norrelio.compat.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link PackageManager} Compatibility
 */
public class PackageManagerCompat {

    private static final String TAG = PackageManagerCompat.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Version reported for the PackageManagerEx extension; a value above zero enables the proxy,
     * and single features also check a minimum version.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.content.pm.PackageManagerEx");

    public static final String FEATURE_NFC_KEYBOARD = "android.hardware.nfc.keyboard";

    /**
     * Null when the reflective lookup below fails; deleteApplicationCacheFiles then returns false.
     */
    public static final Method PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES;

    /**
     * The meta-data property name for canonical package name
     */
    public static final String META_DATA_CANONICAL_PACKAGE_NAME = "com.norrelio.metadata.CANONICAL_PACKAGE_NAME";
    /**
     * The meta-data property name for SKU (Stock Keeping Unit)
     */
    public static final String META_DATA_SKU = "com.norrelio.metadata.SKU";

    private final Context mContext;
    /**
     * SKU from this app's own meta-data, or null if absent; used to choose among installed
     * packages that share a canonical name.
     */
    private final String mSku;
    private final PackageManager mPackageManager;
    /**
     * Null unless EX_VERSION is above zero.
     */
    private final PackageManagerEx mPackageManagerEx;

    static {
        // Looked up once per class load; any failure leaves the field null rather than failing
        // class initialisation.
        Method m = null;
        try {
            m = PackageManager.class.getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
        } catch (Exception e) { }
        PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES = m;
    }

    /**
     * Returns null when the context or its package manager is null, so callers must check the
     * result.
     */
    public static PackageManagerCompat getInstance(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                return new PackageManagerCompat(context, pm);
            }
        }
        return null;
    }

    /**
     * ApplicationInfo.metaData.get
     */
    private static String getStringMetaData(ApplicationInfo app, String key) {
        try {
            // A null metaData bundle throws here and is caught, so missing meta-data reads as
            // null; non-string values are converted, so an integer 42 becomes "42".
            Object value = app.metaData.get(key);
            return value != null ? String.valueOf(value) : null;
        } catch(Exception e) {
            return null;
        }
    }

    private PackageManagerCompat(Context context, PackageManager pm) {
        PackageManagerEx pme = null;
        if (EX_VERSION > 0) {
            pme = (PackageManagerEx) ProxyUtil.wrap(pm, PackageManagerEx.class);
        }
        mContext = context;
        mPackageManager = pm;
        mPackageManagerEx = pme;
        // Uses the instance lookup on mPackageManager, so it must run after that field is set; a
        // failed lookup leaves mSku null.
        mSku = getStringMetaData(context.getPackageName(), META_DATA_SKU);
    }

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    /**
     * meta-data property
     */
    public String getStringMetaData(String packageName, String key) {
        // An unknown package makes getApplicationInfo throw NameNotFoundException, which yields
        // null.
        try {
            return getStringMetaData(mPackageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA), key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps from the canonical name back to the locally installed current package name
     */
    public String canonicalToCurrentPackageName(String packageName) {
        // Runs the array form on a one-element array and returns its only entry.
        return canonicalToCurrentPackageNames(new String[]{ packageName })[0];
    }

    /**
     * Maps from the canonical names back to the locally installed current package names
     */
    @SuppressWarnings("unchecked")
    public String[] canonicalToCurrentPackageNames(String[] canonicalPackageNames) {
        // Built lazily, so an empty array skips the scan of installed applications, and one scan
        // serves every name in the call.
        CanonicalPackageNameSkuMap skuMaps = null;
        for (int i = 0; i < canonicalPackageNames.length; i++) {
            if (skuMaps == null) {
                skuMaps = new CanonicalPackageNameSkuMap();
            }
            String resolvedName = skuMaps.resolve(canonicalPackageNames[i], mSku);
            if (resolvedName != null) {
                // Rewrites the caller's array in place; names with no installed canonical match
                // are left as given.
                canonicalPackageNames[i] = resolvedName;
            }
        }
        return mPackageManager.canonicalToCurrentPackageNames(canonicalPackageNames);
    }

    /**
     * Maps each canonical name to the installed packages that declare it, keyed by package name in
     * sorted order, with each package's SKU (possibly null) as the value.
     */
    private class CanonicalPackageNameSkuMap extends HashMap<String, TreeMap<String, String>> {
        public CanonicalPackageNameSkuMap() {
            for (ApplicationInfo app : mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                String canonicalName = getStringMetaData(app, META_DATA_CANONICAL_PACKAGE_NAME);
                if (canonicalName != null) {
                    TreeMap<String, String> skuMap = get(canonicalName);
                    if (skuMap == null) {
                        put(canonicalName, skuMap = new TreeMap<>());
                    }
                    String sku = getStringMetaData(app, META_DATA_SKU);
                    skuMap.put(app.packageName, sku);
                }
            }
        }
        /**
         * Returns the package whose SKU equals sku, else the alphabetically first package, else
         * null when the canonical name is unknown; e.g. with p.a (no SKU) and p.b (SKU pro), sku
         * pro gives p.b, while sku lite or null gives p.a.
         */
        public String resolve(String canonicalPackageName, String sku) {
            try {
                TreeMap<String, String> skuMap = get(canonicalPackageName);
                if (skuMap != null) {
                    if (sku != null) {
                        for (Map.Entry<String, String> entry : skuMap.entrySet()) {
                            if (sku.equals(entry.getValue())) {
                                return entry.getKey();
                            }
                        }
                    }
                    return skuMap.firstKey();
                }
            } catch (Exception e) { }
            return null;
        }
    };

    /**
     * Flushes the package restrictions through the framework extension.
     * Returns false when the extension (version 20190411 or later) is not available.
     */
    public boolean flushPackageRestrictions() {
        if (mPackageManagerEx != null && EX_VERSION >= 20190411) {
            mPackageManagerEx.flushPackageRestrictionsEx();
            return true;
        }
        return false;
    }

    public boolean deleteApplicationCacheFiles(String packageName
            , final PackageDataObserverCompat observer) {
        try {
            // Throws when the reflective method is null or the call fails, and then returns false;
            // true means only that the call was made, and the outcome reaches the observer.
            PACKAGE_MANAGER_DELETE_APPLICATION_CACHE_FILES.invoke(mPackageManager, packageName,
                    new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) {
                            // A null observer is allowed; the completion is then ignored.
                            if (observer != null) {
                                observer.onRemoveCompleted(packageName, succeeded);
                            }
                        }
                    });
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
