/*
 * Keeps one secret string per user on the device, encrypted with AES-GCM under an Android Keystore
 * key. The preference entry and the key alias are both named from uidHash, so each uid maps to its
 * own ciphertext and its own key. saveKey creates the key on first use and stores the IV and
 * ciphertext together; loadKey reverses this, and deleteKey removes both the entry and the key.
 * Every method catches its own failures and reports them as false, null or nothing.
 */
package com.taltevel.agentformuse;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureKeyStore {

    private static final String PREFS = "virgo_secure_keys";
    private static final String ALIAS_PREFIX = "virgo_gemini_key_";
    private static final String PREF_PREFIX = "gemini_key_enc_";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final SharedPreferences prefs;

    SecureKeyStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds the hex of the first 16 bytes of the uid's SHA-256, 32 characters long, so the raw
     * uid never appears in preference keys or aliases. A null uid throws, and each caller turns
     * that into its failure value.
     */
    private static String uidHash(String uid) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(uid.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16 && i < digest.length; i++) {
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }

    private SecretKey getOrCreateKey(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, here with null, before aliases can be queried.
        ks.load(null);
        if (ks.containsAlias(alias)) {
            return (SecretKey) ks.getKey(alias, null);
        }
        // The key is generated inside the Android Keystore provider; only a SecretKey handle is
        // returned.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    boolean hasKey(String uid) {
        try {
            String h = uidHash(uid);
            // Only checks that an encrypted entry exists; it does not try to decrypt it.
            String stored = prefs.getString(PREF_PREFIX + h, "");
            return stored != null && !stored.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    boolean saveKey(String uid, String plaintext) {
        try {
            String h = uidHash(uid);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(ALIAS_PREFIX + h));
            // Each encryption gets a fresh IV from the cipher, so the IV has to be stored with the
            // ciphertext.
            byte[] ivBytes = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Stored as base64(IV) + ":" + base64(ciphertext with GCM tag). Base64 never emits
            // ':', so loadKey can split on the first colon.
            String stored = Base64.encodeToString(ivBytes, Base64.NO_WRAP) + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            // commit writes synchronously and reports whether the write succeeded, which becomes
            // the return value.
            return prefs.edit().putString(PREF_PREFIX + h, stored).commit();
        } catch (Exception e) {
            return false;
        }
    }

    String loadKey(String uid) {
        try {
            String h = uidHash(uid);
            String stored = prefs.getString(PREF_PREFIX + h, "");
            if (stored == null || stored.isEmpty()) return null;
            String[] parts = stored.split(":", 2);
            if (parts.length != 2) return null;
            byte[] ivBytes = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A 128-bit tag is assumed. A tampered value, or a key that no longer matches, makes
            // doFinal throw, so the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(ALIAS_PREFIX + h), new GCMParameterSpec(128, ivBytes));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    void deleteKey(String uid) {
        try {
            String h = uidHash(uid);
            // The entry is removed before the key, so hasKey reports false even if keystore access
            // then fails.
            prefs.edit().remove(PREF_PREFIX + h).commit();
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS_PREFIX + h)) {
                ks.deleteEntry(ALIAS_PREFIX + h);
            }
        } catch (Exception ignored) {
        }
    }
}
