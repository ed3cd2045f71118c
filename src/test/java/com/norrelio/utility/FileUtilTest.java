/*
 * Checks two FileUtil helpers: MD5 of a file or a string as lowercase hex, and the choice of
 * download folder, which follows PackageUtil's system-shared-user check.
 */
package com.norrelio.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the parent folders, then writes the text as UTF-8, replacing any existing file.
     */
    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    @Test
    public void md5IsPaddedHexAndNullForMissingFile() throws Exception {
        File apk = write(new File(app.getCacheDir(), "update.apk"), "abc");
        // The well-known MD5 of abc, read here from the file's bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.calculateMD5(apk));
        // This digest begins with 0, so the 32-character expected value checks that leading zeros
        // are kept.
        assertEquals("0c9e92f6427a54e91b65830e255f06e2", FileUtil.calculateMD5("log30"));
        // A missing file gives null rather than an exception.
        assertNull(FileUtil.calculateMD5(new File(app.getCacheDir(), "none.apk")));
    }

    @Test
    public void downloadFolderDependsOnSystemUid() throws Exception {
        assertFalse(PackageUtil.isSystemSharedUserId(app));
        // For an ordinary app the folder is the external cache directory, canonical, with a
        // trailing slash.
        assertEquals(app.getExternalCacheDir().getCanonicalPath() + "/", FileUtil.getDownloadFolder(app));

        // Changes the installed package info in place, so the next check sees the system shared
        // user.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .sharedUserId = "android.uid.system";

        assertTrue(PackageUtil.isSystemSharedUserId(app));
        // With the system uid the folder moves to the public Downloads directory, in the same
        // form.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getCanonicalPath() + "/", FileUtil.getDownloadFolder(app));
    }
}
