/*
 * Runs one fingerprint authentication at a time through the platform FingerprintManager and shows
 * its progress on an icon and a status text. startListening cancels any earlier attempt and starts
 * a new one tied to a fresh CancellationSignal. The manager then calls the overridden
 * AuthenticationCallback methods. These update the views and pass success, a rejected finger or a
 * final error on to the FingerprintCallback. The cancellationSignal field also serves as the
 * "attempt running" flag: success, an error and stopListening all clear it.
 */
package branotia;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

/**
 * Asks the fingerprint sensor to unlock a crypto object and shows how it goes on the icon and
 * status views it is given.
 */
@SuppressWarnings("deprecation")
public class FingerprintController extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintCallback {
        void onFingerprintAuthenticated();

        void onFingerprintFailure(Boolean recoverable, String errorMsg);

        /** A finger the sensor did not recognise; errorCode is the message's string resource. */
        void onValidationError(ViewHolder<? extends View> view, int errorCode);
    }

    private final FingerprintManager manager;
    private final ImageView icon;
    private final TextView status;
    private final FingerprintCallback callback;
    /**
     * Non-null only while an authentication started here is running.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintController(FingerprintManager manager, ImageView icon, TextView status, View progressView,
                                 FingerprintCallback callback) {
        this.manager = manager;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    /** Listens for a finger; the hint shows on the status view when showHint is set. */
    public void startListening(FingerprintManager.CryptoObject cryptoObject, String hint, boolean showHint) {
        // Any running attempt is stopped first, so two authentications never share this callback.
        stopListening();
        if (manager == null || cryptoObject == null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // This object is the callback: authenticate starts the scan, and the results come back
        // through the overrides below.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        icon.setImageResource(R.drawable.mk_ic_fingerprint);
        status.setText(showHint ? hint : "");
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The field is cleared before cancel, so the error callback that the cancel produces
            // finds null and is ignored.
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellationSignal = null;
        icon.setImageResource(R.drawable.mk_ic_fingerprint_success);
        status.setText(R.string.branotia_fp_recognized);
        callback.onFingerprintAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        icon.setImageResource(R.drawable.mk_ic_fingerprint_error);
        // A rejected finger does not end the attempt, so the sensor keeps listening; the callback
        // decides what the status view shows.
        callback.onValidationError(new ViewHolder<>(status), R.string.branotia_fp_not_recognized);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Errors that arrive after stopListening, such as the one its cancel causes, find a null
        // signal and are dropped.
        if (cancellationSignal == null) {
            return;
        }
        cancellationSignal = null;
        icon.setImageResource(R.drawable.mk_ic_fingerprint_error);
        status.setText(errString);
        // recoverable is always false here, and the platform's message is passed on as errorMsg.
        callback.onFingerprintFailure(false, String.valueOf(errString));
    }
}
