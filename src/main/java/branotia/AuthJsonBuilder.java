/*
 * Each public method picks the fields for one kind of request and passes them to create as
 * name/value pairs. create writes txn_id, merchant_key and event, then the stored customer id when
 * prefs is given, then the pairs in order. It always ends with a session_params object, which is
 * empty when no params are passed. JSON errors surface as IllegalArgumentException.
 */
package branotia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON body that each request to the authentication server starts from. */
public final class AuthJsonBuilder {
    private AuthJsonBuilder() {
    }

    public static JSONObject createRegistrationJson(Context context, PaymentSession session, String transactionId,
                                                    String customerRef, String clientId, String event,
                                                    SessionParam[] sessionParams) {
        // prefs is null here, so registration bodies carry no customer_id; customer_phone is the
        // session's contact info.
        return create(null, session, transactionId, event, sessionParams, "customer_ref", customerRef,
                "client_id", clientId, "customer_phone", session.getContactInfo());
    }

    /** Carries the stored customer id and, as "customer_user_info", who the customer is. */
    public static JSONObject createRequestJson(Context context, PreferenceStore prefs, PaymentSession session,
                                               String transactionId, String customerRef, String clientId,
                                               String event, SessionParam[] sessionParams) {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("customer_ref", customerRef).put("customer_phone", session.getContactInfo());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return create(prefs, session, transactionId, event, sessionParams, "customer_ref", customerRef,
                "client_id", clientId, "customer_user_info", userInfo);
    }

    /** The form the payment screen uses: its session id and test mode instead of the customer's. */
    public static JSONObject build(Context context, PreferenceStore prefs, PaymentSession session,
                                   String transactionId, String sessionId, boolean isTestMode, String event,
                                   SessionParam[] keyInfo) {
        // Example: session id s1 with test mode on gives txn_id, merchant_key, event, customer_id,
        // session_id s1, test_mode true and session_params.
        return create(prefs, session, transactionId, event, keyInfo, "session_id", sessionId,
                "test_mode", isTestMode);
    }

    private static JSONObject create(PreferenceStore prefs, PaymentSession session, String transactionId,
                                     String event, SessionParam[] params, Object... fields) {
        JSONObject json = new JSONObject();
        try {
            json.put("txn_id", transactionId).put("merchant_key", session.getMerchantKey()).put("event", event);
            if (prefs != null) {
                // org.json drops a key whose value is null, so with no stored id the body has no
                // customer_id at all.
                json.put("customer_id", prefs.getString("branotia_customer_id", null));
            }
            // fields must alternate String names and values; an odd count throws
            // ArrayIndexOutOfBoundsException, and a pair naming a key already written replaces it.
            for (int i = 0; i < fields.length; i += 2) {
                json.put((String) fields[i], fields[i + 1]);
            }
            JSONObject sessionParams = new JSONObject();
            if (params != null) {
                for (SessionParam param : params) {
                    // A repeated parameter name keeps the last value.
                    sessionParams.put(param.getName(), param.getValue());
                }
            }
            json.put("session_params", sessionParams);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
