/*
 * Encrypts and decrypts strings with a password-derived key pair and authenticates each result.
 * generateKey stretches the password and salt with PBKDF2 into one 48-byte block that DerivedKey
 * splits into an AES key and an HMAC key; generateSalt and saltToString produce a random salt in
 * the string form generateKey takes. encrypt uses a fresh random IV, encrypts the UTF-8 bytes and
 * MACs the IV followed by the cipher text; CipherText carries the three parts and turns them into
 * and back from a Base64 text. decrypt recomputes that MAC and only decrypts when it matches.
 */
package com.veldetia.smpl.support;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over IV and cipher text, keys derived from a password
 * and salt with PBKDF2; used by RegInfoHelper.
 */
public final class CryptoHelper {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int AES_KEY_BYTES = 16;
    private static final int HMAC_KEY_BYTES = 32;
    private static final int IV_BYTES = 16;
    private static final int SALT_BYTES = 16;
    private static final int PBKDF2_ITERATIONS = 10000;

    /** The cipher key and the integrity key derived together from one password. */
    public static final class DerivedKey {
        final SecretKeySpec cipherKey;
        final SecretKeySpec macKey;

        DerivedKey(byte[] keyBytes) {
            // Bytes 0 to 15 become the AES-128 key and bytes 16 to 47 the HMAC key, so the two
            // keys never share bytes.
            cipherKey = new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, AES_KEY_BYTES), "AES");
            macKey = new SecretKeySpec(Arrays.copyOfRange(keyBytes, AES_KEY_BYTES, keyBytes.length), HMAC_ALGORITHM);
        }
    }

    /** IV, MAC and cipher text; as a string "iv:mac:ciphertext", each part in Base64. */
    public static final class CipherText {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherText(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /** Parses toString()'s form. */
        public CipherText(String text) {
            // Base64 never contains a colon, so toString output splits into exactly three parts; a
            // text with fewer colons throws an index exception.
            final String[] parts = text.split(":");
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static DerivedKey generateKey(String password, String salt) throws GeneralSecurityException {
        // The salt string is turned into bytes with the platform default charset, and the same
        // password and salt string always yield the same key; the length asked for is (16 + 32) *
        // 8 = 384 bits.
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(),
                PBKDF2_ITERATIONS, (AES_KEY_BYTES + HMAC_KEY_BYTES) * 8);
        final byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new DerivedKey(keyBytes);
    }

    public static byte[] generateSalt() throws GeneralSecurityException {
        final byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public static String saltToString(byte[] salt) {
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    public static CipherText encrypt(String plainText, DerivedKey key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        final byte[] iv = new byte[IV_BYTES];
        // A new IV per call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key.cipherKey, new IvParameterSpec(iv));
        // With PKCS5 padding the cipher text is the next multiple of 16 bytes above the input: 20
        // bytes become 32, and 16 bytes also become 32.
        final byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherText(iv, mac(iv, cipherText, key), cipherText);
    }

    /** Checks the MAC first; a text changed or made with another key throws. */
    public static String decrypt(CipherText cipherText, DerivedKey key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        if (!MessageDigest.isEqual(cipherText.mac, mac(cipherText.iv, cipherText.cipherText, key))) {
            throw new GeneralSecurityException("MAC does not match");
        }
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key.cipherKey, new IvParameterSpec(cipherText.iv));
        return new String(cipher.doFinal(cipherText.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, DerivedKey key) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(key.macKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
