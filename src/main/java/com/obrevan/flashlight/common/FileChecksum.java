package com.obrevan.flashlight.common;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The checksum utility can be used to verify the digest of a file. The only algorithm
 * supported is MD5, and the checksum has to be specified as a hex-encoded string.
 */
public class FileChecksum {

    /**
     * Computes the md5 for a file and returns it.
     */
    public static String computeMd5(File file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // return null if no MD5 digest is supported by the system.
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // return null in this case
            return null;
        }
        byte[] buf = new byte[8192];
        int len;
        try {
            while ((len = is.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
            byte[] hash = digest.digest();
            // Because we always only deal with md5 here, we can just format it as 32-character
            // hex string, left-padded with zeros.
            return String.format("%32s", new BigInteger(1, hash).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Verifies that a file has the right checksum. If the checksum value is empty, this just
     * returns false - otherwise, compares the file's md5, as a 32 character hex encoded string,
     * with the given checksum, ignoring case.
     */
    public static boolean verifyChecksum(String checksum, File fileObj) {
        if (TextUtils.isEmpty(checksum)) {
            return false;
        }
        if (fileObj == null) {
            return false;
        }
        String hash = computeMd5(fileObj);
        if (hash == null) {
            return false;
        }
        return hash.equalsIgnoreCase(checksum);
    }
}
