/*
 * Wraps StorageManager to give one API across platform levels: direct calls from API 24, hidden
 * methods found by reflection on API 19 to 23, and empty results below that. The adoption query
 * and the adopt-media intent go through the StorageManagerEx proxy when the extension version is
 * at least 20181019. Volume lookups return StorageVolumeCompat wrappers. Failures are swallowed,
 * so callers get null or an empty list instead of an exception.
 */
package com.norrelio.compat.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerEx;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link StorageManager} Compatibility
 */
public class StorageManagerCompat {

    private static final String TAG = StorageManagerCompat.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * A value above zero makes the constructor build the StorageManagerEx proxy.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.os.storage.StorageManagerEx");

    private final StorageManager mStorageManager;
    private final StorageManagerEx mStorageManagerEx;

    public static final String EXTRA_MIGRATE_DATA
            = "android.os.storage.extra.MIGRATE_DATA";
    public static final String EXTRA_NOT_INTERACTIVE
            = "android.os.storage.extra.NOT_INTERACTIVE";
    public static final String ACTION_ADOPT_MEDIA
            = "android.os.storage.action.ADOPT_MEDIA";

    public static StorageManagerCompat getInstance(Context context) {
        // A missing storage service gives null rather than a wrapper.
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) {
            return new StorageManagerCompat(sm);
        } else {
            return null;
        }
    }

    private StorageManagerCompat(StorageManager sm) {
        StorageManagerEx sme = null;
        if (EX_VERSION > 0) {
            sme = (StorageManagerEx) ProxyUtil.wrap(sm, StorageManagerEx.class);
        }
        mStorageManager = sm;
        mStorageManagerEx = sme;
    }

    public StorageManager getStorageManager() {
        return mStorageManager;
    }

    public boolean isAdoptable(File path) {
        // Without the proxy, or with an older extension version, the answer is always false.
        if (mStorageManagerEx != null && EX_VERSION >= 20181019) {
            return mStorageManagerEx.isAdoptableEx(path);
        }
        return false;
    }

    /**
     * With the extension, adopt=false marks the request as not interactive. Without it, only
     * adopt=true gets a fallback to storage settings and other cases return null. A null path sets
     * no data URI.
     */
    public Intent createAdoptMediaIntent(boolean migrate, boolean adopt, File path) {
        if (mStorageManagerEx != null && EX_VERSION >= 20181019) {
            return new Intent(ACTION_ADOPT_MEDIA)
                    .setData(path != null ? Uri.fromFile(path) : null)
                    .putExtra(EXTRA_MIGRATE_DATA, migrate)
                    .putExtra(EXTRA_NOT_INTERACTIVE, !adopt)
                    ;
        } else {
            // Alternative: take the user to storage settings
            if (adopt) {
                return new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
            }
        }
        // NULL, meaning unable to provide any alternative
        return null;
    }

    public StorageVolumeCompat getPrimaryStorageVolume() {
        try {
            // API 24 adds a public getter; a null from it is still wrapped, giving a wrapper whose
            // accessors return null or false.
            if (Build.VERSION.SDK_INT >= 24) {
                return new StorageVolumeCompat(mStorageManager.getPrimaryStorageVolume());
            } else if (Build.VERSION.SDK_INT >= 19) {
                // On API 19 to 23 the hidden getPrimaryVolume is called by reflection; below API
                // 19, or on any failure, the result is null.
                return new StorageVolumeCompat(
                        (StorageVolume) StorageManager.class.getMethod("getPrimaryVolume")
                                .invoke(mStorageManager));
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * A null pathName throws in the File constructor and yields null.
     */
    public StorageVolumeCompat getStorageVolume(String pathName) {
        try {
            return getStorageVolume(new File(pathName));
        } catch (Exception e) {
            return null;
        }
    }

    public StorageVolumeCompat getStorageVolume(File file) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                return new StorageVolumeCompat(mStorageManager.getStorageVolume(file));
            }

            if (Build.VERSION.SDK_INT >= 19) {
                // Compares canonical paths, so symbolic links and relative parts resolve to the
                // same form as each volume's path.
                String canonicalPath = file.getCanonicalFile().getAbsolutePath();
                for (StorageVolume sv : (StorageVolume[]) StorageManager.class.getMethod("getVolumeList").invoke(mStorageManager)) {
                    // A volume whose path cannot be read throws here and is skipped, so the search
                    // goes on with the next one.
                    try {
                        final StorageVolumeCompat svc = new StorageVolumeCompat(sv);
                        String path = svc.getPathFile().getCanonicalFile().getAbsolutePath();
                        if (path.equals(canonicalPath)) {
                            return svc;
                        }
                        // The trailing slash makes the prefix test stop at a directory boundary:
                        // for volume /storage/sd, the file /storage/sd/a matches through
                        // /storage/sd/, while /storage/sdx does not.
                        if (!path.endsWith("/")) {
                            path += "/";
                        }
                        if (canonicalPath.startsWith(path)) {
                            return svc;
                        }
                    } catch (Exception e) { }
                }
            }
        } catch (Exception e) { }
        // Reached when no volume contains the file, below API 19, or on failure.
        return null;
    }

    public List<StorageVolumeCompat> getStorageVolumes() {
        // Never null; it is empty below API 19 or when the first call fails, and volumes added
        // before a later failure stay in the list.
        List<StorageVolumeCompat> svcList = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                for (StorageVolume sv : mStorageManager.getStorageVolumes()) {
                    svcList.add(new StorageVolumeCompat(sv));
                }
            } else if (Build.VERSION.SDK_INT >= 19) {
                for (StorageVolume sv : (StorageVolume[]) StorageManager.class.getMethod("getVolumeList").invoke(mStorageManager)) {
                    svcList.add(new StorageVolumeCompat(sv));
                }
            }
        } catch (Exception e) { }
        return svcList;
    }
}
