package com.norrelio.compat.pm;

/**
 * Told the outcome of {@link PackageManagerCompat#deleteApplicationCacheFiles}.
 */
public interface PackageDataObserverCompat {
    void onRemoveCompleted(String packageName, boolean succeeded);
}
