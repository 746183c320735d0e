/*
 * Runs the payment-confirmation screen, where the user authorizes a payment either with a
 * fingerprint or with a four-digit PIN, and sends the requests that verify the PIN, complete the
 * payment, report a forgotten PIN and load the balance. newInstance picks the starting AuthMode
 * from preferences and key-store state and attaches a crypto object. onCreateView wires the
 * buttons and PIN fields, then calls updateAuthModeView, which shows the matching layout and
 * starts or stops fingerprint listening. Each request runs through requestWorker under a loader
 * id, and onLoadFinished branches on that id. Fields such as privateKey, serverPrivateKey,
 * pinVerified, cryptoObject and fingerprintStatus carry state from PIN or fingerprint success into
 * the completion request, and are cleared once it succeeds.
 */
package branotia;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minkasu.android.twofa.R;
import com.minkasu.android.twofa.model.MinkasuButton;
import com.minkasu.android.twofa.model.MinkasuTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import branotia.core.data.DataException;

/**
 * Fields used here but not declared here, such as prefs, session, closing, loaderManager,
 * merchantName and transactionId, come from BaseFragment. The three interfaces take fingerprint
 * controller results, the result of the enrollment verify dialog, and key events from the PIN
 * fields, which onResume registers through PinFieldHelper.setListeners.
 */
public class PinAuthFragment extends BaseFragment implements
        FingerprintController.FingerprintCallback,
        FingerprintVerifyDialog.FingerprintVerifyListener,
        View.OnKeyListener {

    private static final String logTag = PinAuthFragment.class.getSimpleName() + "-Minkasu";
    private String secAccessToken;
    /**
     * Starts out non-null. onFingerprintFailure sets it to null, so the COMPLETE_PAY fetch tests
     * both null and zero length before treating it as a server key fragment.
     */
    private String serverPrivateKey = "";
    /**
     * Comes from one of three places: the decrypted fingerprint JSON, local decryption after PIN
     * verification, or combining the server and local fragments in the COMPLETE_PAY fetch. It is
     * passed to the completion request and set back to null after a successful completion.
     */
    private String privateKey;
    /**
     * pinVerified is set only by a successful VERIFY_PIN result. verificationStarted is set when
     * fingerprint success starts completion; after that, onResume calls onVerificationResumed
     * instead of re-arming the sensor, and the use-fingerprint button skips the invalidation
     * check.
     */
    private boolean pinVerified = false, verificationStarted = false;
    /**
     * "P" or "F" is sent with payment completion. "F" is set only by a single-pass fingerprint
     * success after RBI migration.
     */
    private String fingerprintStatus = "P";
    private MinkasuButton enableFpButton;
    private View fingerprintContainer,backupContainer;
    private CheckBox enrollFingerprintCheckBox;
    /**
     * paused is set in onPause, so onResume re-arms the sensor only when returning from a pause
     * and not on the first resume. fingerprintDisabled is set when the user chooses PIN-only in
     * the new-fingerprint dialog; a later successful PIN verification then removes the
     * use-fingerprint preference.
     */
    private boolean paused = false, fingerprintDisabled = false;
    /**
     * Taken from the VERIFY_PIN response, sent with the completion request, and reset to null when
     * the completion result arrives, whatever the status.
     */
    private String pinUid = null;
    private View dividerView;
    private MinkasuTextView payMessage, enterPinLabel, newFingerprintMessage;
    private MinkasuButton enterPinButton, useFingerprintButton;
    private LinearLayout newFpDisabledLayout, dividerOrLayout;
    /**
     * Both arrays come from PinFieldHelper.setupPinFields in onCreateView and stay null when that
     * method returns early. Index 0 is the first field and index 3 the last one.
     */
    private EditText pinFields[];
    private TextWatcher pinWatchers[];
    private FingerprintController fingerprintController;
    private AuthMode authMode;
    /**
     * Each slot is filled by onDigitEntered and read by the VERIFY_PIN request on the loader
     * thread. The slots are overwritten with '\0' as soon as that request's result arrives.
     */
    private final char[] pinDigits = new char[4];
    /**
     * Read from preferences in onCreateView before the first updateAuthModeView call, because it
     * selects the listen flag and the single-pass fingerprint path. It is read again after a
     * successful completion.
     */
    private boolean migratedForRbi = false;
    /**
     * Holds either a Cipher, which decrypts the stored fingerprint JSON, or a Signature on
     * mk_biometric_key. onFingerprintAuthenticated and the enrollment path replace it, and a
     * failed scan or a completed payment sets it to null.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set between the first and second fingerprint passes, so the second success takes the branch
     * that completes the payment instead of decrypting again.
     */
    private boolean awaitingFingerprintResult=false;

    /**
     * Starts in PASSWORD and upgrades only when fingerprint use is enabled and the sensor is
     * available. Before the RBI migration, a cipher is built from the GCM key or the legacy key; a
     * null cipher means the key can no longer be used. After migration, the signature key must
     * exist and must not be invalidated. For example, with fingerprint enabled, no migration, no
     * GCM flag and a legacy getCipher that returns null, the GCM flag is saved and the mode
     * becomes NEW_FINGERPRINT_ENROLLED.
     */
    public static PinAuthFragment newInstance(Context context, PreferenceStore prefs, PaymentSession config, String sessionId) throws DataException {
        PinAuthFragment fragment = new PinAuthFragment();
        fragment.setAuthMode(AuthMode.PASSWORD);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CONFIG", config);
        bundle.putString("session_id", sessionId);
        boolean useFingerPrint = prefs.getBoolean("branotia_use_fingerprint", false);
        Cipher cipher;
        if (!prefs.getBoolean("branotia_migration_for_rbi", false)) {
            if (useFingerPrint && KeyStoreHelper.isFingerprintAvailable(context, true)) {
                if (prefs.getBoolean("branotia_AES_GCM_cipher_bm_update", false)) {
                    cipher = KeyStoreHelper.getGcmCipher("mk_biometric_key", prefs.getString("branotia_bm_iv", ""));
                } else {
                    cipher = KeyStoreHelper.getCipher("mk_fingerPrint_key", prefs.getString("branotia_iv", ""));
                    // A legacy cipher that cannot be built sets the GCM flag. The next call then
                    // takes the mk_biometric_key branch above instead of the legacy key.
                    setCipherUpdateFlag(prefs, cipher == null);
                }
                if (cipher != null) {
                    fragment.setAuthMode(AuthMode.FINGERPRINT);
                    fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                } else fragment.setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
            }
        } else {
            if (useFingerPrint && KeyStoreHelper.isFingerprintAvailable(context, true)) {
                // A key that exists but is invalidated is handled the same way as a missing key:
                // the user is sent to the new-fingerprint flow.
                if (KeyStoreHelper.containsKey("mk_biometric_key") && !KeyStoreHelper.isKeyInvalidated("mk_biometric_key")) {
                    Signature signature = KeyStoreHelper.getSignature("mk_biometric_key", prefs);
                    fragment.setAuthMode(AuthMode.FINGERPRINT);
                    fragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));

                } else fragment.setAuthMode(AuthMode.NEW_FINGERPRINT_ENROLLED);
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This is the only place fingerprintController is assigned, and it is called only when
     * PaymentUtils.isFingerprintSupported() holds. Code that reaches the controller outside a
     * fingerprint callback therefore checks that same condition first, because the field is
     * otherwise null.
     */
    private void initFingerprintController(View root) {
        ImageView icon = root.findViewById(R.id.fingerprint_icon);
        TextView text = root.findViewById(R.id.fingerprint_status);
        fingerprintController = new FingerprintController(requireActivity().getSystemService(FingerprintManager.class),
                icon, text, null, this);
    }


    // Returns true when the stored biometric key can no longer be used (e.g. a new fingerprint was enrolled).
    private boolean isFingerprintKeyInvalidated() throws DataException {
        // Uses the same three-way key choice as newInstance: the signature key after migration,
        // the GCM key when the GCM flag is set, otherwise the legacy cipher key.
        boolean invalidated;
        if(migratedForRbi){
            invalidated = KeyStoreHelper.isKeyInvalidated("mk_biometric_key");
        }
        else if(prefs.getBoolean("branotia_AES_GCM_cipher_bm_update",false))
            invalidated = KeyStoreHelper.isGcmKeyInvalidated("mk_biometric_key", prefs.getString("branotia_bm_iv", ""));
        else {
            invalidated = KeyStoreHelper.isCipherKeyInvalidated("mk_fingerPrint_key", prefs.getString("branotia_iv", ""));
            // As in newInstance, an invalidated legacy key switches later checks to the GCM branch
            // by saving the flag.
            setCipherUpdateFlag(prefs,invalidated);
        }
        return invalidated;
    }

    /**
     * Despite its name, this starts the COMPLETE_PAY request (loader 4) for both the fingerprint
     * and the PIN paths, and does nothing when canCompletePayment refuses.
     */
    private void startFingerprintVerification() {
        if (!canCompletePayment()) {
            return;
        }
        // initLoader reuses a loader that already exists under the same id. onLoadFinished
        // destroys each finished loader so this call builds a fresh one, and forceLoad starts it
        // at once.
        loaderManager.initLoader(4, null, loaderCallbacks).forceLoad();
    }

    private void showNewFingerprintDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.mk_new_fp_dialog_content, null);
        builder.setView(layout);
        MinkasuButton continueButton = layout.findViewById(R.id.btnContinue);
        AppCompatRadioButton radio1 = layout.findViewById(R.id.radioButton1);
        AppCompatRadioButton radio2 = layout.findViewById(R.id.radioButton2);
        radio2.setText(getString(R.string.branotia_new_fp_lbl4, merchantName));
        AlertDialog dialog = builder.create();
        // Turning off cancel-on-outside-touch keeps the user in the dialog until Continue picks
        // one of the two choices.
        dialog.setCanceledOnTouchOutside(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideProgress();
                PaymentUtils.setVisibility(View.GONE,useFingerprintButton,
                        dividerOrLayout, fingerprintContainer, enterPinLabel, enrollFingerprintCheckBox);
                PaymentUtils.setVisibility(View.VISIBLE,backupContainer,newFingerprintMessage);
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                // The first choice re-enrolls: the hidden checkbox is checked, so a successful PIN
                // verification creates a new signature key and shows the verify dialog. The second
                // choice keeps PIN only and sets fingerprintDisabled, so the use-fingerprint
                // preference is removed after verification.
                if (radio1.isChecked()) {
                    PaymentUtils.setVisibility(View.GONE,newFpDisabledLayout, dividerView);
                    enrollFingerprintCheckBox.setChecked(true);
                    payMessage.setText(getString(R.string.branotia_msg_lbl, merchantName));
                    payMessage.setVisibility(View.VISIBLE);
                    fingerprintDisabled = false;
                } else {
                    PaymentUtils.setVisibility(View.VISIBLE,newFpDisabledLayout, dividerView);
                    enrollFingerprintCheckBox.setChecked(false);
                    payMessage.setText(getString(R.string.branotia_lbl_pay_use_pay_pin, merchantName));
                    fingerprintDisabled = true;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Request code 100 comes from confirming the forgot-PIN dialog and starts FORGOT_PIN (loader
     * 7). Request code 101 comes from the change-account confirmation. Every other code is passed
     * to BaseFragment.
     */
    @Override
    public void onDialogResult(int requestCode, Object result) {
        switch (requestCode) {
            default:
                super.onDialogResult(requestCode, result);
                break;
            case 100:
                showProgress(getString(R.string.branotia_progress_message_1));
                loaderManager.initLoader(7, null, loaderCallbacks).forceLoad();
                trackEvent("FORGOT_PIN_EVENT");
                break;
            case 101: {
                trackEvent("CHANGE_NETBANKING_ACCOUNT");
                PaymentUtils.changeAccount(getActivity(), prefs, session, null);
            }
        }
    }

    /**
     * FINGERPRINT shows the sensor area and starts listening. NEW_FINGERPRINT_ENROLLED shows the
     * choice dialog, whose Continue button later switches to the PIN layout. PASSWORD stops the
     * sensor and shows the PIN fields, and picks the extra buttons from sensor availability and
     * the use-fingerprint preference.
     */
    private void updateAuthModeView() {
        switch (authMode) {
            case FINGERPRINT:
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                newFpDisabledLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
                if(PaymentUtils.isFingerprintSupported()) {
                    if (authMode == AuthMode.FINGERPRINT) {
                        // After RBI migration false is passed as the listen flag.
                        setFingerprintListening(!migratedForRbi);
                    }
                }
                break;
            case NEW_FINGERPRINT_ENROLLED:
                // The fingerprint container stays visible behind the dialog, and the Continue
                // handler hides it.
                showNewFingerprintDialog();
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
                break;
            case PASSWORD: {
                if(PaymentUtils.isFingerprintSupported()) {
                    // Stopping here keeps the sensor from listening while the user types a PIN.
                    fingerprintController.stopListening();
                }
                newFpDisabledLayout.setVisibility(View.GONE);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
                enterPinLabel.setVisibility(View.VISIBLE);
                newFingerprintMessage.setVisibility(View.GONE);
                enrollFingerprintCheckBox.setVisibility(View.GONE);

                boolean useFp = prefs.getBoolean("branotia_use_fingerprint", false);
                if (KeyStoreHelper.isFingerprintAvailable(getActivity(), true)) {
                    // With fingerprint already enabled, the user is offered a way back to the
                    // sensor. Without it, the enable-fingerprint button is offered instead. On a
                    // device where the sensor is unavailable, neither button appears.
                    if (useFp) {
                        enterPinButton.setVisibility(View.VISIBLE);
                        dividerOrLayout.setVisibility(View.VISIBLE);
                        enableFpButton.setVisibility(View.GONE);
                        useFingerprintButton.setVisibility(View.VISIBLE);
                    } else {
                        enableFpButton.setVisibility(View.VISIBLE);
                        dividerView.setVisibility(View.GONE);
                        dividerOrLayout.setVisibility(View.VISIBLE);
                        useFingerprintButton.setVisibility(View.GONE);
                    }
                } else {
                    enableFpButton.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                    dividerOrLayout.setVisibility(View.GONE);
                    useFingerprintButton.setVisibility(View.GONE);
                }
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                break;
            }
        }
    }

    @Override
    public void onFingerprintAuthenticated() {
        try {
            // closing is set by custom event 1260. A scan that succeeds after that only clears the
            // progress indicator.
            if (closing) {
                hideProgress();
                return;
            }
            // Fingerprint success arrives in two passes. The first pass (else branch) decrypts the
            // stored JSON with the cipher, then re-arms the sensor with a signature on
            // mk_biometric_key and sets awaitingFingerprintResult. The second pass lands here,
            // stores the key with status "P" and starts payment completion. After RBI migration a
            // single pass is enough and the status becomes "F".
            if(migratedForRbi || (awaitingFingerprintResult && PaymentUtils.isNotEmpty(privateKey))) {
                showProgress(getString(R.string.branotia_progress_message_2));
                verificationStarted = true;
                if (awaitingFingerprintResult) {
                    fingerprintStatus = "P";
                    awaitingFingerprintResult = false;
                    PaymentUtils.storeFingerprintKey(prefs, privateKey, session);
                } else {
                    fingerprintStatus = "F";
                }
                startFingerprintVerification();
            }
            else{
                // Uses the cipher that newInstance attached. An empty preference makes
                // readEncryptedPref return null, which skips key parsing, but the sensor is still
                // re-armed below.
                String fpJson = readEncryptedPref("branotia_fingerprint_json",cryptoObject.getCipher());
                if (PaymentUtils.isNotEmpty(fpJson)) {
                    try {
                        JSONObject json = new JSONObject(fpJson);
                        privateKey = PaymentUtils.optString(json, "private_key", "");
                        PaymentUtils.optString(json,"mk_accesstoken_sec","");
                        // The decoded key bytes are zero-filled once the PrivateKey is built, so
                        // the raw bytes do not stay in memory.
                        byte[] bytes = Base64Utils.decode(privateKey);
                        PrivateKey key = CryptoUtils.toPrivateKey(bytes);
                        Arrays.fill(bytes, (byte) 0);
                        // When the session requires it, the payment data is signed here with the
                        // decrypted key, before the second pass starts completion.
                        if (session.isSignatureRequired()) {
                            session.setPaymentSignature(CryptoUtils.sign(session.getPaymentData(), key));
                        }
                    } catch (JSONException e) {
                        PaymentUtils.logException(logTag, e);
                    }
                }
                // The current listening is stopped before cryptoObject is swapped, because
                // setFingerprintListening passes whatever cryptoObject holds at call time.
                fingerprintController.stopListening();
                awaitingFingerprintResult = true;
                Signature signature = KeyStoreHelper.createSignature("mk_biometric_key", prefs);
                cryptoObject = new FingerprintManager.CryptoObject(signature);
                setFingerprintListening(false);
            }
        } catch (IllegalBlockSizeException | BadPaddingException | DataException e) {
            PaymentUtils.sendFailure(getActivity(), prefs, transactionId, session, null,
                    isRepeatAuth, canChangeAccount,
                    true, "FAILED",
                    "SDK",
                    6504, getString(R.string.branotia_payment_failed));
        }
    }

    @Override
    public Object onCustomEvent(int what, Object data) {
        // Event 1260 marks the screen as closing, stops the sensor and dismisses the verify
        // dialog. The dialog is found by the same tag it is shown under during PIN enrollment.
        if(what == 1260){
            closing = true;
            if (fingerprintController != null && PaymentUtils.isFingerprintSupported()) {
                fingerprintController.stopListening();
                DialogFragment dialog = (DialogFragment)requireActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("authentication_fp_verification_fragment");
                if(dialog != null){
                    dialog.dismiss();
                }
            }
            return null;
        }
        else return super.onCustomEvent(what,data);
    }

    /**
     * Base64-decodes the stored value and runs it through the given cipher in one doFinal call.
     * Returns null when the preference is empty. Padding and block-size errors propagate to the
     * caller's catch.
     */
    private String readEncryptedPref(String key, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        String string = prefs.getString(key, "");
        if (PaymentUtils.isNotEmpty(string)) {
            return new String(cipher.doFinal(Base64Utils.decode(string)));
        }
        return null;
    }

    private void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }
    private void setAuthMode(AuthMode authMode){
        this.authMode = authMode;
    }

    @Override
    public void onValidationError(ViewHolder<? extends View> view, int errorCode) {
        showValidationError(view, errorCode);
    }

    /**
     * cryptoObject and serverPrivateKey are cleared before the closing check. A later COMPLETE_PAY
     * therefore neither signs with the old object nor combines key fragments.
     */
    @Override
    public void onFingerprintFailure(Boolean recoverable, String errorMsg) {
        cryptoObject = null;
        serverPrivateKey = null;
        if (closing) {
            hideProgress();
            return;
        }
        try {
            // If the failure handling itself throws, a try-again dialog with request code 1 is
            // shown.
            KeyStoreHelper.handleAuthFailure(prefs, 6, true);
        } catch (Exception ex) {
            DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                    getString(R.string.branotia_try_again), dialogListener, true, 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without preferences, a session or a session id the screen cannot be built. The error is
        // reported to the session's listener when there is one, code 6502 is logged, and null is
        // returned, which is why onPause and onResume check pinFields for null.
        if (prefs == null || session == null || PaymentUtils.isEmpty(sessionId)) {
            PaymentError error = PaymentUtils.createError(
                    isRepeatAuth, canChangeAccount,
                    ErrorType.UNKNOWN_ERROR,
                    getString(R.string.branotia_failed_retry));
            if (session != null) {
                PaymentUtils.reportError(session.getResultListener(), error,session.getPaymentId(),session.getExtras());
            }
            Analytics.getInstance().logPaymentStatus(getActivity(), transactionId, "FAILED",
                    "SDK",
                    6502, getString(R.string.branotia_payment_failed));
            return null;
        }
        View root = inflater.inflate(R.layout.mk_fragment_authentication_container, container, false);
        setupScreen(root, getString(R.string.branotia_confirm_pay), "AUTH_SCREEN");
        migratedForRbi = prefs.getBoolean("branotia_migration_for_rbi",false);
        Analytics.getInstance().logEvent(transactionId, "REPEAT_AUTH_SCREEN", "ENTRY");
        // On a repeat authorization the balance request (loader 11) starts in the background while
        // the screen is set up.
        if (isRepeatAuth) {
            loaderManager.initLoader(11, null, loaderCallbacks).forceLoad();
        }
        Button change = root.findViewById(R.id.btnChange);
        // The change-account button appears only when both flags allow it. Its confirmation
        // returns request code 101 to onDialogResult.
        if (canChangeAccount && isRepeatAuth) {
            change.setVisibility(View.VISIBLE);
            change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showConfirmation(getActivity(), getString(R.string.branotia_lbl_change_account),
                            getString(R.string.branotia_lbl_change_account_desc), dialogListener, true, false,
                            101);
                }
            });
        } else {
            change.setVisibility(View.GONE);
        }
        fingerprintContainer = root.findViewById(R.id.fingerprintContainer);
        backupContainer = root.findViewById(R.id.backup_container);
        newFpDisabledLayout = root.findViewById(R.id.lblNewfpDisabled);
        MinkasuButton seeWhyButton = root.findViewById(R.id.btnSeeWhy);
        seeWhyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws the layout for the current authMode without changing it.
                updateAuthModeView();
            }
        });
        enterPinButton = root.findViewById(R.id.btnEnterPin);
        enterPinButton.setText(getString(R.string.branotia_lblEnterPin, merchantName));
        useFingerprintButton = root.findViewById(R.id.btnUseFingerprint);
        dividerOrLayout = root.findViewById(R.id.lblDividerOR);
        dividerView = root.findViewById(R.id.lblDivider);
        Button forgotPinButton = root.findViewById(R.id.btnForgotPin);
        enableFpButton = root.findViewById(R.id.btnEnableFP);
        payMessage = root.findViewById(R.id.lblauthpaymsg);

        boolean useFp = prefs.getBoolean("branotia_use_fingerprint", false);
        // The fingerprint prompt text is used only when all three conditions hold; every other
        // case gets the PIN prompt.
        if (KeyStoreHelper.isFingerprintAvailable(getActivity(), true) && useFp && authMode == AuthMode.FINGERPRINT) {
            payMessage.setText(getString(R.string.branotia_lbl_pay_use_fp, merchantName));
        } else {
            payMessage.setText(getString(R.string.branotia_lbl_pay_use_pay_pin, merchantName));
        }

        Pair<EditText[], TextWatcher[]> data = PinFieldHelper.setupPinFields(root, pinEntryListener);
        pinFields = data.first;
        pinWatchers = data.second;
        enterPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAuthMode(AuthMode.PASSWORD);
                updateAuthModeView();
            }
        });

        // Picks FINGERPRINT or NEW_FINGERPRINT_ENROLLED from the key state, but then always shows
        // the PIN layout with the hidden enroll checkbox checked. A successful PIN verification
        // therefore goes through the enrollment path in the VERIFY_PIN result.
        enableFpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PaymentUtils.isFingerprintSupported()) {
                    try {
                        if (isFingerprintKeyInvalidated()) {
                            authMode = AuthMode.NEW_FINGERPRINT_ENROLLED;
                        } else {
                            authMode = AuthMode.FINGERPRINT;
                        }
                    } catch (DataException e) {
                        DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                getString(R.string.branotia_try_again), dialogListener, true, 1);
                        // A key-store error leaves the layout unchanged after the dialog is shown.
                        return;
                    }
                }
                enableFpButton.setVisibility(View.GONE);
                newFpDisabledLayout.setVisibility(View.GONE);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                useFingerprintButton.setVisibility(View.GONE);
                dividerOrLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                enterPinLabel.setVisibility(View.GONE);
                newFingerprintMessage.setVisibility(View.VISIBLE);
                enrollFingerprintCheckBox.setVisibility(View.GONE);
                enrollFingerprintCheckBox.setChecked(true);
                payMessage.setText(getString(R.string.branotia_msg_lbl, merchantName));
                payMessage.setVisibility(View.VISIBLE);
                pinFields[0].requestFocus();
                PaymentUtils.showKeyboard(getActivity());
                fingerprintDisabled = false;
            }
        });

        useFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    authMode = AuthMode.FINGERPRINT;
                    // Once completion has started, the key is not checked again and the mode
                    // simply goes back to FINGERPRINT.
                    if(!verificationStarted && PaymentUtils.isFingerprintSupported() && isFingerprintKeyInvalidated()){
                        authMode = AuthMode.NEW_FINGERPRINT_ENROLLED;
                    }
                    updateAuthModeView();
                } catch (Exception e) {
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                            getString(R.string.branotia_try_again), dialogListener, true, 1);
                }
            }
        });

        forgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                if (context != null) {
                    // Repeat authorization uses the change-account or the confirm wording
                    // depending on canChangeAccount. Otherwise the message includes the formatted
                    // card details. Confirming returns request code 100.
                    String message = isRepeatAuth ?
                            (canChangeAccount ?
                                    getString(R.string.branotia_forgot_message, session.getContactInfo()) :
                                    getString(R.string.branotia_forgot_message_confirm, session.getContactInfo())) :
                            getString(R.string.branotia_forgot_message_credit_debit,
                                    PaymentUtils.formatCardInfo(session.getCardInfo()),
                                    session.getContactInfo());
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_forgot_pin_title),
                            message, getString(R.string.branotia_confirm),
                            getString(R.string.branotia_cancel), dialogListener, true,
                            false, 100);
                }
            }
        });

        if (PaymentUtils.isFingerprintSupported()) {
            initFingerprintController(root);
        }
        // These views are looked up after the click listeners are set but before
        // updateAuthModeView below, which uses them. The listeners read them only when clicked,
        // after this method has returned.
        enterPinLabel = root.findViewById(R.id.lblEnterPin);
        enterPinLabel.setText(getString(R.string.branotia_lblEnterPin, merchantName));
        newFingerprintMessage = root.findViewById(R.id.lblNewFingerprintMsg);
        newFingerprintMessage.setText(getString(R.string.branotia_lblEnterPin, merchantName));
        enrollFingerprintCheckBox = root.findViewById(R.id.chkEnrollFingerPrint);
        MinkasuTextView questionlabel = root.findViewById(R.id.lblQuest);
        questionlabel.setText(getString(R.string.branotia_lbl_ptr_bank, session.getBankInfo().getBankName()));
        // Applies the mode chosen in newInstance, which may start fingerprint listening or show
        // the new-fingerprint dialog at once.
        updateAuthModeView();
        trackEvent("ENTRY");
        return root;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only backspace on key-down is handed to PinFieldHelper, which works across the field
        // array. Its return value tells the view whether the event was consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            return PinFieldHelper.onDeleteKey(pinFields, v);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A screen that could not start has no view to pause or resume.
        if (pinFields == null) {
            return;
        }
        if (PaymentUtils.isFingerprintSupported()) {
            // The sensor is stopped while the screen is hidden. onResume decides whether to start
            // it again.
            fingerprintController.stopListening();
        }
        PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
        // Watchers and key listeners are detached during the pause and attached again in onResume.
        PinFieldHelper.setListeners(false, pinWatchers, pinFields, this);
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pinFields == null) {
            return;
        }
        // When completion is already under way, BaseFragment is told the screen has come back.
        if (verificationStarted) {
            onVerificationResumed();
        }
        PinFieldHelper.setListeners(true, pinWatchers, pinFields, this);
        // The sensor is re-armed only after a real pause, and not while closing or verifying. The
        // key is checked first, and an invalidated key switches to NEW_FINGERPRINT_ENROLLED and
        // redraws.
        if (!closing && paused && !verificationStarted) {
            if(PaymentUtils.isFingerprintSupported()) {
                try {
                    if (authMode == AuthMode.FINGERPRINT) {
                        if (isFingerprintKeyInvalidated()) {
                            authMode = AuthMode.NEW_FINGERPRINT_ENROLLED;
                            updateAuthModeView();
                        } else {
                            setFingerprintListening(!migratedForRbi);
                        }
                    }
                } catch (Exception e) {
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                            getString(R.string.branotia_try_again), dialogListener, true, 1);
                }
            }
        }
        PaymentUtils.hideKeyboard(getActivity(), pinFields[0]);
        paused = false;
    }


    /**
     * Called by the verify dialog during PIN-flow enrollment. On success it keeps the dialog's
     * signature, turns fingerprint use on, stores privateKey with status "P" and starts
     * completion. A failed or null result changes nothing here.
     */
    @Override
    public void onFingerprintCryptoReady(boolean success, FingerprintManager.CryptoObject cryptoObject) {
        if (closing) {
            hideProgress();
            return;
        }
        if (success && cryptoObject != null) {
            this.cryptoObject = cryptoObject;
            showProgress(getString(R.string.branotia_progress_message_2));
            fingerprintStatus = "P";
            prefs.putBoolean("branotia_use_fingerprint", true);
            PaymentUtils.storeFingerprintKey(prefs, privateKey, session);
            startFingerprintVerification();
        }
    }
    /**
     * Passes the current cryptoObject, so callers set it before calling. The listen flag is
     * forwarded as given.
     */
    private void setFingerprintListening(boolean listen){
        fingerprintController.startListening(
                cryptoObject,
                getString(R.string.branotia_lblUseFingerPrint),
                listen);
    }

    @Override
    public void onDismissed() {
    }

    public enum AuthMode {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD,
    }

    /**
     * Only ever sets the GCM flag to true and never clears it, so once a legacy key is found
     * unusable the GCM path stays in use.
     */
    private static void setCipherUpdateFlag(PreferenceStore prefs, boolean fpKeyInvalidated) {
        if(fpKeyInvalidated) {
            prefs.putBoolean("branotia_AES_GCM_cipher_bm_update", true);
        }
    }

    private final PinTextWatcher.PinEntryListener pinEntryListener = new PinTextWatcher.PinEntryListener() {
        @Override
        public void onDigitEntered(int totalDigits, char lastDigit, boolean last) {
            // totalDigits is the 1-based count of filled fields, so it must be 1 to 4 to index
            // pinDigits. A cleared field reports lastDigit 0, which is stored but triggers
            // nothing.
            pinDigits[totalDigits - 1] = lastDigit;
            if (lastDigit !=0) {
                // A complete PIN starts VERIFY_PIN (loader 6), with the progress indicator kept up
                // until its result. If the last field is filled while isPinComplete still reports
                // incomplete, the user is prompted and all fields are cleared.
                if(PaymentUtils.isPinComplete(pinDigits)){
                    showProgress(getString(R.string.branotia_progress_message_2));
                    PaymentUtils.hideKeyboard(getActivity(), pinFields[3]);
                    loaderManager.initLoader(6, null, loaderCallbacks).forceLoad();
                }
                else if (last) {
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                            "Please enter Password", null, true, null);
                    PinFieldHelper.clearFields(pinFields, 0);
                    pinFields[0].requestFocus();
                }
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<ApiResponse> loaderCallbacks = new LoaderManager.LoaderCallbacks<ApiResponse>() {
        @NonNull
        @Override
        public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
            // The loader calls requestWorker.fetch with its id in the background, and the id picks
            // the request.
            return new RequestLoader<>(getActivity(), id, args, requestWorker);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ApiResponse> loader, ApiResponse data) {
            // Results that arrive after closing, or with no activity, are dropped after hiding
            // progress.
            if (closing || getActivity() == null) {
                hideProgress();
                return;
            }
            int loaderId = loader.getId();
            loaderManager.destroyLoader(loaderId);
            // A null response keeps both values at -1. Except for the balance loader, -1 falls
            // into the generic failure branch below.
            int apiStatus = -1;
            int errorCode = -1;
            if (data != null) {
                apiStatus = data.getStatus();
                ApiError apiError = data.getError();
                if (apiError != null) {
                    errorCode = apiError.getCode();
                }
            }
            Map<String, String> result = null;
            // Balance results skip the status checks. The map is passed on only when the status is
            // 0, and null otherwise.
            if (loaderId == 11) {
                Log.i(logTag, "in onLoadFinished() GET_BALANCE STATUS : " + apiStatus);
                if (apiStatus == 0) {
                    result = (Map<String, String>) data.getData();
                }
                onBalanceLoaded(result);
            } else {
                // VERIFY_PIN keeps its progress indicator, because success goes straight on to
                // completion or to the verify dialog.
                if (loaderId != 6) {
                    hideProgress();
                }
                // These statuses end the attempt with a try-again dialog. The in-progress flag is
                // reset, and stored PIN data is cleared only before the RBI migration.
                if (apiStatus == -1 ||
                        apiStatus == 5 ||
                        apiStatus == 4 ||
                        apiStatus == 2 ||
                        apiStatus == 3) {
                    PaymentRequests.inProgress = false;
                    if (!prefs.getBoolean("branotia_migration_for_rbi",false)) {
                        PaymentUtils.clearPinData(prefs);
                    }
                    hideProgress();
                    DialogHelper.showDialog(getActivity(),
                            getString(R.string.branotia_alert_title),
                            getString(R.string.branotia_try_again), dialogListener,
                            true, 1);
                    return;
                }
                switch (loaderId) {
                    default:
                        break;
                    case 4: {
                        Log.i(logTag, "in onLoadFinished() COMPLETE_PAY STATUS : " + apiStatus);
                        PaymentRequests.inProgress = false;
                        pinUid = null;
                        if (apiStatus == 0) {
                            result = (Map<String, String>) data.getData();
                            // The migration state is read again after a successful payment, and
                            // the migration record is updated only when the bank's version is 3 or
                            // higher.
                            migratedForRbi = PaymentUtils.isMigratedForRbi(getActivity());
                            if(migratedForRbi && session.getBankInfo().getVersion() >= 3){
                                PaymentUtils.updateMigration(session,prefs);
                            }
                            onPaymentCompleted(result, logTag, privateKey);
                            // Once onPaymentCompleted has the key, all key material and the
                            // verification state are cleared.
                            cryptoObject = null;
                            secAccessToken = null;
                            serverPrivateKey = null;
                            privateKey =null;
                            pinVerified = false;
                        } else if (apiStatus == 1) {
                            final int errorSubCode = data.getErrorSubCode();
                            // Sub-codes 22 and 23 show a try-again dialog with no listener, and 23
                            // also clears stored PIN data. Any other sub-code is passed to
                            // handleFailure with the error code.
                            if (errorSubCode == 23 || errorSubCode == 22) {
                                if (errorSubCode == 23) {
                                    PaymentUtils.clearPinData(prefs);
                                }
                                DialogHelper.showDialog(getActivity(), getActivity().getString(R.string.branotia_alert_title),
                                        getActivity().getString(R.string.branotia_try_again), null, true, 1);
                            } else {
                                handleFailure(errorCode, isRepeatAuth);
                            }
                        }
                        break;
                    }
                    case 6: {
                        // The fields and pinDigits are cleared for every VERIFY_PIN result,
                        // whether or not it succeeded, so a retry starts empty.
                        PaymentUtils.hideKeyboard(getActivity(), pinFields[3]);
                        PinFieldHelper.clearFields(pinFields, 0);
                        pinFields[0].requestFocus();
                        Arrays.fill(pinDigits, '\0');
                        Log.i(logTag, "in onLoadFinished() STATUS : " + apiStatus);
                        if (apiStatus == 0) {
                            pinVerified = true;
                            Map<String, String> map = (Map<String, String>) data.getData();
                            if (map != null) {
                                serverPrivateKey = map.get("private_key_server_fragment");
                                // With no server fragment, the private key is decrypted locally
                                // using the server-supplied encryption_key; a key that can't be
                                // read fails the payment with 6504. After RBI PIN migration the
                                // account is instead treated as deactivated and the payment fails
                                // with 6505.
                                if (serverPrivateKey == null || serverPrivateKey.length() == 0) {
                                    if (!prefs.getBoolean("branotia_migration_for_rbi_pin",false)) {
                                        String encryptionKey = map.get("encryption_key");
                                        try {
                                            privateKey = PaymentUtils.decryptPref(prefs, "branotia_private_key", encryptionKey);
                                        } catch (DataException e) {
                                            e.printStackTrace();
                                            PaymentUtils.sendFailure(getActivity(), prefs, transactionId, session, null,
                                                    isRepeatAuth, canChangeAccount, true, "FAILED", "SDK",
                                                    6504, getString(R.string.branotia_payment_failed));
                                            return;
                                        }
                                        // The decrypted key is saved back through PaymentUtils
                                        // before completion goes on.
                                        PaymentUtils.savePrivateKey(prefs, privateKey, session);
                                    }else{
                                        PaymentError error = PaymentUtils.createError(
                                                isRepeatAuth,
                                                canChangeAccount,
                                                ErrorType.CUSTOMER_DEACTIVATED,
                                                getString(R.string.branotia_err_2511_01));
                                        PaymentUtils.sendFailure(getActivity(), prefs, transactionId,
                                                session, error, isRepeatAuth, canChangeAccount,
                                                false,
                                                "FAILED",
                                                "SERVER",
                                                6505,
                                                getString(R.string.branotia_payment_failed));
                                        return;
                                    }
                                }
                                // pinUid is replaced only when the response carries one.
                                if(map.get("pin_uid") != null){
                                    pinUid = map.get("pin_uid");
                                }
                            }
                            secAccessToken = prefs.getString("branotia_mk_accesstoken_sec","");
                            // The enroll checkbox is checked either by the enable-fingerprint
                            // button or by the re-enroll choice in the new-fingerprint dialog. A
                            // fresh signature key is then created and the user confirms it in
                            // FingerprintVerifyDialog, whose result arrives in
                            // onFingerprintCryptoReady.
                            if (PaymentUtils.isFingerprintSupported() && enrollFingerprintCheckBox != null && enrollFingerprintCheckBox.isChecked()) {
                                try {
                                    Signature signature = KeyStoreHelper.createSignature("mk_biometric_key",prefs);
                                    cryptoObject = new FingerprintManager.CryptoObject(signature);
                                    // The Handler is bound to the current thread's looper, so the
                                    // message defers showing the dialog until after onLoadFinished
                                    // has returned.
                                    new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message msg) {
                                            if (msg.what == 1) {
                                                hideProgress();
                                                if (getActivity() != null) {
                                                    FingerprintVerifyDialog fragment = new FingerprintVerifyDialog();
                                                    fragment.setCryptoObject(cryptoObject);
                                                    fragment.setListener(PinAuthFragment.this);
                                                    fragment.show(getActivity().getSupportFragmentManager(), "authentication_fp_verification_fragment");
                                                }
                                            }
                                            return true;
                                        }
                                    }).sendEmptyMessage(1);
                                } catch (Exception e) {
                                    hideProgress();
                                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                            getString(R.string.branotia_try_again), dialogListener, true, 1);
                                    return;
                                }
                            } else {
                                // Without enrollment the payment completes as a PIN payment, and
                                // choosing PIN-only removes the use-fingerprint preference first.
                                fingerprintStatus = "P";
                                if (fingerprintDisabled) {
                                    prefs.remove("branotia_use_fingerprint");
                                }
                                startFingerprintVerification();
                            }
                        } else if (apiStatus == 1) {
                            hideProgress();
                            // handleFailure runs only when the response carried an error code;
                            // otherwise only progress is hidden.
                            if (errorCode != -1) {
                                if (getActivity() != null) {
                                    handleFailure(errorCode, isRepeatAuth);
                                }
                            }
                        }
                        break;
                    }
                    case 7: {
                        Log.i(logTag, "in onLoadFinished() FORGOT_PIN STATUS : " + apiStatus);
                        // A successful forgot-PIN request ends the flow as cancelled, with code
                        // 5501 and a FORGOT_PIN error.
                        if (apiStatus == 0) {
                            PaymentError error = PaymentUtils.createError(
                                    isRepeatAuth,
                                    canChangeAccount,
                                    ErrorType.FORGOT_PIN,
                                    getString(R.string.branotia_forgot_pin_reason));
                            PaymentUtils.sendCancelled(getActivity(), prefs, transactionId, session,
                                    error, true, requestId, "CANCELLED",
                                    "SDK", 5501,
                                    error.getMessage());
                        } else if (apiStatus == 1) {
                            handleFailure(errorCode, isRepeatAuth);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ApiResponse> loader) {

        }
    };

    /**
     * Runs on the loader's background thread and reads the fragment's fields without copying them
     * first. An unknown request code returns null, which onLoadFinished treats as status -1.
     */
    private final RequestLoader.RequestFetcher<ApiResponse> requestWorker = new RequestLoader.RequestFetcher<ApiResponse>() {
        @Override
        public ApiResponse fetch(Context context, int requestCode, Bundle partData) {
            ApiResponse data = null;
            switch (requestCode) {
                case 4: {
                    Log.i(logTag, "loadInBackground COMPLETE_PAY");
                    final boolean useFingerPrint = prefs.getBoolean("branotia_use_fingerprint", false);

                    // Only a PIN-verified flow that received a server key fragment rebuilds
                    // privateKey from the server and local fragments. That flow then signs with a
                    // null Signature. Otherwise, when fingerprint is enabled on API 23 or later and
                    // no failed scan dropped cryptoObject, the signature it holds is passed instead.
                    if (pinVerified && serverPrivateKey != null && serverPrivateKey.length() > 0) {
                        // The combined key falls through to the shared completion call below.
                        privateKey = PaymentUtils.combineKeyFragments(serverPrivateKey, prefs.getString("branotia_pk_local_fragment", ""));
                    } else if (useFingerPrint && cryptoObject != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Signature signature = cryptoObject.getSignature();
                        data = PaymentRequests.completePayment(getActivity(), prefs, accessToken, transactionId,
                                merchantKey, sessionId, merchantName, session, privateKey, signature,
                                prefs.getString("branotia_mk_accesstoken_reg",""), fingerprintStatus, isTestMode, pinUid);
                        // break skips the shared completion call that follows.
                        break;
                    }
                    data = PaymentRequests.completePayment(getActivity(), prefs, accessToken,
                            transactionId, merchantKey, sessionId, merchantName,
                            session, privateKey, null, prefs.getString("branotia_mk_accesstoken_reg",""),
                            fingerprintStatus, isTestMode, pinUid);
                    break;
                }
                case 6: {
                    Log.i(logTag, "loadInBackground VERIFY_PIN");
                    // The auth JSON carries key-store information from KeyStoreHelper, and the PIN
                    // itself goes to verifyPin separately as the pinDigits array.
                    JSONObject authJson = AuthJsonBuilder.build(getActivity(),
                            prefs, session, transactionId, sessionId, isTestMode,null,KeyStoreHelper.getKeyInfo(getActivity(),prefs));
                    try {
                        authJson.put("customer_pin","");
                    } catch (JSONException jsonException) {
                        PaymentUtils.logException(logTag,jsonException);
                    }
                    data = apiClient.verifyPin(accessToken, authJson, pinDigits, null, merchantKey,clientId);
                    break;
                }
                case 7: {
                    Log.i(logTag, "loadInBackground FORGOT_PIN");
                    data = apiClient.forgotPin(accessToken, transactionId,
                            merchantKey, sessionId, clientId);
                    break;
                }
                case 11: {
                    Log.i(logTag, "loadInBackground GET_BALANCE");
                    // The amount is sent as a string, together with the currency, account info and
                    // payment data from the session.
                    data = apiClient.getBalance(accessToken, merchantKey,
                            clientId, session.getCustomerId(), String.valueOf(
                                    session.getPaymentDetails().getAmount()),
                            session.getCurrency(),
                            canChangeAccount, isTestMode,
                            session.getAccountInfo(), session.getPaymentData());
                    break;
                }

            }
            return data;
        }
    };
}
