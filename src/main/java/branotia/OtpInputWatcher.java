/*
 * Reports the whole content of one OTP field after every edit. Each report is tagged with the id
 * given at construction, so one callback can serve several fields. Only afterTextChanged does any
 * work.
 */
package branotia;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * Watches an OTP field: after each change the callback gets the field's characters.
 */
public class OtpInputWatcher implements TextWatcher {

    public interface OtpInputCallback {
        void onOtpInput(int inputId, @NonNull char[] otp);
    }

    private final int inputId;
    private final OtpInputCallback callback;

    public OtpInputWatcher(int inputId, EditText field, View nextView, int length, OtpInputCallback callback) {
        this.inputId = inputId;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A fresh char array is made each time, so the callback owns it; an emptied field gives a
        // zero-length array, never null.
        char[] otp = new char[s.length()];
        s.getChars(0, s.length(), otp, 0);
        callback.onOtpInput(inputId, otp);
    }
}
