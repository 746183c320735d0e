/*
 * Static helpers over the standard Java security classes. One shared SecureRandom seeds AES-256
 * keys, random ints and EC key pairs on the secp256r1 curve. Encoded private keys are read back
 * from PKCS#8, signing returns Base64 text, and security failures surface as DataException.
 */
package branotia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import branotia.core.data.DataException;

/**
 * The customer's software keys: an EC P-256 key pair whose private half is split between device
 * and server, payment signatures (SHA256withECDSA), and the AES key that protects stored secrets.
 */
public final class CryptoUtils {
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final SecureRandom random = new SecureRandom();

    private CryptoUtils() {
    }

    public static SecretKey generateSecretKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        return generator.generateKey();
    }

    public static int randomInt(int bound) {
        // bound must be positive; the result lies from 0 to bound-1, so randomInt(10) gives 0 to
        // 9.
        return random.nextInt(bound);
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        return generator.generateKeyPair();
    }

    public static PrivateKey toPrivateKey(byte[] encoded) throws DataException {
        try {
            // Expects PKCS#8 bytes, the form PrivateKey.getEncoded() gives for EC keys; other
            // bytes raise DataException.
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new DataException("not a private key", e);
        }
    }

    /** The Base64 signature of the data's UTF-8 bytes. */
    public static String sign(String data, PrivateKey key) throws DataException {
        try {
            // A new Signature for each call, since a Signature object holds state between update
            // and sign.
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            return sign(data, signature);
        } catch (GeneralSecurityException e) {
            throw new DataException("signing failed", e);
        }
    }

    /** Signs with a Signature already initialised for signing, such as a fingerprint-unlocked one. */
    public static String sign(String data, Signature signature) throws DataException {
        try {
            // By the Signature contract, sign() returns the object to the state initSign left, so
            // the same object can sign again.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // The DER-encoded ECDSA value becomes Base64 without line breaks, so it fits in a
            // single JSON string.
            return Base64Utils.encode(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new DataException("signing failed", e);
        }
    }
}
