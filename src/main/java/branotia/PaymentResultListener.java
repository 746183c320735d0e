/*
 * The merchant sets this on PaymentSession; failures reach it through PaymentUtils.reportError
 * with the session's payment id and extras.
 */
package branotia;

import java.util.Map;

/** The merchant's app learns each payment's outcome through this. */
public interface PaymentResultListener {
    void onPaymentSuccess(Map<String, String> result, String paymentId, Map<String, String> extras);

    void onPaymentFailure(PaymentError error, String paymentId, Map<String, String> extras);
}
