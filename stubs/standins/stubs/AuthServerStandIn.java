// Stand-in for the authentication server that branotia talks to (not the real server): a small
// HTTP server on 127.0.0.1 at a free port, answering the library's JSON requests. It registers
// customers (keeping their public key, the server half of their private key and the server half
// of their encryption key), sends OTPs that are random and read by the caller with otpFor, as a
// person reads an SMS, verifies OTPs and PINs, changes phones, keeps balances, resets PINs and
// completes payments whose signature it checks against the key it holds for the customer. What no
// request can cause (a PIN, a blocked customer, an expired OTP, the legacy key store, a refused
// payment) is set up by the caller.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthServerStandIn implements AutoCloseable {
    public static final int OTP_ATTEMPTS = 3;
    public static final int RESEND_LIMIT = 2;
    public static final BigDecimal OPENING_BALANCE = new BigDecimal("50000.00");

    /** One registered customer, as the server keeps it. */
    public static class Customer {
        public String ref, id, regToken, phone, otp, publicKey, serverFragment, encryptionKey, fingerprintKey;
        int otpAttemptsLeft, resends;
        boolean otpExpired;
        public BigDecimal balance = OPENING_BALANCE;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Customer> byId = new ConcurrentHashMap<>(), byRef = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet(), legacy = ConcurrentHashMap.newKeySet();
    private final ArrayDeque<Integer> paymentSubCodes = new ArrayDeque<>();
    /** Each completed payment's request, in order. */
    public final List<JSONObject> payments = new CopyOnWriteArrayList<>();
    public volatile String merchantName = "Demo Merchant";

    public AuthServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The merchant's back end opens a payment session for its customer. */
    public String openSession(String customerRef) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, customerRef);
        return sessionId;
    }

    public void setPin(String customerRef, String pin) {
        pins.put(customerRef, pin);
    }

    public void block(String customerRef) {
        blocked.add(customerRef);
    }

    public void expireOtp(String customerRef) {
        byRef.get(customerRef).otpExpired = true;
    }

    /** PIN verification answers the encryption key of the legacy store instead of the key fragment. */
    public void useLegacyKeyStore(String customerRef) {
        legacy.add(customerRef);
    }

    /** The next payment completion is refused with this sub-code. */
    public synchronized void refuseNextPayment(int subCode) {
        paymentSubCodes.add(subCode);
    }

    public Customer customer(String customerRef) {
        return byRef.get(customerRef);
    }

    public String otpFor(String customerRef) {
        Customer customer = byRef.get(customerRef);
        return customer == null ? null : customer.otp;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), request);
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException, GeneralSecurityException {
        if (path.equals("/customer/register")) {
            return register(request);
        }
        if (path.equals("/balance")) {
            Customer customer = byRef.get(request.optString("customer_ref"));
            return customer == null ? error(2501, 0) : ok().put("data", new JSONObject()
                    .put("balance", customer.balance.toPlainString()).put("currency", request.optString("currency")));
        }
        if (path.equals("/pin/forgot")) {
            String ref = sessions.get(request.optString("session_id"));
            return ref == null || pins.remove(ref) == null ? error(2501, 0) : ok();
        }
        Customer customer = byId.get(request.optString("customer_id"));
        if (customer == null) {
            return error(2501, 0);
        }
        switch (path) {
            case "/otp/send":
                if (blocked.contains(customer.ref)) {
                    return error(2524, 0);
                }
                if ("resend_otp".equals(request.optString("operation")) && customer.resends++ >= RESEND_LIMIT) {
                    return error(2516, 0);
                }
                sendOtp(customer);
                return ok();
            case "/otp/verify":
                return verifyOtp(customer, request.optString("customer_otp"));
            case "/customer/phone":
                customer.phone = request.getString("customer_phone");
                sendOtp(customer);
                return ok();
            case "/pin/verify":
                if (!request.optString("customer_pin").equals(pins.get(customer.ref))) {
                    return error(2512, 0);
                }
                return ok().put("data", legacy.contains(customer.ref)
                        ? new JSONObject().put("encryption_key", customer.encryptionKey)
                        : new JSONObject().put("private_key_server_fragment", customer.serverFragment)
                        .put("pin_uid", "PIN-" + customer.id));
            case "/payment/complete":
                return completePayment(customer, request);
            default:
                return null;
        }
    }

    private JSONObject register(JSONObject request) throws JSONException {
        String ref = request.getString("customer_ref");
        if (blocked.contains(ref)) {
            return error(2524, 0);
        }
        Customer customer = new Customer();
        customer.ref = ref;
        customer.id = "C" + UUID.randomUUID();
        customer.regToken = UUID.randomUUID().toString();
        customer.phone = request.optString("customer_phone");
        customer.publicKey = request.getString("customer_public_key");
        customer.serverFragment = request.getString("private_key_server_fragment");
        customer.encryptionKey = request.getString("customer_encryption_key");
        byId.put(customer.id, customer);
        byRef.put(ref, customer);
        sendOtp(customer);
        return ok().put("data", new JSONObject().put("customer_id", customer.id).put("merchant_name", merchantName)
                .put("mk_access_token_reg", customer.regToken).put("global_customer_id", "G" + customer.id));
    }

    private void sendOtp(Customer customer) {
        customer.otp = String.format("%06d", random.nextInt(1_000_000));
        customer.otpAttemptsLeft = OTP_ATTEMPTS;
        customer.otpExpired = false;
    }

    private JSONObject verifyOtp(Customer customer, String otp) throws JSONException {
        if (blocked.contains(customer.ref)) {
            return error(2524, 0);
        }
        if (customer.otpExpired) {
            return error(2515, 0);
        }
        if (customer.otpAttemptsLeft <= 0 || !otp.equals(customer.otp)) {
            return error(--customer.otpAttemptsLeft > 0 ? 2513 : 2506, 0);
        }
        customer.otp = null;
        boolean pinSetUp = pins.containsKey(customer.ref);
        JSONObject data = new JSONObject().put("is_pin_setup", pinSetUp);
        if (pinSetUp) {
            data.put("pin_uid", "PIN-" + customer.id).put("private_key_server_fragment", customer.serverFragment);
        }
        return ok().put("data", data);
    }

    private JSONObject completePayment(Customer customer, JSONObject request) throws JSONException, GeneralSecurityException {
        synchronized (this) {
            if (!paymentSubCodes.isEmpty()) {
                return error(2521, paymentSubCodes.poll());
            }
        }
        String fingerprintKey = request.optString("fingerprint_public_key", null);
        if (fingerprintKey != null) {
            if (!verify(customer.publicKey, fingerprintKey, request.getString("fingerprint_key_signature"))) {
                return error(2519, 0);
            }
            customer.fingerprintKey = fingerprintKey;
        }
        String key = "fingerprint_key".equals(request.optString("signed_with")) ? customer.fingerprintKey : customer.publicKey;
        if (key == null || !verify(key, request.getString("payment_data"), request.getString("payment_signature"))) {
            return error(2519, 0);
        }
        customer.balance = customer.balance.subtract(new BigDecimal(request.getString("amount")));
        payments.add(request);
        return ok().put("data", new JSONObject().put("payment_id", "P" + payments.size())
                .put("status", "SUCCESS").put("balance", customer.balance.toPlainString()));
    }

    private static boolean verify(String publicKey, String data, String signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 0);
    }

    private static JSONObject error(int code, int subCode) throws JSONException {
        return new JSONObject().put("status", 1).put("error", new JSONObject().put("code", code)
                .put("sub_code", subCode).put("message", "error " + code));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
