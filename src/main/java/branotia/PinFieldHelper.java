/*
 * Configures the four one-digit PIN boxes and wires up their text and key handling. setupPinFields
 * finds each box under the given root, masks it as a numeric field capped at one character, and
 * builds one PinTextWatcher per box over the same shared fields array. setListeners then attaches
 * or detaches those watchers, index for index, together with one key listener. onDeleteKey and
 * clearFields work on that same array, so callers keep the returned fields and watchers together.
 */
package branotia;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.util.Pair;

import com.minkasu.android.twofa.R;

/** Sets up the OTP field and the four one-digit PIN fields. */
public final class PinFieldHelper {
    /**
     * The order here is the entry order: the watcher at index i moves focus to i + 1 and reports i
     * + 1 as its digit count.
     */
    private static final int[] PIN_FIELDS = {R.id.txtPin1, R.id.txtPin2, R.id.txtPin3, R.id.txtPin4};

    private PinFieldHelper() {
    }

    public static void setupEditText(EditText field) {
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public static void setButtonEnabled(boolean enabled, Button button) {
        button.setEnabled(enabled);
    }

    /** The PIN fields, one digit each, with a watcher for each that reports to the listener. */
    public static Pair<EditText[], TextWatcher[]> setupPinFields(View root, PinTextWatcher.PinEntryListener listener) {
        EditText[] fields = new EditText[PIN_FIELDS.length];
        TextWatcher[] watchers = new TextWatcher[PIN_FIELDS.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = root.findViewById(PIN_FIELDS[i]);
            // The password variation hides each digit as it is typed. The length filter keeps
            // every box to one character, so another key press in a full box is dropped.
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            fields[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        }
        // Watchers are created only after every box is found, because each one holds the whole
        // array and reaches forward to its neighbour.
        for (int i = 0; i < fields.length; i++) {
            watchers[i] = new PinTextWatcher(i, fields, listener);
        }
        return new Pair<>(fields, watchers);
    }

    /** Attaches (or detaches) the watchers and the key listener. */
    public static void setListeners(boolean attach, TextWatcher[] watchers, EditText[] fields, View.OnKeyListener keyListener) {
        for (int i = 0; i < fields.length; i++) {
            if (attach) {
                fields[i].addTextChangedListener(watchers[i]);
            } else {
                fields[i].removeTextChangedListener(watchers[i]);
            }
            fields[i].setOnKeyListener(attach ? keyListener : null);
        }
    }

    /** Delete in an empty field clears the one before it and moves focus back there. */
    public static boolean onDeleteKey(EditText[] fields, View view) {
        // Starts at 1 because the first box has no box before it. Returning false leaves the key
        // event to the field's own handling when the box still has a digit or is the first one.
        for (int i = 1; i < fields.length; i++) {
            if (fields[i] == view && fields[i].getText().length() == 0) {
                fields[i - 1].setText("");
                fields[i - 1].requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears from index from to the end. A from at or past the length clears nothing.
     */
    public static void clearFields(EditText[] fields, int from) {
        for (int i = from; i < fields.length; i++) {
            fields[i].setText("");
        }
    }
}
