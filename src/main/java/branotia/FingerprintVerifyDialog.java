/*
 * A dialog fragment that runs one fingerprint authentication over a crypto object and tells a
 * listener whether that object is now unlocked. The crypto object must be set before the dialog is
 * shown. onCreateDialog builds a plain icon-and-text layout and a FingerprintController bound to
 * it. onResume starts listening and onPause stops it, so the sensor is held only while the dialog
 * is in front. Success or a final error is reported through onFingerprintCryptoReady, and the
 * dialog is then dismissed.
 */
package branotia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.minkasu.android.twofa.R;

/** Asks for the finger that unlocks the crypto object it is given, and hands the result back. */
public class FingerprintVerifyDialog extends DialogFragment implements FingerprintController.FingerprintCallback {

    public interface FingerprintVerifyListener {
        void onFingerprintCryptoReady(boolean success, FingerprintManager.CryptoObject cryptoObject);

        void onDismissed();
    }

    /**
     * Must be set through setCryptoObject before the dialog resumes; with null, startListening
     * returns at once and no scan runs.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintVerifyListener listener;
    private FingerprintController controller;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setListener(FingerprintVerifyListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(requireContext());
        TextView status = new TextView(requireContext());
        layout.addView(icon);
        layout.addView(status);
        // A new controller is made with each dialog, so it always drives the views just built; it
        // gets no progress view.
        controller = new FingerprintController(requireContext().getSystemService(FingerprintManager.class),
                icon, status, null, this);
        // The Cancel button has no listener, so it only dismisses: the listener hears onDismissed
        // with no onFingerprintCryptoReady call.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.branotia_lblUseFingerPrint)
                .setView(layout)
                .setNegativeButton(R.string.branotia_cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called again on every resume; startListening first cancels any attempt still running.
        controller.startListening(cryptoObject, getString(R.string.branotia_touch_sensor), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.stopListening();
    }

    @Override
    public void onFingerprintAuthenticated() {
        if (listener != null) {
            listener.onFingerprintCryptoReady(true, cryptoObject);
        }
        // dismiss leads to onDismiss, so the listener also hears onDismissed after the result.
        dismiss();
    }

    @Override
    public void onFingerprintFailure(Boolean recoverable, String errorMsg) {
        if (listener != null) {
            // On failure the crypto object is not handed back: false comes with null.
            listener.onFingerprintCryptoReady(false, null);
        }
        dismiss();
    }

    /**
     * The status view arrives wrapped, and errorCode is a string resource, so setText(int) shows
     * that text while the scan goes on.
     */
    @Override
    public void onValidationError(ViewHolder<? extends View> view, int errorCode) {
        ((TextView) view.view).setText(errorCode);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
