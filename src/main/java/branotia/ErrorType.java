/*
 * The kinds of payment error the merchant receives inside PaymentError.
 */
package branotia;

public enum ErrorType {
    UNKNOWN_ERROR,
    CUSTOMER_DEACTIVATED,
    FORGOT_PIN
}
