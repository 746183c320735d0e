/*
 * Shows Android alert dialogs and reports only the positive button back to the caller. The two
 * shorter methods choose the button labels and pass them on to the full showDialog. One uses the
 * platform OK text; the other uses the library's confirm and cancel strings. The full showDialog
 * builds, configures and shows the dialog. The listener gets the request code and never a result
 * object. A null context makes every method return without showing anything.
 */
package branotia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Alerts and confirmations; the listener hears the request code when the positive button is pressed. */
public final class DialogHelper {

    /**
     * The result argument is always null from this class, so only the request code tells dialogs
     * apart.
     */
    public interface DialogListener {
        void onDialogResult(int requestCode, Object result);
    }

    private DialogHelper() {
    }

    public static void showDialog(Context context, String title, String message, DialogListener listener,
                                  boolean cancelable, Integer requestCode) {
        // No negative label is passed, so this dialog has one button and never cancels on a touch
        // outside.
        if (context != null) {
            showDialog(context, title, message, context.getString(android.R.string.ok), null, listener, cancelable,
                    false, requestCode);
        }
    }

    public static void showConfirmation(Context context, String title, String message, DialogListener listener,
                                        boolean cancelable, boolean cancelOnTouchOutside, int requestCode) {
        if (context != null) {
            showDialog(context, title, message, context.getString(com.minkasu.android.twofa.R.string.branotia_confirm),
                    context.getString(com.minkasu.android.twofa.R.string.branotia_cancel), listener, cancelable,
                    cancelOnTouchOutside, requestCode);
        }
    }

    public static void showDialog(Context context, String title, String message, String positive, String negative,
                                  DialogListener listener, boolean cancelable, boolean cancelOnTouchOutside,
                                  Integer requestCode) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null request code means no callback even when a listener is set, so
                        // the button just closes the dialog.
                        if (listener != null && requestCode != null) {
                            listener.onDialogResult(requestCode, null);
                        }
                    }
                });
        if (negative != null) {
            // With a null click listener the negative button only dismisses the dialog, and the
            // caller is never told.
            builder.setNegativeButton(negative, null);
        }
        AlertDialog dialog = builder.create();
        // Set on the created dialog, because the builder offers no touch-outside setting.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }
}
