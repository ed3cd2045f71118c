/*
 * Checks AppUpdateUtil.installApk. With INSTALL_PACKAGES granted, an install runs through a
 * PackageInstaller session whose finish is reported both to the given SessionCallback and as an
 * ACTION_INSTALL_COMPLETE broadcast. Without the permission, or on the legacy overload, it returns
 * false. Both channels write into the shared events list, which is read after the main looper is
 * idled.
 */
package com.norrelio.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Records only the finish result; the other callbacks do nothing.
     */
    private final PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback() {
        @Override public void onCreated(int sessionId) {}
        @Override public void onBadgingChanged(int sessionId) {}
        @Override public void onActiveChanged(int sessionId, boolean active) {}
        @Override public void onProgressChanged(int sessionId, float progress) {}
        @Override public void onFinished(int sessionId, boolean success) {
            events.add("finished " + success);
        }
    };

    /**
     * Writes a small file at a fixed cache path, overwriting it on each call.
     */
    private File apk() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "PK-apk".getBytes(UTF_8));
        return apk;
    }

    @Test
    public void sessionInstallIsCommittedAndReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast " + intent.getAction());
            }
        }, new IntentFilter(AppUpdateUtil.ACTION_INSTALL_COMPLETE));

        assertTrue(new AppUpdateUtil(app).installApk(apk().getPath(), null, callback, new Handler(Looper.getMainLooper())));

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The test starts with no sessions, so the first one is the one installApk just created.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // The shadow completes the session only when told to; idling then delivers the callback
        // and the broadcast on the main looper.
        shadowOf(installer).setSessionSucceeds(session.getSessionId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("finished true"));
        assertTrue(events.contains("broadcast " + AppUpdateUtil.ACTION_INSTALL_COMPLETE));
    }

    @Test
    public void installIsRefusedWithoutPermissionOrOnTheLegacyPathAboveApi27() throws Exception {
        AppUpdateUtil util = new AppUpdateUtil(app);
        // Without the permission installApk returns false and no session is opened.
        assertFalse(util.installApk(apk().getPath(), "com.norrelio.icareservice", callback, new Handler(Looper.getMainLooper())));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // Even with the permission, the overload taking a trailing int returns false on this API
        // level.
        assertFalse(util.installApk(apk().getPath(), null, 2));
    }
}
