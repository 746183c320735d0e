/*
 * Wraps the AndroidKeyStore for the fingerprint feature. It reports device and key state as
 * session params and builds decrypt ciphers from the AES keys and their stored Base64 IVs. It also
 * creates and opens the EC signing key and counts failed scans in preferences. Every call loads
 * the key store afresh through keyStore() and reads keys through getKey(), turning checked
 * security errors into DataException. A key made unusable by a new enrollment is not an error: the
 * cipher and signature getters return null, and the invalidation checks turn that null into true.
 */
package branotia;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import branotia.core.data.DataException;

/**
 * The fingerprint keys in the AndroidKeyStore. Before the RBI migration the fingerprint unlocks a
 * cipher that decrypts the stored "branotia_fingerprint_json": the legacy AES/CBC key
 * mk_fingerPrint_key (IV in branotia_iv) or the AES/GCM key mk_biometric_key (IV in
 * branotia_bm_iv). After it, mk_biometric_key is an EC key pair whose fingerprint-unlocked
 * Signature signs the payment; its public key is kept in branotia_biometric_public_key.
 */
public final class KeyStoreHelper {
    /**
     * Both the provider name and the key store type of the platform key store.
     */
    private static final String KEYSTORE = "AndroidKeyStore";

    private KeyStoreHelper() {
    }

    /**
     * Three params: the device model, the SDK level as a numeric string, and whether fingerprint
     * is supported with a finger enrolled.
     */
    public static SessionParam[] loadSessionParams(Context context, PreferenceStore prefs) {
        return new SessionParam[]{
                new SessionParam("device_model", Build.MODEL),
                new SessionParam("os_version", String.valueOf(Build.VERSION.SDK_INT)),
                new SessionParam("fingerprint_available", String.valueOf(isFingerprintAvailable(context, true))),
        };
    }

    /** The session params with the state of the fingerprint key. */
    public static SessionParam[] getKeyInfo(Context context, PreferenceStore prefs) {
        SessionParam[] params = loadSessionParams(context, prefs);
        // Copied into an array one longer, so the key state is added after the device params.
        SessionParam[] keyInfo = Arrays.copyOf(params, params.length + 1);
        // containsKey only checks the alias, so a key that is present but invalidated still
        // reports "true".
        keyInfo[params.length] = new SessionParam("biometric_key", String.valueOf(containsKey("mk_biometric_key")));
        return keyInfo;
    }

    /** Whether the device has a fingerprint sensor and, when asked, an enrolled finger. */
    public static boolean isFingerprintAvailable(Context context, boolean enrolled) {
        // Checked before getSystemService, because FingerprintManager exists only from API 23.
        if (context == null || !PaymentUtils.isFingerprintSupported()) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        // With enrolled false only the hardware counts; true also needs at least one enrolled
        // finger.
        return manager != null && manager.isHardwareDetected() && (!enrolled || manager.hasEnrolledFingerprints());
    }

    public static Cipher getGcmCipher(String alias, String iv) throws DataException {
        // The tag length is 128 bits; an empty iv gives a null spec, and getCipher then returns
        // null as if the key were invalidated.
        return getCipher(alias, "AES/GCM/NoPadding", iv.isEmpty() ? null : new GCMParameterSpec(128, Base64Utils.decode(iv)));
    }

    public static Cipher getCipher(String alias, String iv) throws DataException {
        // The CBC variant used for the legacy key; the same empty-IV rule applies.
        return getCipher(alias, "AES/CBC/PKCS7Padding", iv.isEmpty() ? null : new IvParameterSpec(Base64Utils.decode(iv)));
    }

    /** A cipher ready to decrypt, or null when its key is gone or can no longer be used. */
    private static Cipher getCipher(String alias, String transformation, AlgorithmParameterSpec iv) throws DataException {
        Key key = getKey(alias);
        // A missing alias, a key of another kind or a missing IV all give null rather than an
        // exception.
        if (!(key instanceof SecretKey) || iv == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (GeneralSecurityException e) {
            // Any other failure, such as an unknown transformation or a wrong IV length, ends as
            // DataException.
            throw new DataException("cipher unavailable", e);
        }
    }

    public static boolean isGcmKeyInvalidated(String alias, String iv) throws DataException {
        return getGcmCipher(alias, iv) == null;
    }

    public static boolean isCipherKeyInvalidated(String alias, String iv) throws DataException {
        return getCipher(alias, iv) == null;
    }

    /** true when the signature key is gone or can no longer be used (a new finger was enrolled). */
    public static boolean isKeyInvalidated(String alias) throws DataException {
        return getSignatureOrNull(alias) == null;
    }

    public static boolean containsKey(String alias) {
        try {
            // Any error while loading the store counts as no key.
            return keyStore().containsAlias(alias);
        } catch (GeneralSecurityException | DataException e) {
            return false;
        }
    }

    /** A new EC key pair under the alias, unlocked by a fingerprint; returns its Signature. */
    public static Signature createSignature(String alias, PreferenceStore prefs) throws DataException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
            // The key signs only, uses a SHA-256 digest and needs a fingerprint for each use;
            // enrolling a new finger makes it permanently invalid.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            KeyPair pair = generator.generateKeyPair();
            // Only the public half leaves the store, Base64-encoded, so a later payment can send
            // it for the server to check fingerprint signatures.
            prefs.putString("branotia_biometric_public_key", Base64Utils.encode(pair.getPublic().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new DataException("fingerprint key not created", e);
        }
        // The returned Signature is initialised but still locked; a fingerprint authentication
        // must unlock it before it can sign.
        return getSignature(alias, prefs);
    }

    public static Signature getSignature(String alias, PreferenceStore prefs) throws DataException {
        Signature signature = getSignatureOrNull(alias);
        if (signature == null) {
            // Unlike isKeyInvalidated, callers of this method need a usable key, so null becomes
            // an error.
            throw new DataException("fingerprint key unusable", null);
        }
        return signature;
    }

    private static Signature getSignatureOrNull(String alias) throws DataException {
        Key key = getKey(alias);
        if (!(key instanceof PrivateKey)) {
            return null;
        }
        try {
            // If the enrollment changed, initSign throws KeyPermanentlyInvalidatedException, which
            // is caught below and turned into null.
            Signature signature = Signature.getInstance(CryptoUtils.SIGNATURE_ALGORITHM);
            signature.initSign((PrivateKey) key);
            return signature;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new DataException("signature unavailable", e);
        }
    }

    /**
     * Counts failed fingerprint scans; at maxFailures the count starts over and, when asked,
     * fingerprint is turned off so that the next payment asks for the PIN.
     */
    public static void handleAuthFailure(PreferenceStore prefs, int maxFailures, boolean disableFingerprint) {
        // A missing count reads as 0. For example, with maxFailures 3 the first two failures store
        // 1 and 2, and the third reaches 3 and clears the count.
        int failures = prefs.getInt("branotia_fp_failures", 0) + 1;
        if (failures < maxFailures) {
            prefs.putInt("branotia_fp_failures", failures);
            return;
        }
        prefs.remove("branotia_fp_failures");
        if (disableFingerprint) {
            // The flag is removed rather than set to false, so later reads fall back to their
            // default.
            prefs.remove("branotia_use_fingerprint");
        }
    }

    private static Key getKey(String alias) throws DataException {
        try {
            // Entries in this store have no password, so null is passed.
            return keyStore().getKey(alias, null);
        } catch (GeneralSecurityException e) {
            throw new DataException("key unreadable", e);
        }
    }

    private static KeyStore keyStore() throws DataException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            // The AndroidKeyStore must be loaded, here with null parameters, before any entry can
            // be read.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new DataException("keystore unavailable", e);
        }
    }
}
