package com.norrelio.utility;

/**
 * Callbacks for the outcome of a package install or delete.
 */
public interface OnPackagedObserver {

    void packageInstalled(String s, int i);
    void packageDeleted(String s, int i);
}
