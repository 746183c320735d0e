/*
 * Static helpers that the screens share, in three areas. The first is stored state in
 * PreferenceStore: which flags and keys a PIN reset, a full reset or the RBI migration removes.
 * The second is key material: XOR-combined fragments, the legacy AES/GCM preference, and signing
 * for the merchant. The third is ending a payment: sendFailure builds a default error, and
 * sendCancelled sets its code, logs, tells the merchant and finishes the activity. A few view
 * helpers handle visibility and the soft keyboard.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.minkasu.android.twofa.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import branotia.core.data.DataException;

/** What the screens share: stored-state rules, the payment's end, key fragments and view chores. */
public final class PaymentUtils {
    private PaymentUtils() {
    }

    public static void logException(String tag, Exception e) {
        // An exception with no message is logged with the text "null".
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static String optString(JSONObject json, String key, String fallback) {
        // An explicit JSON null gives the fallback; optString alone would return the text "null".
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    /** Only the last four digits stay readable: "9876543210" gives "******3210". */
    public static String formatPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        char[] masked = phone.toCharArray();
        // Strings of four characters or fewer stay unmasked, so "3210" remains "3210".
        for (int i = 0; i < masked.length - 4; i++) {
            masked[i] = '*';
        }
        return new String(masked);
    }

    public static String formatCardInfo(String cardNumber) {
        // For example, "1234567890123456" gives "XXXX 3456"; fewer than four characters give just
        // "XXXX".
        return cardNumber == null || cardNumber.length() < 4 ? "XXXX" : "XXXX " + cardNumber.substring(cardNumber.length() - 4);
    }

    public static int countDigits(char[] chars) {
        int digits = 0;
        for (char c : chars) {
            // Character.isDigit also accepts non-ASCII digits.
            if (Character.isDigit(c)) {
                digits++;
            }
        }
        return digits;
    }

    public static boolean isPinComplete(char[] pin) {
        // True only when every character is a digit; an empty array counts as complete, since 0
        // equals 0.
        return countDigits(pin) == pin.length;
    }

    public static boolean isFingerprintSupported() {
        // API 23 is where FingerprintManager and the key store settings used here first appear.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            // Null views are skipped, so callers can pass views that may be absent.
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity != null && view != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        // Needs a focused view; without one, nothing happens.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Drops the screens stacked on the first one, before another is put in its place. */
    public static void removeFragments(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop runs asynchronously.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Forgets the registration: customer id, tokens, key fragments and every flag. */
    public static void clearPrefs(PreferenceStore prefs) {
        // Clears the whole store, not only the keys the comment names.
        prefs.clear();
    }

    /** Forgets the PIN and fingerprint state, so that the customer verifies an OTP again. */
    public static void clearPinData(PreferenceStore prefs) {
        // Unlike clearPrefs, this leaves the customer id, tokens and migration flags in place.
        for (String key : new String[]{"branotia_is_pin_setup", "branotia_isVerified", "branotia_private_key",
                "branotia_fingerprint_json", "branotia_use_fingerprint"}) {
            prefs.remove(key);
        }
    }

    public static boolean isMigratedForRbi(Context context) {
        return new PreferenceStore(context).getBoolean("branotia_migration_for_rbi", false);
    }

    /** The PIN is migrated too: the legacy encrypted private key is no longer accepted or kept. */
    public static void updateMigration(PaymentSession session, PreferenceStore prefs) {
        // Sets only the PIN flag; storeFingerprintKey sets the fingerprint migration flag.
        prefs.putBoolean("branotia_migration_for_rbi_pin", true);
        prefs.remove("branotia_private_key");
    }

    /** The private key from its server and local halves (each the XOR complement of the other). */
    public static String combineKeyFragments(String serverFragment, String localFragment) {
        // Both halves must decode to the same length, or xor throws; 32 and 31 bytes, for example,
        // fail.
        return Base64Utils.encode(xor(Base64Utils.decode(serverFragment), Base64Utils.decode(localFragment)));
    }

    private static byte[] xor(byte[] a, byte[] b) {
        if (a.length != b.length) {
            // Unequal lengths are rejected rather than truncated.
            throw new IllegalArgumentException("fragments differ in length");
        }
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * The legacy store: the preference holds a 12-byte IV and the AES/GCM ciphertext under CK, the
     * XOR of the local half (branotia_base64StrLocal) and the server's encryptionKey. null when the
     * preference is empty.
     */
    public static String decryptPref(PreferenceStore prefs, String key, String encryptionKey) throws DataException {
        String stored = prefs.getString(key, "");
        if (isEmpty(stored)) {
            return null;
        }
        try {
            // CK has the length of both halves, and AES accepts only 16, 24 or 32 bytes, so init
            // throws for any other length.
            byte[] ck = xor(Base64Utils.decode(prefs.getString("branotia_base64StrLocal", "")),
                    Base64Utils.decode(encryptionKey));
            byte[] data = Base64Utils.decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ck, "AES"), new GCMParameterSpec(128, data, 0, 12));
            // For example, 60 stored bytes give an IV from bytes 0 to 11, then 48 bytes of
            // ciphertext with its 16-byte tag; the plaintext is read as UTF-8.
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new DataException("stored key unreadable", e);
        }
    }

    /** When the merchant asks for it, signs the payment data with the key for the result. */
    public static void savePrivateKey(PreferenceStore prefs, String privateKey, PaymentSession session) {
        // Nothing happens without a key, or when the merchant did not ask for a signature.
        if (isEmpty(privateKey) || !session.isSignatureRequired()) {
            return;
        }
        try {
            session.setPaymentSignature(CryptoUtils.sign(session.getPaymentData(),
                    CryptoUtils.toPrivateKey(Base64Utils.decode(privateKey))));
        } catch (DataException e) {
            logException("PaymentUtils", e);
        }
    }

    /**
     * Fingerprint now pays through the mk_biometric_key signature (the RBI scheme), so the legacy
     * fingerprint store is dropped and the next payment takes the signature path.
     */
    public static void storeFingerprintKey(PreferenceStore prefs, String privateKey, PaymentSession session) {
        // Sets the flags first, then removes the legacy entries, then signs for the merchant if
        // asked.
        prefs.putBoolean("branotia_use_fingerprint", true);
        prefs.putBoolean("branotia_migration_for_rbi", true);
        for (String key : new String[]{"branotia_fingerprint_json", "branotia_iv", "branotia_bm_iv",
                "branotia_AES_GCM_cipher_bm_update"}) {
            prefs.remove(key);
        }
        savePrivateKey(prefs, privateKey, session);
    }

    /** "REPEAT_AUTH", "CHANGE_ACCOUNT" (repeat auth that may change account) or "CARD". */
    public static PaymentError createError(boolean isRepeatAuth, boolean canChangeAccount, ErrorType type, String message) {
        // For example, repeat auth with change allowed gives "CHANGE_ACCOUNT"; with repeatAuth
        // false the result is "CARD" whatever canChangeAccount is.
        return new PaymentError(type, message, isRepeatAuth ? (canChangeAccount ? "CHANGE_ACCOUNT" : "REPEAT_AUTH") : "CARD");
    }

    public static void reportError(PaymentResultListener listener, PaymentError error, String paymentId,
                                   Map<String, String> extras) {
        // With no listener the failure is dropped without a report.
        if (listener != null) {
            listener.onPaymentFailure(error, paymentId, extras);
        }
    }

    /** Ends the payment as failed: logged, told to the merchant, and the screen closes. */
    public static void sendFailure(Activity activity, PreferenceStore prefs, String transactionId, PaymentSession session,
                                   PaymentError error, boolean isRepeatAuth, boolean canChangeAccount,
                                   boolean clearPinData, String status, String source, int code, String message) {
        if (error == null) {
            // An error the caller supplies is kept as it is; only its code is overwritten later.
            error = createError(isRepeatAuth, canChangeAccount, ErrorType.UNKNOWN_ERROR, message);
        }
        // requestId is null here, so the plain message is logged.
        sendCancelled(activity, prefs, transactionId, session, error, clearPinData, null, status, source, code, message);
    }

    /** Ends the payment with the given status; the request id, when there is one, goes to the log. */
    public static void sendCancelled(Activity activity, PreferenceStore prefs, String transactionId, PaymentSession session,
                                     PaymentError error, boolean clearPinData, String requestId, String status,
                                     String source, int code, String message) {
        // error must be non-null here; sendFailure makes sure of that before calling.
        error.setCode(code);
        if (clearPinData) {
            clearPinData(prefs);
        }
        Analytics.getInstance().logPaymentStatus(activity, transactionId, status, source, code,
                requestId == null ? message : message + " (request " + requestId + ")");
        reportError(session.getResultListener(), error, session.getPaymentId(), session.getExtras());
        // With a null activity the failure is still reported; only the finish is skipped.
        if (activity != null) {
            activity.finish();
        }
    }

    /** Forgets the registration and starts it over on the OTP screen. */
    public static void changeAccount(FragmentActivity activity, PreferenceStore prefs, PaymentSession session,
                                     String sessionId) {
        // The full clear also removes the PIN flag, so a later start of PaymentAuthActivity also
        // goes to the OTP screen.
        clearPrefs(prefs);
        // replace rather than add, so the old screen is removed from the placeholder.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, VerifyOtpFragment.newInstance(session, sessionId))
                .commit();
    }
}
