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

    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    @Test
    public void debugLogFolderIsZippedAndRemoved() throws Exception {
        // as debugSettings does: copy the logs, zip the folder, delete it
        File logs = new File(app.getCacheDir(), "logs");
        write(new File(logs, "NorreLioCare_2024-05"), "line\n");
        File dbFolder = new File(app.getCacheDir(), "debug");
        write(new File(dbFolder, "dmesg/kernel.txt"), "boot\n");
        File dbSubFolder = new File(dbFolder, "logs");
        assertTrue(dbSubFolder.mkdirs());
        FileUtil.copyFilesToDir(logs.getPath(), dbSubFolder.getCanonicalPath(), true);
        File zip = new File(app.getCacheDir(), "debug.zip");

        FileUtil.zipDir(zip.getPath(), dbFolder.getPath());
        assertTrue(FileUtil.deleteRecursive(dbFolder));

        assertFalse(dbFolder.exists());
        File out = new File(app.getCacheDir(), "out");
        FileUtil.unzip(zip, out);
        assertEquals("line\n", read(new File(out, "logs/NorreLioCare_2024-05")));
        assertEquals("boot\n", read(new File(out, "dmesg/kernel.txt")));
    }

    @Test
    public void md5IsPaddedHexAndNullForMissingFile() throws Exception {
        File apk = write(new File(app.getCacheDir(), "update.apk"), "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.calculateMD5(apk));
        assertEquals("0c9e92f6427a54e91b65830e255f06e2", FileUtil.calculateMD5("log30"));
        assertNull(FileUtil.calculateMD5(new File(app.getCacheDir(), "none.apk")));
    }

    @Test
    public void downloadFolderDependsOnSystemUid() throws Exception {
        assertFalse(PackageUtil.isSystemSharedUserId(app));
        assertEquals(app.getExternalCacheDir().getCanonicalPath() + "/", FileUtil.getDownloadFolder(app));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .sharedUserId = "android.uid.system";

        assertTrue(PackageUtil.isSystemSharedUserId(app));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getCanonicalPath() + "/", FileUtil.getDownloadFolder(app));
    }
}
