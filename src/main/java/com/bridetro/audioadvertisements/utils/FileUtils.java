/*
 * Installs bundled raw resources as files and checks files against an expected MD5 hex string.
 * installFileFromResources deletes the target, then streams the resource through copy, which
 * creates missing parent directories and closes both streams. verifyCheckSum hashes the file with
 * createChecksum, turns the digest into hex with getMD5Checksum, and compares the result
 * case-insensitively. Any failure during hashing or comparison becomes false.
 */
package com.bridetro.audioadvertisements.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Returns false only when copy throws an IOException. The old target is deleted first, so a
     * failed install can leave no file or a partly written one, never the previous contents.
     */
    public static boolean installFileFromResources(int resourceId, File target, Context context) {
        Log.v(TAG, "installFileFromResources: fileName=%s", target.getName());
        boolean result = true;
        target.delete();
        InputStream resInputStream = context.getResources().openRawResource(resourceId);

        try {
            copy(resInputStream, target.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "installFileFromResources: error", e);
            result = false;
        }

        return result;

    }

    /**
     * Overwrites pathTo with everything read from the stream. Once the output file is open, both
     * streams are closed in finally, so callers must not reuse from afterwards. pathTo must have a
     * parent directory component, because getParentFile is dereferenced.
     */
    public static void copy(InputStream from, String pathTo) throws IOException{
        File outFile = new File(pathTo);
        outFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(pathTo);
        try {
            byte buf[]=new byte[1024];
            int len;
            while((len=from.read(buf))>0)
                out.write(buf,0,len);
        } finally {
            from.close();
            out.close();
        }
    }

    /**
     * Returns true when the file's MD5 equals hexFileMd5 ignoring case, so uppercase and lowercase
     * hex compare equal. A missing file, an unavailable MD5 digest or a null expected value throws
     * inside the try, which is logged and yields false.
     */
    public static boolean verifyCheckSum(String absolutePath, String hexFileMd5) {
        String currentMD5;
        boolean isVerySame;
        try {
            currentMD5 = getMD5Checksum(absolutePath);
            isVerySame = hexFileMd5.equalsIgnoreCase(currentMD5);
        } catch (Exception e) {
            isVerySame = false;
            Log.w(TAG, "verifyCheckSum: error", e);
        }
        return isVerySame;
    }

    /**
     * Feeds the whole file into an MD5 digest 1024 bytes at a time. The loop stops on -1 and skips
     * zero-length reads, and the stream is closed even if reading fails.
     */
    private static byte[] createChecksum(String filename) throws Exception {
        InputStream fis = new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        try {
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            fis.close();
        }
        return complete.digest();
    }

    // Converts the MD5 digest to a lowercase hex string
    private static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";

        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps any leading zero.
            // For example, byte 0x0a gives 10 + 256 = 266, which is "10a" in hex and becomes "0a".
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

}
