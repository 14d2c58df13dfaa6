/*
 * Hashes the string's bytes, in the platform default charset, with MD5 and returns the digest as
 * Base64 without line breaks; null input or a missing MD5 provider gives null.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Cypher {

    public static String MD5(String md5) {
        if (md5 != null) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
                byte[] array = md.digest(md5.getBytes());

                // The 16-byte digest always encodes to 24 characters, padding included.
                return Base64.encodeToString(array, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
            }
        } else {
            return null;
        }
        return null;
    }
}
