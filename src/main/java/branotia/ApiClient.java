/*
 * HTTP client for the authentication server, built by each screen from the session's server URL.
 * Each public method names an endpoint path and hands a JSON body to post. post adds the customer
 * id and registration token when given, sends the body, and folds every result into an
 * ApiResponse: the parsed status with data and error, or a status of its own for bodies that can't
 * be built, no connection, timeouts, 5xx answers and unreadable bodies. Nothing is thrown to
 * callers.
 */
package branotia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Talks to the authentication server: each request is a JSON POST to the session's server URL,
 * answered by {"status": 0, "data": {...}} or {"status": 1, "error": {"code", "sub_code",
 * "message"}}. Runs on the loader's background thread.
 */
public class ApiClient {
    private final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ApiResponse getCustomerId(String accessToken, JSONObject json, String customerId) {
        return post("customer/register", accessToken, json, customerId, null);
    }

    public ApiResponse changePrimaryPhone(String accessToken, JSONObject json, String customerId, String regToken) {
        return post("customer/phone", accessToken, json, customerId, regToken);
    }

    public ApiResponse resendOtp(String accessToken, JSONObject json, String customerId, String regToken) {
        return post("otp/send", accessToken, json, customerId, regToken);
    }

    public ApiResponse verifyOtp(String accessToken, JSONObject json, String customerId, String regToken) {
        return post("otp/verify", accessToken, json, customerId, regToken);
    }

    public ApiResponse getBalance(String accessToken, String merchantKey, String clientId, String customerRef,
                                  String amount, String currency, boolean canChangeAccount, boolean isTestMode,
                                  String accountInfo, String paymentData) {
        JSONObject json = new JSONObject();
        try {
            json.put("merchant_key", merchantKey).put("client_id", clientId).put("customer_ref", customerRef)
                    .put("amount", amount).put("currency", currency).put("change_account", canChangeAccount)
                    .put("test_mode", isTestMode).put("account_info", accountInfo).put("payment_data", paymentData);
        } catch (JSONException e) {
            // A body that can't be built is reported as status 1 with code 100 and no ApiError,
            // without contacting the server.
            return new ApiResponse(1, 100);
        }
        return post("balance", accessToken, json, null, null);
    }

    public ApiResponse verifyPin(String accessToken, JSONObject json, char[] pin, String pinUid, String merchantKey,
                                 String clientId) {
        try {
            // Adds to the caller's JSON object in place, so the object passed in carries these
            // fields after the call.
            json.put("customer_pin", new String(pin)).put("pin_uid", pinUid).put("merchant_key", merchantKey)
                    .put("client_id", clientId);
        } catch (JSONException e) {
            return new ApiResponse(1, 100);
        }
        return post("pin/verify", accessToken, json, null, null);
    }

    public ApiResponse forgotPin(String accessToken, String transactionId, String merchantKey, String sessionId,
                                 String clientId) {
        JSONObject json = new JSONObject();
        try {
            json.put("txn_id", transactionId).put("merchant_key", merchantKey).put("session_id", sessionId)
                    .put("client_id", clientId);
        } catch (JSONException e) {
            return new ApiResponse(1, 100);
        }
        return post("pin/forgot", accessToken, json, null, null);
    }

    public ApiResponse completePayment(String accessToken, JSONObject json, String regToken) {
        return post("payment/complete", accessToken, json, null, regToken);
    }

    /**
     * Mutates json: customer_id and mk_access_token_reg are added only when the matching argument
     * is non-null, and a non-null value replaces one already in the body.
     */
    private ApiResponse post(String path, String accessToken, JSONObject json, String customerId, String regToken) {
        HttpURLConnection connection = null;
        try {
            if (customerId != null) {
                json.put("customer_id", customerId);
            }
            if (regToken != null) {
                json.put("mk_access_token_reg", regToken);
            }
            connection = (HttpURLConnection) new URL(baseUrl + "/" + path).openConnection();
            // Connecting may take up to 10 s and each read up to 20 s; running out of either ends
            // as status 3.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int httpCode = connection.getResponseCode();
            // Any 5xx answer is reported as status 4 with the HTTP code, without reading the body.
            if (httpCode >= 500) {
                return new ApiResponse(4, httpCode);
            }
            // 4xx bodies come from the error stream so the server's status and error still reach
            // the caller; a null stream reads as an empty string, which fails to parse and gives
            // status 5.
            InputStream in = httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(read(in));
            JSONObject error = answer.optJSONObject("error");
            // A missing status field also throws and gives status 5. Example: HTTP 200 with status
            // 1 and error code 2506 becomes status 1, code 200, data null, error code 2506, sub
            // code 0.
            return new ApiResponse(answer.getInt("status"), httpCode, toMap(answer.optJSONObject("data")),
                    error == null ? null : new ApiError(error.optInt("code", -1)),
                    error == null ? 0 : error.optInt("sub_code"));
        } catch (SocketTimeoutException e) {
            return new ApiResponse(3, 0);
        } catch (IOException e) {
            return new ApiResponse(2, 0);
        } catch (JSONException e) {
            return new ApiResponse(5, 0);
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // 5xx return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream; try-with-resources closes it afterwards.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static Map<String, String> toMap(JSONObject data) {
        if (data == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null becomes Java null; every other value becomes its string form, so 3 becomes
            // "3" and a nested object its JSON text.
            map.put(key, data.isNull(key) ? null : data.optString(key));
        }
        return map;
    }
}
