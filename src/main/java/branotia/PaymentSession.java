/*
 * A serializable holder of everything one payment needs. The merchant fills it with chained
 * setters, and it reaches the screens in the intent. The bank info, amount and extras travel with
 * it. The result listener is a static field shared by every instance, so setting it on one session
 * replaces it for all. Failure handling reads paymentId, extras and the listener from it, and a
 * signature may be written back into paymentSignature.
 */
package branotia;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The merchant's input for one payment, handed to the screens as the "CONFIG" argument. The
 * authentication server is reached at serverUrl. The result listener is not serialized: it is
 * kept for the one payment screen that runs at a time.
 */
public class PaymentSession implements Serializable {

    /** The customer's bank: its name is shown, and version 3 and up takes the RBI migration. */
    public static class BankInfo implements Serializable {
        private final String bankName;
        private final int version;

        public BankInfo(String bankName, int version) {
            this.bankName = bankName;
            this.version = version;
        }

        public String getBankName() {
            return bankName;
        }

        public int getVersion() {
            return version;
        }
    }

    public static class PaymentDetails implements Serializable {
        /**
         * Stored as a double; PaymentRequests sends String.valueOf of it, so 150 goes as "150.0".
         */
        private final double amount;

        public PaymentDetails(double amount) {
            this.amount = amount;
        }

        public double getAmount() {
            return amount;
        }
    }

    /**
     * All of these are null until set; nothing here checks them.
     */
    private String serverUrl, transactionId, merchantKey, merchantName, accessToken, clientId, customerId;
    private String contactInfo, currency, accountInfo, cardInfo, paymentData, paymentSignature, paymentId;
    private BankInfo bankInfo;
    private PaymentDetails paymentDetails;
    private boolean repeatAuth, changeAccountAllowed, testMode, signatureRequired;
    /**
     * Starts as an empty map; setExtras replaces the map itself rather than its content.
     */
    private HashMap<String, String> extras = new HashMap<>();
    /**
     * Static, so it is outside serialization and lives only in this process; the last
     * setResultListener call wins for every session.
     */
    private static PaymentResultListener resultListener;

    public String getServerUrl() { return serverUrl; }
    public PaymentSession setServerUrl(String serverUrl) { this.serverUrl = serverUrl; return this; }
    public String getTransactionId() { return transactionId; }
    public PaymentSession setTransactionId(String transactionId) { this.transactionId = transactionId; return this; }
    public String getMerchantKey() { return merchantKey; }
    public PaymentSession setMerchantKey(String merchantKey) { this.merchantKey = merchantKey; return this; }
    public String getMerchantName() { return merchantName; }
    /**
     * Unlike most setters, this one returns nothing, so it cannot be chained.
     */
    public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
    public String getAccessToken() { return accessToken; }
    public PaymentSession setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
    public String getClientId() { return clientId; }
    public PaymentSession setClientId(String clientId) { this.clientId = clientId; return this; }
    /** The merchant's own id for its customer. */
    public String getCustomerId() { return customerId; }
    public PaymentSession setCustomerId(String customerId) { this.customerId = customerId; return this; }
    /** The customer's phone number, where the OTP goes. */
    public String getContactInfo() { return contactInfo; }
    public PaymentSession setContactInfo(String contactInfo) { this.contactInfo = contactInfo; return this; }
    public String getCurrency() { return currency; }
    public PaymentSession setCurrency(String currency) { this.currency = currency; return this; }
    public String getAccountInfo() { return accountInfo; }
    public PaymentSession setAccountInfo(String accountInfo) { this.accountInfo = accountInfo; return this; }
    /** The card number, for a card payment. */
    public String getCardInfo() { return cardInfo; }
    public PaymentSession setCardInfo(String cardInfo) { this.cardInfo = cardInfo; return this; }
    /** What the customer's key signs to complete the payment. */
    public String getPaymentData() { return paymentData; }
    public PaymentSession setPaymentData(String paymentData) { this.paymentData = paymentData; return this; }
    public String getPaymentSignature() { return paymentSignature; }
    /**
     * Also not chainable; PaymentUtils.savePrivateKey fills it when the merchant asked for a
     * signature.
     */
    public void setPaymentSignature(String paymentSignature) { this.paymentSignature = paymentSignature; }
    public String getPaymentId() { return paymentId; }
    public PaymentSession setPaymentId(String paymentId) { this.paymentId = paymentId; return this; }
    public BankInfo getBankInfo() { return bankInfo; }
    public PaymentSession setBankInfo(BankInfo bankInfo) { this.bankInfo = bankInfo; return this; }
    public PaymentDetails getPaymentDetails() { return paymentDetails; }
    public PaymentSession setPaymentDetails(PaymentDetails paymentDetails) { this.paymentDetails = paymentDetails; return this; }
    /** A returning customer paying again (net banking), as against a card payment. */
    public boolean isRepeatAuth() { return repeatAuth; }
    public PaymentSession setRepeatAuth(boolean repeatAuth) { this.repeatAuth = repeatAuth; return this; }
    /**
     * Read together with repeatAuth to pick the error flow: repeat auth plus this gives
     * "CHANGE_ACCOUNT".
     */
    public boolean isChangeAccountAllowed() { return changeAccountAllowed; }
    public PaymentSession setChangeAccountAllowed(boolean allowed) { this.changeAccountAllowed = allowed; return this; }
    public boolean isTestMode() { return testMode; }
    /**
     * Passed on to the COMPLETE_PAY request builder.
     */
    public PaymentSession setTestMode(boolean testMode) { this.testMode = testMode; return this; }
    /** The merchant wants the payment data signed with the customer's key handed back. */
    public boolean isSignatureRequired() { return signatureRequired; }
    public PaymentSession setSignatureRequired(boolean required) { this.signatureRequired = required; return this; }
    public HashMap<String, String> getExtras() { return extras; }
    /**
     * The field is a HashMap, which is Serializable, so the extras travel with the session.
     */
    public PaymentSession setExtras(HashMap<String, String> extras) { this.extras = extras; return this; }
    /**
     * Returns the shared static listener, whichever session set it.
     */
    public PaymentResultListener getResultListener() { return resultListener; }
    /**
     * Writes the static field, even though it is called on an instance.
     */
    public PaymentSession setResultListener(PaymentResultListener listener) { resultListener = listener; return this; }
}
