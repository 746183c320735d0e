/*
 * Eagerly created singleton that formats screen events and payment outcomes as key=value text and
 * writes them to the Android log at info level, for example txn=txn-1 screen=OTP_SCREEN
 * event=VERIFY.
 */
package branotia;

import android.content.Context;
import android.util.Log;

/** The screens' events and each payment's end, written to the log under the tag "branotia-analytics". */
public final class Analytics {
    private static final String TAG = "branotia-analytics";
    private static final Analytics instance = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(String transactionId, String screen, String event) {
        Log.i(TAG, "txn=" + transactionId + " screen=" + screen + " event=" + event);
    }

    public void logPaymentStatus(Context context, String transactionId, String status, String source, int code,
                                 String message) {
        // Callers choose status, source and code; BaseFragment.onPaymentCompleted passes SUCCESS,
        // SERVER and 0.
        Log.i(TAG, "txn=" + transactionId + " status=" + status + " source=" + source + " code=" + code
                + " message=" + message);
    }
}
