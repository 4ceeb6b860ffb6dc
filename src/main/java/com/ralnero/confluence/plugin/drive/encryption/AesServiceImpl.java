package com.ralnero.confluence.plugin.drive.encryption;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Output layout: an 8-char passphrase, 16 hex salt chars, 32 hex IV chars, then the Base64
 * ciphertext, giving a 56-char prefix. Failures return "" instead of throwing.
 */
@Component
public class AesServiceImpl implements AesService {

    public static final int PASSPHRASE_LENGTH = 8;
    public static final int SALT_LENGTH = 16;
    /**
     * 32 hex chars decode to 16 bytes, which is the AES block size CBC needs for an IV. The 16
     * salt hex chars decode to 8 bytes.
     */
    public static final int IV_LENGTH = 32;
    public static final int AES_ITERATION = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(AesServiceImpl.class);
    /**
     * A 128-bit key means AES-128.
     */
    private static final int KEY_SIZE = 128;
    private static final String ALGORITHM = "AES";
    /**
     * Created once per class load, so every string encrypted in one JVM shares this passphrase and
     * salt. After a restart new ones are used, which is why they travel in the output.
     * generatePassphrase reads ALPHANUMERIC, declared further down; this only works because that
     * field is a compile-time constant.
     */
    private static final String PASSPHRASE = generatePassphrase(PASSPHRASE_LENGTH);
    private static final String SALT = getRandomHexString(SALT_LENGTH);
    private static final String UNABLE_ENCRYPT_MESSAGE = "Unable to encrypt data with AES algorithm";
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    @Override
    public String encryptWithAes(String anyString) {
        try {
            SecretKey key = generateSecretKey(PASSPHRASE, SALT, AES_ITERATION);
            String iv = getRandomHexString(IV_LENGTH);
            String encryptedString = encryptData(key, iv, anyString);
            // The prefix lengths must match the constants, because decryptWithAes slices the
            // string by them.
            return PASSPHRASE + SALT + iv + encryptedString;
        } catch (Exception e) {
            LOG.error("Unable to encrypt data. " + e.getMessage(), e);
            return "";
        }
    }

    @Override
    public String decryptWithAes(String encrypted) {
        try {
            // Input shorter than 56 chars, or null, throws here and ends in "" through the catch
            // below.
            final String aesInfo = encrypted.substring(0, PASSPHRASE_LENGTH + SALT_LENGTH + IV_LENGTH);
            final String encryptedData = encrypted.substring(PASSPHRASE_LENGTH + SALT_LENGTH + IV_LENGTH);
            final String passphrase = aesInfo.substring(0, PASSPHRASE_LENGTH);
            final String salt = aesInfo.substring(PASSPHRASE_LENGTH, PASSPHRASE_LENGTH + SALT_LENGTH);
            final String iv = aesInfo.substring(PASSPHRASE_LENGTH + SALT_LENGTH, PASSPHRASE_LENGTH + SALT_LENGTH + IV_LENGTH);

            // The iteration count is not stored in the string. Changing AES_ITERATION makes
            // existing strings undecryptable.
            final SecretKey key = generateSecretKey(passphrase, salt, AES_ITERATION);
            return decryptData(key, iv, encryptedData);
        } catch (final Exception e) {
            LOG.error("Unable to decrypt. " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Encrypt text data using SecretKey, IV and using AES algorithm.
     *
     * @param secretKey  the secret key used in encryption
     * @param ivParameters the IV to be used for salting
     * @param secret the clear text to be encrypted
     * @return the base64 encoded encrypted string
     */
    private String encryptData(SecretKey secretKey, String ivParameters, String secret) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(hex(ivParameters));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // Passing false disables chunking, so the Base64 output has no line breaks.
            return StringUtils.newStringUtf8(Base64.encodeBase64(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)), false));
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            LOG.error(UNABLE_ENCRYPT_MESSAGE, e);
            return "";
        }
    }

    /**
     * Decrypt base 64 encoded text data using SecretKey, IV and using AES algorithm.
     *
     * @param secretKey  the secret key used in decryption
     * @param ivParameters the IV to be used for salting
     * @param encryptedData the base 64 encoded data to be decrypted
     * @return the decrypted string
     */
    private String decryptData(SecretKey secretKey, String ivParameters, String encryptedData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(hex(ivParameters));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return new String(cipher.doFinal(Base64.decodeBase64(encryptedData)), StandardCharsets.UTF_8);
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            LOG.error(UNABLE_ENCRYPT_MESSAGE, e);
            return "";
        }
    }

    /**
     * Generating secure secret key to be used for AES encryption.
     *
     * @param passPhrase the pass phrase used in generating secure key
     * @param salt the salt to be used for hashing
     * @param iteration the iteration number of hashing
     * @return the SecretKey object
     */
    private SecretKey generateSecretKey(String passPhrase, String salt, int iteration) throws Exception {
        try {
            // PBKDF2 output is cut to KEY_SIZE bits. It is rewrapped as an "AES" key because
            // Cipher needs an AES key spec.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            KeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), hex(salt), iteration, KEY_SIZE);
            SecretKey tmpKey = factory.generateSecret(spec);
            return new SecretKeySpec(tmpKey.getEncoded(), ALGORITHM);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOG.error("Unable to create AES secret key", e);
            throw new Exception("Unable to create AES secret key", e);
        }
    }

    /**
     * Generate randomly the hex string of specific length to be used in hashing
     *
     * @param length the length of hex string to be created
     * @return the hex string
     */
    private static String getRandomHexString(int length) {
        try {
            // getInstanceStrong can block on some platforms while it waits for entropy.
            Random random = SecureRandom.getInstanceStrong();
            StringBuilder stringBuilder = new StringBuilder();

            // Integer.toHexString drops leading zeros, so each chunk is 1 to 8 chars. The loop
            // appends until the target is reached, then cuts. For 32, four 8-char chunks give
            // exactly 32.
            while (stringBuilder.length() < length) {
                stringBuilder.append(Integer.toHexString(random.nextInt()));
            }

            return stringBuilder.substring(0, length);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Error during generating random hex String", e);
            return "";
        }
    }

    /**
     * Generate passphrase to be used in AES encryption along with secret key.
     *
     * @param length the length of passphrase
     * @return the passphrase
     */
    private static String generatePassphrase(int length) {
        try {
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();

            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                // nextInt(62) picks evenly among the 62 characters.
                sb.append(ALPHANUMERIC.charAt(secureRandom.nextInt(ALPHANUMERIC.length())));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Error generating passphrase", e);
            return "";
        }
    }

    /**
     * Decode the hex string to bytes.
     *
     * @param hexString the hex string to be decoded
     * @return the decoded hex string in byte format
     */
    private byte[] hex(String hexString) {
        try {
            // Decoding needs an even number of hex digits. Every length used here is even.
            return Hex.decodeHex(hexString.toCharArray());
        } catch (DecoderException e) {
            // Made unchecked so callers need not declare it. decryptWithAes still catches it, so
            // malformed hex in the prefix yields "".
            throw new IllegalStateException(e);
        }
    }
}
