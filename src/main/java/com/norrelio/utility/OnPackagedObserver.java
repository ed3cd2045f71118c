/*
 * Callback interface that receives a package name and an integer return code after each install or
 * delete.
 */
package com.norrelio.utility;

public interface OnPackagedObserver {

    void packageInstalled(String packageName, int returnCode);
    void packageDeleted(String packageName, int returnCode);
}
