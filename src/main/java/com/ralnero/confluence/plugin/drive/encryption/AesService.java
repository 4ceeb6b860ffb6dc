package com.ralnero.confluence.plugin.drive.encryption;

/**
 * The output of encryptWithAes carries its own key material, so decryptWithAes needs only that
 * string.
 */
public interface AesService {

    /**
     * Encrypt clear text using AES
     *
     * @param anyString the string to be encrypted
     * @return the key material followed by the encrypted string in base64 format
     */
    String encryptWithAes(String anyString);

    /**
     * Decrypt encrypted text using AES
     *
     * @param encrypted the key material followed by the base64 encoded string to be decrypted
     * @return the string before encryption
     */
    String decryptWithAes(String encrypted);
}
