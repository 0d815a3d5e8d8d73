/*
 * Static helpers for Unix time, launch-persistent longs, UUIDs, MD5 hex and AES-CBC encoding.
 * Every encoded blob is laid out as a 16-byte random IV followed by the ciphertext. encode writes
 * that layout and decode splits it. Both derive the AES key the same way in cipher, so a blob only
 * decodes with the same key bytes.
 */
package games.my.mrgs;

import android.util.Base64;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: time, ids, hashing and the encoding of stored tokens.
 */
public final class MRGS {
    /**
     * Block mode and padding shared by encode and decode; PKCS5 always adds padding, so 20 bytes
     * of data become 32 bytes of ciphertext.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String USER_DEFAULTS = "mrgservice.user_defaults";

    private MRGS() {
    }

    /**
     * Current Unix time in seconds.
     */
    public static long timeUnix() {
        // Integer division drops the milliseconds, e.g. 1500 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A long kept across launches in the app's private preferences.
     */
    public static long getUserDefaults(String key, long defaultValue) {
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS).getLong(key, defaultValue);
    }

    public static void setUserDefaults(String key, long value) {
        MRGSSharedPreferences.newInstance(USER_DEFAULTS).edit().putLong(key, value).apply();
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * AES encryption with a key derived from the given bytes; the random IV leads the result.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call, so encoding the same data twice gives different bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(data);
            // copyOf puts the IV in the first 16 bytes and leaves room for the ciphertext after
            // it. With 20 bytes of data the result is 16 + 32 = 48 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            // Failures come out unchecked, so callers have no checked exception to handle.
            throw new IllegalStateException("MRGS.encode failed", e);
        }
    }

    /**
     * Reverses {@link #encode}; base64 says the data is Base64 text of the encoded bytes.
     * Returns null when the data cannot be decoded with this key.
     */
    @Nullable
    public static byte[] decode(byte[] data, byte[] key, boolean base64) {
        try {
            // With base64 false the bytes are used as given; Base64.DEFAULT accepts line breaks in
            // the text.
            byte[] bytes = base64 ? Base64.decode(data, Base64.DEFAULT) : data;
            // A blob of 16 bytes or fewer holds at most the IV and no ciphertext, so it is
            // rejected before decryption.
            if (bytes.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(bytes, IV_LENGTH));
            // Decrypts only what follows the IV; a wrong key usually fails the padding check and
            // ends in the null return below.
            return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        } catch (Exception e) {
            MRGSLog.error("MRGS.decode failed: " + e);
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        // The key bytes are hashed with SHA-256 and cut to 16 bytes, giving an AES-128 key from
        // input of any length.
        byte[] aesKey = Arrays.copyOf(digest("SHA-256", key), 16);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Unchecked because MD5 and SHA-256 are standard MessageDigest algorithms.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte prints it as unsigned, e.g. -1 gives "ff", so an MD5 digest of 16
            // bytes gives 32 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
