/*
 * Host-side start of the device stand-ins (the player is a host these machines lack): the
 * AndroidKeyStore provider (DeviceKeyStore) and the firmware REST API on localhost:8080
 * (DeviceRestServer). Whatever plays the host, the tests or the app's start, calls start().
 */
package com.norrelio.device;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceHost {
    private static DeviceRestServer sServer;

    private DeviceHost() {
    }

    /**
     * Installs the key store provider and starts the REST API once; later calls keep both.
     * Throws a java.net.BindException while another process holds port 8080.
     */
    public static synchronized void start() throws IOException {
        DeviceKeyStore.install();
        if (sServer == null) sServer = new DeviceRestServer();
    }

    public static synchronized void stop() {
        if (sServer != null) sServer.stop();
        sServer = null;
    }

    /** A new device: REST state back to its defaults (empty admin password) and no stored keys. */
    public static synchronized void reset() {
        DeviceKeyStore.clearEntries();
        if (sServer != null) sServer.reset();
    }

    /** The REST API's device state (adminPassword, settings, reboot, displays, appMode, appStart, userPref). */
    public static synchronized JSONObject state() throws JSONException {
        return sServer.state();
    }
}
