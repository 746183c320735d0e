/*
 * Builds and sends the COMPLETE_PAY request. The JSON starts from AuthJsonBuilder with the session
 * and key info. It then gets the payment fields and a signature over the payment data, and
 * ApiClient posts it.
 */
package branotia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;

import branotia.core.data.DataException;

/** Completes a payment on the authentication server; one at a time. */
public final class PaymentRequests {
    /** Set while a completion is on its way; the screen clears it when the answer is in. */
    public static volatile boolean inProgress = false;

    private PaymentRequests() {
    }

    /**
     * Signs the payment data with the fingerprint-unlocked Signature when there is one, else with
     * the customer's private key, and posts it. A private key also vouches for the fingerprint key,
     * when fingerprint is on, so that the server can check later fingerprint payments. null when
     * the request can't be made.
     */
    public static ApiResponse completePayment(Context context, PreferenceStore prefs, String accessToken,
                                              String transactionId, String merchantKey, String sessionId,
                                              String merchantName, PaymentSession session, String privateKey,
                                              Signature signature, String regToken, String fingerprintStatus,
                                              boolean isTestMode, String pinUid) {
        // Raised before any work and never lowered here, even when null is returned.
        inProgress = true;
        try {
            JSONObject json = AuthJsonBuilder.build(context, prefs, session, transactionId, sessionId, isTestMode,
                    "COMPLETE_PAY", KeyStoreHelper.getKeyInfo(context, prefs));
            String data = session.getPaymentData();
            json.put("merchant_name", merchantName).put("fingerprint_status", fingerprintStatus).put("pin_uid", pinUid)
                    .put("amount", String.valueOf(session.getPaymentDetails().getAmount())).put("payment_data", data);
            // An empty or null privateKey gives a null key; the key is decoded here even on the
            // fingerprint path.
            PrivateKey key = PaymentUtils.isEmpty(privateKey) ? null : CryptoUtils.toPrivateKey(Base64Utils.decode(privateKey));
            if (signature != null) {
                // The signed_with tag tells the server which key to verify with.
                json.put("payment_signature", CryptoUtils.sign(data, signature)).put("signed_with", "fingerprint_key");
            } else {
                json.put("payment_signature", CryptoUtils.sign(data, key)).put("signed_with", "customer_key");
            }
            String fingerprintKey = prefs.getString("branotia_biometric_public_key", null);
            // All three are needed: the customer key to sign with, a stored fingerprint public
            // key, and fingerprint turned on. For example, a fingerprint-signed payment with no
            // privateKey adds nothing.
            if (key != null && fingerprintKey != null && prefs.getBoolean("branotia_use_fingerprint", false)) {
                json.put("fingerprint_public_key", fingerprintKey)
                        .put("fingerprint_key_signature", CryptoUtils.sign(fingerprintKey, key));
            }
            return new ApiClient(session.getServerUrl()).completePayment(accessToken, json, regToken);
        } catch (JSONException | DataException | RuntimeException e) {
            PaymentUtils.logException("PaymentRequests", e);
            return null;
        }
    }
}
