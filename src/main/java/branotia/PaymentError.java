/*
 * An immutable description of a failed payment, apart from its code, which sendCancelled fills in
 * just before reporting.
 */
package branotia;

/** Why a payment failed or was cancelled, as the merchant is told. */
public class PaymentError {
    private final ErrorType type;
    private final String message;
    private final String flow;
    /**
     * Not final, because it is set later through the package-private setCode; it is 0 until then.
     */
    private int code;

    public PaymentError(ErrorType type, String message, String flow) {
        this.type = type;
        this.message = message;
        this.flow = flow;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /** "REPEAT_AUTH", "CHANGE_ACCOUNT" or "CARD". */
    public String getFlow() {
        return flow;
    }

    /** The status code the payment ended with, e.g. 6503 or 5501. */
    public int getCode() {
        return code;
    }

    void setCode(int code) {
        this.code = code;
    }
}
