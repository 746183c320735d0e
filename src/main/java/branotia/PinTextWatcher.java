/*
 * Moves focus forward through the PIN boxes as digits arrive and reports every change to a
 * listener. Each box has its own watcher, all of them share the boxes array, and the index decides
 * which neighbour gets focus.
 */
package branotia;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one of the PIN fields: reports its digit (or '\0' when it is cleared) with the number of
 * fields up to it, then moves focus to the next field.
 */
public class PinTextWatcher implements TextWatcher {

    public interface PinEntryListener {
        void onDigitEntered(int totalDigits, char lastDigit, boolean last);
    }

    private final int index;
    private final EditText[] fields;
    private final PinEntryListener listener;

    public PinTextWatcher(int index, EditText[] fields, PinEntryListener listener) {
        this.index = index;
        this.fields = fields;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean last = index == fields.length - 1;
        // An empty box reports '\0', so the listener can tell a deletion from a digit. With the
        // one-character filter, the last character is also the only one.
        char digit = s.length() == 0 ? '\0' : s.charAt(s.length() - 1);
        if (digit != '\0' && !last) {
            fields[index + 1].requestFocus();
        }
        // Called after any focus move. For the third box totalDigits is 3, and last is true only
        // for the final box, which keeps focus.
        listener.onDigitEntered(index + 1, digit, last);
    }
}
