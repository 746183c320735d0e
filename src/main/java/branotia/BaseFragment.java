/*
 * Base screen that turns its arguments and stored preferences into the fields subclasses use, and
 * gives them shared progress, dialog and ending paths. onCreate must run before any request, since
 * it builds apiClient and loaderManager. onDestroy marks the screen closing and releases the
 * shared PaymentRequests.inProgress flag that canCompletePayment and onVerificationResumed read. A
 * payment ends through handleFailure, which passes the failure to PaymentUtils.sendFailure, or
 * through onPaymentCompleted, which calls the merchant's listener and finishes the activity.
 */
package branotia;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.minkasu.android.twofa.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the registration/OTP screen and the payment screen share: the merchant's session (argument
 * "CONFIG") and session id, the registration stored in prefs, the server client, progress,
 * dialogs, and the payment's end.
 */
public class BaseFragment extends Fragment {
    public PreferenceStore prefs;
    public PaymentSession session;
    public LoaderManager loaderManager;
    public ApiClient apiClient;
    /** Set when the screen is closing or destroyed: late results only clear the progress. */
    public volatile boolean closing;
    public String sessionId, transactionId, merchantName, merchantKey, accessToken, clientId, customerRef;
    public String customerId, regToken;
    /**
     * A fresh random id for each fragment instance, so a recreated screen gets a new one.
     */
    public final String requestId = UUID.randomUUID().toString();
    public boolean isRepeatAuth, canChangeAccount, isTestMode;
    /**
     * Forwards dialog results to onDialogResult so subclasses that override it receive them.
     */
    public final DialogHelper.DialogListener dialogListener = new DialogHelper.DialogListener() {
        @Override
        public void onDialogResult(int requestCode, Object result) {
            BaseFragment.this.onDialogResult(requestCode, result);
        }
    };
    private String screenName;
    private AlertDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceStore(requireContext());
        loaderManager = LoaderManager.getInstance(this);
        Bundle args = getArguments();
        if (args != null) {
            session = (PaymentSession) args.getSerializable("CONFIG");
            sessionId = args.getString("session_id");
        }
        // The stored registration is read whether or not a session was passed; both values are
        // null until one is stored.
        customerId = prefs.getString("branotia_customer_id", null);
        regToken = prefs.getString("branotia_mk_accesstoken_reg", null);
        if (session != null) {
            transactionId = session.getTransactionId();
            merchantKey = session.getMerchantKey();
            // A merchant name stored earlier wins over the session's.
            merchantName = prefs.getString("branotia_merchant_name", session.getMerchantName());
            accessToken = session.getAccessToken();
            clientId = session.getClientId();
            customerRef = session.getCustomerId();
            isRepeatAuth = session.isRepeatAuth();
            canChangeAccount = session.isChangeAccountAllowed();
            isTestMode = session.isTestMode();
            // Without a CONFIG argument, apiClient and the session fields stay null.
            apiClient = new ApiClient(session.getServerUrl());
        }
    }

    @Override
    public void onDestroy() {
        // Set first so results arriving during teardown already see the screen as closing.
        closing = true;
        // A completion still on its way is dropped with the screen's loaders: the next payment may start.
        PaymentRequests.inProgress = false;
        hideProgress();
        super.onDestroy();
    }

    public void showProgress(String message) {
        // A detached fragment has no activity to host a dialog, so the call does nothing.
        if (getActivity() == null) {
            return;
        }
        if (progress == null) {
            // Created once and reused; it can't be cancelled, so the customer can't dismiss it
            // while a request runs.
            progress = new AlertDialog.Builder(getActivity()).setCancelable(false).create();
        }
        progress.setMessage(message);
        progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /** Shows the title and remembers the screen's name for trackEvent. */
    public void setupScreen(View root, String title, String screen) {
        requireActivity().setTitle(title);
        screenName = screen;
    }

    public void trackEvent(String event) {
        Analytics.getInstance().logEvent(transactionId, screenName, event);
    }

    /** Request code 1 is the try-again alert: the screen stays for another try. Any other code ends the payment. */
    public void onDialogResult(int requestCode, Object result) {
        if (requestCode != 1) {
            // The request code doubles as the error code: a dialog raised with 2506 ends the
            // payment with code 2506.
            handleFailure(requestCode, isRepeatAuth);
        }
    }

    /** The server refused: the payment fails with the server's code. */
    public void handleFailure(int errorCode, boolean isRepeatAuth) {
        String message = getString(R.string.branotia_payment_failed);
        // The customer-facing message is always the generic failed text; only errorCode carries
        // the server's reason.
        PaymentUtils.sendFailure(getActivity(), prefs, transactionId, session,
                PaymentUtils.createError(isRepeatAuth, canChangeAccount, ErrorType.UNKNOWN_ERROR, message),
                isRepeatAuth, canChangeAccount, false, "FAILED", "SERVER", errorCode, message);
    }

    /** Shows the account balance; null hides it. */
    public void onBalanceLoaded(Map<String, String> balance) {
        TextView view = getView() == null ? null : getView().findViewById(R.id.lblBalance);
        if (view == null) {
            return;
        }
        // A map without a balance entry is treated like null.
        if (balance == null || balance.get("balance") == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(getString(R.string.branotia_balance, balance.get("balance")));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** An event from the host activity, such as 1260 when the screen is closed. */
    public Object onCustomEvent(int what, Object data) {
        return null;
    }

    /** Only one payment completion runs at a time. */
    public boolean canCompletePayment() {
        return !PaymentRequests.inProgress;
    }

    /** Back on screen while the payment completes: the progress shows again. */
    public void onVerificationResumed() {
        if (PaymentRequests.inProgress) {
            showProgress(getString(R.string.branotia_progress_message_2));
        }
    }

    /** errorCode is the string resource that says what is wrong. */
    public void showValidationError(ViewHolder<? extends View> holder, int errorCode) {
        // setText(int) reads errorCode as a string resource id; views that are not TextViews are
        // left unchanged.
        if (holder.view instanceof TextView) {
            ((TextView) holder.view).setText(errorCode);
        }
    }

    /** Ends the payment as successful: the merchant gets the server's answer and, when asked for, the signature. */
    public void onPaymentCompleted(Map<String, String> result, String tag, String privateKey) {
        // Without a payment signature the private key is saved through PaymentUtils; with one,
        // nothing is saved and the signature is added to the answer instead.
        if (session.getPaymentSignature() == null) {
            PaymentUtils.savePrivateKey(prefs, privateKey, session);
        }
        // Copying keeps the caller's map unchanged and gives an empty map when the server sent no
        // data.
        Map<String, String> answer = result == null ? new HashMap<>() : new HashMap<>(result);
        if (session.getPaymentSignature() != null) {
            answer.put("payment_signature", session.getPaymentSignature());
        }
        Log.i(tag, "payment completed for " + transactionId);
        Analytics.getInstance().logPaymentStatus(getActivity(), transactionId, "SUCCESS", "SERVER", 0, "");
        // The listener is called before the activity finishes, and a detached fragment still
        // reports success but finishes nothing.
        if (session.getResultListener() != null) {
            session.getResultListener().onPaymentSuccess(answer, session.getPaymentId(), session.getExtras());
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
