/*
 * Static helpers for files and directory trees: recursive delete and extension renaming, zip and
 * unzip, choosing a download folder and recovering on-disk letter case, MD5 and CRC32 hex strings,
 * a copy that rewrites only from the first differing chunk onward, and summing directory sizes.
 * Every copyFile and copyFilesToDir overload ends up in copyInputStreamToFile, so that method's
 * rules apply to all copying here.
 */
package com.norrelio.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Children are deleted depth-first, before their directory. Because of the short-circuit &&,
     * the first failure stops any further child deletions and skips deleting the directory, and
     * false is returned.
     */
    public static boolean deleteRecursive(File file) throws FileNotFoundException {

        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        boolean ret = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                ret = ret && deleteRecursive(child);
            }
        }
        return ret && file.delete();
    }

    /**
     * Appends ".txt" to regular files whose canonical path has no '.', so a dot in any parent
     * directory's name also prevents the rename. As in deleteRecursive, the first failure stops
     * the remaining children.
     */
    public static boolean fileExtensionRenameRecursive(File file) throws FileNotFoundException {

        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        boolean ret = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                ret = ret && fileExtensionRenameRecursive(child);
            }
        }else
        {
            try {
                if (file.getCanonicalPath().lastIndexOf(".") == -1 && file.isFile()) {
                    ret = file.renameTo(new File(file.getCanonicalPath() + ".txt"));
                }
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * The output file is created or overwritten, entries are named relative to dirPath, and the
     * zip stream is closed even if adding files fails.
     */
    public static void zipDir(String output, String dirPath) throws Exception {
        File inputFolder = new File(dirPath);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(output));

        Log.i(TAG, "Creating : " + output);
        try {
            addDir(inputFolder, zos, inputFolder.getCanonicalPath());
        } finally {
            zos.close();
        }
    }

    /**
     * Each entry name is the file's canonical path with rootPath removed. For example, root /a and
     * file /a/b/c.txt give "/b/c.txt", keeping the leading separator. Directories get no entries
     * of their own, so empty ones are left out.
     */
    private static void addDir(File dirObj, ZipOutputStream out, String rootPath) throws IOException {
        File[] files = dirObj.listFiles();
        byte[] tmpBuf = new byte[1024];

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDir(files[i], out, rootPath);
                continue;
            }
            FileInputStream in = new FileInputStream(files[i].getCanonicalPath());

            Log.i(TAG, " Adding: " + files[i].getCanonicalPath());

            try {
                out.putNextEntry(new ZipEntry(files[i].getCanonicalPath().replace(rootPath, "")));
                int len;
                while ((len = in.read(tmpBuf)) > 0) {
                    out.write(tmpBuf, 0, len);
                }
                out.closeEntry();
            } finally {
                in.close();
            }
        }
    }

    public static void unzip(File zipFile, File dstDir) throws IOException {

        ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(
                        new FileInputStream(zipFile)));

        try {
            byte[] buffer = new byte[8192]; // Adjust if you want
            // Resolved once so that each entry's canonical path can be compared against it.
            String dstPath = dstDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(dstDir, entry.getName());
                // Reject entries that would be written outside the target directory
                String filePath = file.getCanonicalPath();
                // For example, an entry "../x" under /dst resolves to /x and is rejected. Adding
                // the separator keeps a sibling such as /dstOther from passing the prefix test.
                if (!filePath.equals(dstPath) && !filePath.startsWith(dstPath + File.separator))
                    throw new IOException("Entry outside target directory: " + entry.getName());
                // For file entries the parent directories are created, because an archive may list
                // files without separate directory entries.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (! dir.isDirectory() && ! dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so only this
                    // entry's bytes reach the file.
                    while ((count = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * When the app runs under the system shared user id, the public Downloads folder is used with
     * its on-disk letter case; otherwise the app's external cache is used. Any exception, such as
     * a null cache directory, falls back to external storage plus Download. The result always ends
     * in "/".
     */
    public static String getDownloadFolder(Context context) {
        String ret = "";
        try {
            if (PackageUtil.isSystemSharedUserId(context)) {
                ret = getRealFilename(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath()) + "/";
            } else {
                ret = context.getApplicationContext().getExternalCacheDir().getCanonicalPath() + "/";
            }
        } catch (Exception e) {
            Log.e(TAG, "get download folder failed, use default folder. " + e);
            ret = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        }
        return ret;
    }

    /**
     * Walks down from the external storage root R. At each level it moves into the child whose
     * path, ignoring case, is a whole-segment prefix of srcName, which recovers the real letter
     * case. For example, R/download becomes R/Download when that is the name on disk. A path
     * outside R comes back in canonical form, and srcName is returned unchanged when a level
     * cannot be listed or nothing matches.
     */
    public static String getRealFilename(String srcName) {
        String dstName = srcName;
        try {
            File srcFile = new File(srcName);
            File file = Environment.getExternalStorageDirectory();

            if (!srcFile.getCanonicalPath().startsWith(file.getCanonicalPath())) {
                return srcFile.getCanonicalPath();
            }

            while (file.isDirectory()) {
                File[] flist = file.listFiles();
                if (flist == null) {
                    return srcName;
                }

                boolean matched = false;
                for (int i = 0; i < flist.length; i++) {
                    // Whole levels only: a sibling "Down" must not match "Download".
                    if ((srcFile.getCanonicalPath().toLowerCase() + "/").startsWith(flist[i].getCanonicalPath().toLowerCase() + "/")) {
                        file = flist[i];
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return srcName;
                }

                // The walk stops on reaching the target itself; if a matched child is a file
                // instead, the loop ends because isDirectory is false.
                if (file.getCanonicalPath().equalsIgnoreCase(srcFile.getCanonicalPath())) {
                    break;
                }
            }
            dstName = file.getCanonicalPath();

        } catch (Exception e) {
            // After an exception dstName still equals srcName, so the input is returned as it was.
            e.printStackTrace();
        }

        return dstName;
    }

    public static String calculateMD5(String content) {
        ByteArrayInputStream bais;
        try {
            // getBytes uses the platform default charset, so the hash depends on that encoding.
            bais = new ByteArrayInputStream(content.getBytes());
        } catch (Exception e ) {
            e.printStackTrace();
            return null;
        }
        return calculateMD5(bais);
    }

    public static String calculateMD5(File file) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }
        return calculateMD5(fis);
    }

    /**
     * Reads the stream to its end and closes it, including a stream the caller supplied. Read
     * errors are rethrown unchecked, and null comes back only when MD5 is unavailable.
     */
    public static String calculateMD5(InputStream in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] md5bytes = digest.digest();
            BigInteger bi = new BigInteger(1, md5bytes);
            // BigInteger drops leading zero bytes, so the hex is padded back to 32 characters. For
            // example, a digest beginning 0x0a would otherwise begin with "a".
            return String.format("%32s", bi.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    public static String calculateCRC32(File file) {
        CRC32 crc32 = new CRC32();
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = is.read(buffer)) > 0) {
                crc32.update(buffer, 0, len);
            }
            // %8x pads with spaces, which become zeros; a CRC of 0xabc gives "00000abc".
            return String.format("%8x", crc32.getValue()).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for CRC32", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing CRC32 input stream", e);
            }
        }
    }

    /**
     * The destination is opened without being truncated. Each chunk read from in is compared with
     * the same number of bytes read from the destination at that offset. Matching chunks are
     * skipped, and at the first difference the file is cut at pos and everything from there on is
     * written. For example, if reads return 16 KB each and the first two match an existing file,
     * pos is 32768, the third destination read finds nothing, the file is truncated to 32768 and
     * the rest is appended.
     */
    public static void copyInputStreamToFile(InputStream in, String dst, boolean fsync) throws Exception {
        RandomAccessFile dstFile = new RandomAccessFile(dst, "rw");

        try {
            int readLen;
            long pos = 0;
            int inBufSize = 4*4*1024;
            byte[] inBuf = new byte[inBufSize];
            byte[] dstBuf = new byte[inBufSize];

            // Leading data that already matches the destination is skipped;
            // from the first difference on, the destination is truncated and rewritten.
            boolean writeOnly = false;
            while ((readLen = in.read(inBuf)) > 0) {
                // The check runs once per chunk; stopping here leaves the destination holding
                // whatever was matched or written so far.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                if (writeOnly == false) {
                    // A shorter destination read gives buffers of different lengths, which never
                    // compare equal, so it triggers the rewrite.
                    int dstReadLen = dstFile.read(dstBuf, 0, readLen);
                    if (dstReadLen > 0) {
                        ByteBuffer srcData = ByteBuffer.wrap(inBuf, 0, readLen);
                        ByteBuffer dstData = ByteBuffer.wrap(dstBuf, 0, dstReadLen);
                        if (srcData.equals(dstData) == true) {
                            pos += readLen;
                            continue;
                        }
                    }
                    // The comparison read moved the file pointer past pos, so it has to be moved
                    // back before truncating and writing.
                    dstFile.seek(pos);
                    dstFile.setLength(pos);

                    writeOnly = true;
                }

                dstFile.write(inBuf, 0, readLen);
                pos += readLen;
            }

            // When the source is a matching but shorter prefix, nothing was rewritten; for
            // example, a 50 KB destination with an identical 40 KB source is trimmed to 40960
            // bytes here.
            if (dstFile.length() != pos) {
                dstFile.setLength(pos);
            }

        } finally {
            // The sync runs in finally, so even a copy that fails or is interrupted flushes what
            // it has written.
            if (fsync == true) {
                dstFile.getFD().sync();
            }
            dstFile.close();
        }

    }

    public static void copyInputStreamToFile(InputStream in, String dst) throws Exception {
        copyInputStreamToFile(in, dst, false);
    }

    /**
     * Opens the source itself and always closes it, while copyInputStreamToFile leaves the stream
     * open.
     */
    public static void copyFile(String srcFilePath, String dstFilePath, boolean fsync) throws Exception {
        InputStream in = new FileInputStream(srcFilePath);

        try {
            copyInputStreamToFile(in, dstFilePath, fsync);
        } finally {
            in.close();
        }
    }

    public static void copyFile(String srcFilePath, String dstFilePath) throws Exception {
        copyFile(srcFilePath, dstFilePath, false);
    }

    public static void copyFile(File srcFile, File dstFile, boolean fsync) throws Exception {
        copyFile(srcFile.getPath(), dstFile.getPath(), fsync);
    }

    public static void copyFile(File srcFile, File dstFile) throws Exception {
        copyFile(srcFile.getPath(), dstFile.getPath());
    }

    /**
     * Only regular files at the top level are copied; subdirectories are skipped, and dstDir is
     * not created here.
     */
    public static void copyFilesToDir(File srcDir, File dstDir, boolean fsync) throws Exception {

        for (File file : srcDir.listFiles()) {
            if (file.isFile()) {
                copyFile(file, new File(dstDir, file.getName()), fsync);
            }
        }
    }

    public static void copyFilesToDir(File srcDir, File dstDir) throws Exception {
        copyFilesToDir(srcDir, dstDir, false);
    }

    public static void copyFilesToDir(String srcDir, String dstDir, boolean fsync) throws Exception {
        copyFilesToDir(new File(srcDir), new File(dstDir), fsync);
    }

    public static void copyFilesToDir(String srcDir, String dstDir) throws Exception {
        copyFilesToDir(new File(srcDir), new File(dstDir), false);
    }

    /**
     * Adds up file lengths recursively. A directory that cannot be listed makes the loop throw,
     * and the exception is caught at that level, so it adds 0 while its siblings are still
     * counted.
     */
    public static long folderSize(File directory) {
        long length = 0;
        try {
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        } catch (Exception e) {

        }
        return length;
    }

}
