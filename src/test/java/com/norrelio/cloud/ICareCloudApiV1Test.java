/*
 * Tests iCareCloudApiV1 against a local CloudServer that ICareStart starts and points the app's
 * custom host settings at. Each test gets a fresh server and api from setUp, and tearDown releases
 * the api and stops the server. Device calls follow the order the paired helper fixes: getToken,
 * acquireParingCode, the operator confirming the code on the server, then confirmPaired. Tests
 * then compare what the api reports with the server's device, heartbeat and certificate records
 * and with the shared preferences the pairing writes. ICareServiceTest reuses paired.
 */
package com.norrelio.cloud;

import static com.norrelio.cloud.ICareStart.PLAYER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.norrelio.cloudserver.CloudServer;
import com.norrelio.deviceinfo.DeviceTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** iCareCloudApiV1 against the cloud stand-in. */
public class ICareCloudApiV1Test extends DeviceTestBase {
    private CloudServer cloud;
    private iCareCloudApiV1 api;

    @Before
    public void setUp() throws Exception {
        // The tests look devices and heartbeats up on the server by PLAYER_ID, the player id set
        // here.
        ICareStart.playerProperties();
        cloud = ICareStart.startCloud();
        // Built after startCloud has saved the custom host settings, so its calls go to the local
        // server.
        api = new iCareCloudApiV1(app);
    }

    @After
    public void tearDown() {
        // The api is released before the server it talks to is stopped.
        api.release();
        cloud.stop();
    }

    /** A device the cloud's operator has paired through its code. */
    static iCareCloudApiV1 paired(iCareCloudApiV1 api, CloudServer cloud) {
        // A token is needed before a code can be acquired, and confirmPaired succeeds only after
        // the server has confirmed that code; the same api is returned so callers can chain on it.
        assertTrue(api.getToken());
        assertTrue(api.acquireParingCode());
        assertTrue(cloud.confirmPairingCode(api.getParingCode()));
        assertTrue(api.confirmPaired());
        return api;
    }

    @Test
    public void environmentParameters() throws Exception {
        // Values set on the server come back through syncEnvironmentParameters into
        // mEnvironmentParameters.
        cloud.setConfigPeriods(new JSONObject().put("heartbeat", 120).put("checkUpdate", 7200));
        assertTrue(api.syncEnvironmentParameters());
        assertEquals(120, api.mEnvironmentParameters.configPeriods.heartbeat);
        assertEquals(7200, api.mEnvironmentParameters.configPeriods.checkUpdate);
        // The api URL is the server URL with "v1/" appended.
        assertEquals(cloud.url() + "v1/", api.mEnvironmentParameters.servers.apiUrl);
    }

    @Test
    public void tokenGatesTheDeviceCalls() {
        // Without a token the server answers 401 and the call returns false.
        assertFalse(api.acquireParingCode());
        assertEquals(401, api.getLastHttpRetCode());
        assertTrue(api.getToken());
        assertTrue(api.acquireParingCode());
        assertEquals(6, api.getParingCode().length());
    }

    @Test
    public void pairingAndConfirmation() {
        assertTrue(api.getToken());
        assertTrue(api.acquireParingCode());
        // IsPairFinished turns true only once the server has confirmed the code, while pair info
        // is stored only after confirmPaired.
        assertFalse(api.IsPairFinished());
        assertTrue(cloud.confirmPairingCode(api.getParingCode()));
        assertTrue(api.IsPairFinished());
        assertFalse(api.isPairInfoExist());
        assertTrue(api.confirmPaired());
        assertTrue(api.isPairInfoExist());
        JSONObject dev = cloud.device(PLAYER_ID);
        // The virtualId and pairedId stored under PREFS_VID and PREFS_VPID must match the server's
        // device record.
        assertEquals(dev.optString("virtualId"), app.getSharedPreferences(iCareCloudApiBase.PREFS_CLOUDAPI, 0).getString(iCareCloudApiBase.PREFS_VID, ""));
        assertEquals(dev.optString("pairedId"), app.getSharedPreferences(iCareCloudApiBase.PREFS_CLOUDAPI, 0).getString(iCareCloudApiBase.PREFS_VPID, ""));
    }

    @Test
    public void pairingCodeThatDoesNotExistLeavesTheDeviceUnpaired() {
        assertTrue(api.getToken());
        assertTrue(api.acquireParingCode());
        // Picks a code that differs from the one issued: if the issued code is 000000 it uses
        // 000001, otherwise 000000.
        String wrong = api.getParingCode().equals("000000") ? "000001" : "000000";
        assertFalse(cloud.confirmPairingCode(wrong));
        assertFalse(api.IsPairFinished());
        assertFalse(api.confirmPaired());
        assertFalse(api.isPairInfoExist());
        // A failed confirmation leaves no device record on the server.
        assertNull(cloud.device(PLAYER_ID));
    }

    @Test
    public void heartbeat() {
        paired(api, cloud);
        // Active mode ends 600000 ms, that is ten minutes, from now.
        long activeUntil = System.currentTimeMillis() + 600000;
        cloud.setActiveMode(PLAYER_ID, activeUntil);
        // No sync time is recorded before the first heartbeat.
        assertNull(api.getLastSyncTime());
        assertTrue(api.HeartBeat());
        assertEquals(iCareCloudApiBase.ICARE_STATUS_SUCCESS, api.getLastHeartbeatStatusCode());
        assertNotNull(api.getLastSyncTime());
        assertEquals(activeUntil, api.getActiveModeTime());
        assertEquals(1, cloud.heartbeats(PLAYER_ID).size());
        // The heartbeat the server logged carries the device's virtualId.
        assertEquals(cloud.device(PLAYER_ID).optString("virtualId"), cloud.heartbeats(PLAYER_ID).get(0).optString("virtualId"));
        assertFalse(api.IsDeviceUnpaired());
    }

    @Test
    public void heartbeatNoticesUnpairAndUnpairDropsThePairing() {
        paired(api, cloud);
        cloud.unpair(PLAYER_ID);
        assertFalse(api.HeartBeat());
        // A heartbeat answered with ICARE_STATUS_VIRTUAL_DEV_NOT_EXISTS keeps IsDeviceUnpaired
        // true until cleanLastHeartbeatStatus resets it.
        assertEquals(iCareCloudApiBase.ICARE_STATUS_VIRTUAL_DEV_NOT_EXISTS, api.getLastHeartbeatStatusCode());
        assertTrue(api.IsDeviceUnpaired());
        api.cleanLastHeartbeatStatus();
        assertFalse(api.IsDeviceUnpaired());

        // A second api pairs again from scratch so unPair can be checked; it removes both the
        // server record and the local pair info, and it is released here because tearDown releases
        // only api.
        iCareCloudApiV1 other = paired(new iCareCloudApiV1(app), cloud);
        assertTrue(other.unPair());
        assertNull(cloud.device(PLAYER_ID));
        assertFalse(other.isPairInfoExist());
        other.release();
    }

    @Test
    public void licenceCallsAreRefusedAndGrantNoCapability() {
        paired(api, cloud);
        // The server refuses every licence call, the cached reads also fail, and no capability is
        // granted.
        assertFalse(api.getLicenseScope());
        assertFalse(api.getWarranty());
        assertFalse(api.getLicenses());
        assertFalse(api.getLicenseScopeFromCache());
        assertFalse(api.getWarrantyFromCache());
        assertFalse(api.getLicenseFromCache());
        assertFalse(api.haveCapability(iCareCloudApiBase.LICENSE_SCOPE_HEARTBEAT_NORMAL));
        assertFalse(api.haveCapability(iCareCloudApiBase.LICENSE_SCOPE_POLICY));
    }

    @Test
    public void keyExchange() {
        paired(api, cloud);
        assertFalse(api.CAExchanged());
        // rotateCA creates a key under the alias from getSecurityKeyAlias and hands its
        // certificate to the server.
        assertTrue(api.rotateCA());
        String alias = iCareCloudApiBase.getSecurityKeyAlias(app);
        assertTrue(com.norrelio.utility.SecurityLib.keyExisted(alias));
        // The server holds the same PEM certificate as the local key store.
        assertEquals(com.norrelio.utility.SecurityLib.getPEMCertificate(alias), cloud.certificate(PLAYER_ID));
        assertTrue(api.CAExchanged());
    }
}
