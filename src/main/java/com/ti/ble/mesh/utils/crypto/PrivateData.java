/*
 * Keeps the mesh key in app-private SharedPreferences under a single entry. createKey turns a
 * password into a key, saveKey stores it, and getKey reads it back.
 */
package com.ti.ble.mesh.utils.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.HexAes;

import java.security.MessageDigest;

/**
 * Stores the AES-128 key of the mesh link as a 32-char hex string.
 */
public final class PrivateData {

    private static final String PREFS_NAME = "mesh_private_data";
    private static final String KEY_AES = "aes_key";

    private PrivateData() {
    }

    /** The stored key, or null while none is stored. */
    public static String getKey(Context context) throws Exception {
        return prefs(context).getString(KEY_AES, null);
    }

    public static void saveKey(Context context, String hexKey) throws Exception {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getKey already sees the new key.
        prefs(context).edit().putString(KEY_AES, hexKey).apply();
    }

    /** Derives a 16-byte key (hex) from a password: its MD5 digest. */
    public static String createKey(String password) throws Exception {
        // The digest is always 16 bytes, which gives 32 hex characters, matching the stored
        // format. Encoding as UTF-8 makes the same password yield the same key on every device.
        return HexAes.bytesToHex(MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
