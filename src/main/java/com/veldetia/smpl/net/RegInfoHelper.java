/*
 * Encrypts and decrypts a registration-info string, and creates new salts in string form. The key
 * comes from CryptoHelper, built from the device id and a password scrambled from the last
 * characters of a salt, so encrypt and decrypt must get the same device id and salt. Every failure
 * is logged, posted on the default EventBus as a FailureInfo naming the current thread, and
 * rethrown as RegInfoException.
 */
package com.veldetia.smpl.net;

import android.util.Log;

import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.support.CryptoHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Helper class for RegInfo encryption and decryption.
 */
public final class RegInfoHelper {
    private static final String TAG = "RegInfoHelper";

    /**
     * Returns CryptoHelper's ciphertext in string form; decrypt rebuilds a CipherText from that
     * same string, so the value must be stored exactly as returned.
     */
    public static String encrypt(String regInfo, String deviceId, String salt) throws RegInfoException {
        try {
            CryptoHelper.DerivedKey key = deriveKey(deviceId, salt);
            CryptoHelper.CipherText cipherText = CryptoHelper.encrypt(regInfo, key);
            return cipherText.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException | RuntimeException e) {
            Log.e(TAG, "Unable to encrypt RegInfo", e);
            EventBus.getDefault().post(new InteractionModels.FailureInfo(Thread.currentThread().getName(), e));
            throw new RegInfoException("Unable to encrypt registration info", e);
        }
    }

    public static String decrypt(String encryptedRegInfo, String deviceId, String salt) throws RegInfoException {
        try {
            CryptoHelper.CipherText cipherText = new CryptoHelper.CipherText(encryptedRegInfo);
            CryptoHelper.DerivedKey key = deriveKey(deviceId, salt);
            return CryptoHelper.decrypt(cipherText, key);
        } catch (GeneralSecurityException | UnsupportedEncodingException | RuntimeException e) {
            Log.e(TAG, "Unable to decrypt RegInfo for id: " + encryptedRegInfo, e);
            EventBus.getDefault().post(new InteractionModels.FailureInfo(Thread.currentThread().getName(), e));
            throw new RegInfoException("Unable to decrypt registration info", e);
        }
    }

    /**
     * Takes the last six characters of the salt, or its second half if the salt is shorter, and
     * reverses them. It then inserts tail[4] at index 2, appends tail[2], and appends the
     * unreversed tail with every '0' changed to '1'. Example: salt "abcdef12" gives tail "cdef12",
     * then "21fedc", "211fedc", "211fedce" and the password "211fedcecdef12". A salt under six
     * characters leaves a tail too short for charAt(4), and the resulting
     * StringIndexOutOfBoundsException reaches encrypt and decrypt as a RuntimeException, which
     * becomes RegInfoException.
     */
    private static CryptoHelper.DerivedKey deriveKey(String deviceId, String salt) throws GeneralSecurityException {
        final int saltChunkLength = 6;
        String saltTail = salt.substring(
                salt.length() >= saltChunkLength ? salt.length() - saltChunkLength : salt.length() / 2,
                salt.length()
        );

        // Scramble the tail of the salt into the password used for the key
        StringBuilder passwordBuilder = new StringBuilder(saltTail);
        passwordBuilder
                .reverse()
                .insert(2, saltTail.charAt(4))
                .append(saltTail.charAt(2))
                .append(saltTail.replaceAll("0", "1"));

        return CryptoHelper.generateKey(passwordBuilder.toString(), deviceId);
    }

    /**
     * Produces a fresh salt through CryptoHelper and returns it in CryptoHelper's string form,
     * which deriveKey later slices by character.
     */
    public static String newSalt() throws RegInfoException {
        try {
            return CryptoHelper.saltToString(CryptoHelper.generateSalt());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to set salt for encrypting RegInfo", e);
            EventBus.getDefault().post(new InteractionModels.FailureInfo(Thread.currentThread().getName(), e));
            throw new RegInfoException("Unable to set salt for encrypting RegInfo", e);
        }
    }
}
