/*
 * Null-tolerant wrapper around a StorageVolume: every accessor returns null or false when the
 * wrapped volume is null. The path getters reach hidden methods by reflection, gated by API level,
 * and turn failures into null. equals and hashCode delegate to the wrapped volume, so two wrappers
 * are equal when both hold equal volumes or both hold null.
 */
package com.norrelio.compat.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageVolume;

import java.io.File;

public class StorageVolumeCompat {

    private static final String TAG = StorageVolumeCompat.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * May be null, for instance when the platform getter returns no volume; every method below
     * checks it.
     */
    final StorageVolume mStorageVolume;

    StorageVolumeCompat(StorageVolume sv) {
        mStorageVolume = sv;
    }

    public StorageVolume getStorageVolume() {
        return mStorageVolume;
    }

    public String getPath() {
        if (mStorageVolume != null) {
            try {
                if (Build.VERSION.SDK_INT >= 19) {
                    // getPath and getPathFile are called by reflection from API 19; below that, or
                    // if the method is missing, the result is null.
                    return (String) StorageVolume.class.getMethod("getPath")
                            .invoke(mStorageVolume);
                }
            } catch (Exception e) { }
        }
        return null;
    }

    public File getPathFile() {
        if (mStorageVolume != null) {
            try {
                if (Build.VERSION.SDK_INT >= 19) {
                    return (File) StorageVolume.class.getMethod("getPathFile")
                            .invoke(mStorageVolume);
                }
            } catch (Exception e) { }
        }
        return null;
    }

    public String getInternalPath() {
        if (mStorageVolume != null) {
            try {
                if (Build.VERSION.SDK_INT >= 28) {
                    // getInternalPath is tried only from API 28.
                    return (String) StorageVolume.class.getMethod("getInternalPath")
                            .invoke(mStorageVolume);
                }
            } catch (Exception e) { }
        }
        return null;
    }

    public String getDescription(Context context) {
        return mStorageVolume != null ? mStorageVolume.getDescription(context) : null;
    }

    public String getState() {
        return mStorageVolume != null ? mStorageVolume.getState() : null;
    }

    public String getUuid() {
        return mStorageVolume != null ? mStorageVolume.getUuid() : null;
    }

    public boolean isEmulated() {
        return mStorageVolume != null && mStorageVolume.isEmulated();
    }

    public boolean isPrimary() {
        return mStorageVolume != null && mStorageVolume.isPrimary();
    }

    public boolean isRemovable() {
        return mStorageVolume != null && mStorageVolume.isRemovable();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StorageVolumeCompat) {
            StorageVolumeCompat that = (StorageVolumeCompat) o;
            // Two wrappers holding null are equal; a null wrapped volume never equals a non-null
            // one.
            return (this.mStorageVolume != null)
                    ? this.mStorageVolume.equals(that.mStorageVolume)
                    : (that.mStorageVolume == null) ? true : false
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: every wrapper of null hashes to 0.
        return mStorageVolume != null ? mStorageVolume.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Falls back to Object's class-name-and-hash form, which shows hash 0 here because
        // hashCode returns 0 for a null volume.
        return mStorageVolume != null ? mStorageVolume.toString() : super.toString();
    }
}
