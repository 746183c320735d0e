/*
 * Drives the OTP step of a payment flow as an Android fragment: it registers the customer when no
 * customer ID is stored, requests or resends an OTP, verifies the code the user types, and on
 * success opens the create-PIN screen. Registration also splits a fresh secret key and a new
 * private key into XOR shares, keeping one share of each locally and sending the other with the
 * request. Every server call goes through one LoaderManager: onCreateView or a button starts a
 * loader by numeric id, the shared fetcher builds the JSON request for that id and calls the API
 * client, and loaderCallbacks handles the response by id and status. Customer ID, registration
 * token and several preference flags are shared between these steps, and the flags written here
 * decide which request onCreateView starts the next time the screen opens.
 */
package branotia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minkasu.android.twofa.R;
import com.minkasu.android.twofa.model.MinkasuButton;
import com.minkasu.android.twofa.model.MinkasuEditText;
import com.minkasu.android.twofa.model.MinkasuTextView;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

public class VerifyOtpFragment extends BaseFragment {

    public static final String TAG = VerifyOtpFragment.class.getSimpleName() + "-Minkasu";

    /**
     * True only while a resend started by the resend button is pending; it makes loader 5 send a
     * resend operation instead of the plain request, and is cleared when that resend succeeds or
     * when the try-again dialog is shown.
     */
    public boolean resendInProgress = false;
    /**
     * Holds the base64 server share of the private key between building the registration request
     * and a successful registration response, which sets it back to null.
     */
    public String privateKeyServer = null;

    /**
     * Dispatches on the loader id: each case builds its request JSON and returns the API client's
     * response as is; an unknown id returns null, which onLoadFinished treats as status -1 and
     * answers with the try-again dialog.
     */
    public final RequestLoader.RequestFetcher<ApiResponse> loaderFactory = new RequestLoader.RequestFetcher<ApiResponse>() {
        @Override
        public ApiResponse fetch(Context context, int id, Bundle args) {
            // Loaded on every fetch, although the balance request does not use it.
            SessionParam[] sessionParams = KeyStoreHelper.loadSessionParams(getActivity(), prefs);
            org.json.JSONObject jsonInput;
            switch(id) {
                case 1:
                    Log.i(TAG, "loadInBackground GET_CUSTOMER_ID");
                    try {
                        //generate a random key CK
                        byte[] ck = CryptoUtils.generateSecretKey().getEncoded();

                        //split CK in two random parts (CK1 and CK2)
                        //persist one in local storage (unencrypted)
                        //attach the other to the JSON object
                        byte[] ck1 = new byte[ck.length];
                        // XOR split: each byte of CK becomes a random byte in ck1 and ck[i] ^
                        // ck1[i] in ck2, so both shares are needed to rebuild CK. Example: ck byte
                        // 0x5A with random 0x33 gives ck2 byte 0x69, and 0x33 ^ 0x69 gives back
                        // 0x5A.
                        byte[] ck2 = new byte[ck.length];
                        for (int i = 0; i < ck.length; i++) {
                            // The byte cast keeps the low eight bits, so a value of 255 is stored
                            // as -1.
                            ck1[i] = (byte) CryptoUtils.randomInt(256);
                            ck2[i] = (byte) (ck[i] ^ ck1[i]);
                        }

                        String base64StrLocal = Base64Utils.encode(ck1);
                        // The local share is kept in preferences, while the server share is sent
                        // as customer_encryption_key.
                        prefs.putString("branotia_base64StrLocal", base64StrLocal);
                        String base64StrServer = Base64Utils.encode(ck2);

                        //4. Throw away original encryption key
                        Arrays.fill(ck, (byte) 0);
                        // The arrays are zeroed only after both shares have been base64-encoded;
                        // zeroing first would encode zeros.
                        Arrays.fill(ck1, (byte) 0);
                        Arrays.fill(ck2, (byte) 0);

                        //5. Now generate ONE key pair
                        KeyPair keyPair = CryptoUtils.generateKeyPair();

                        //6. Take the private and the public key of the pair
                        PrivateKey privateKey = keyPair.getPrivate();
                        PublicKey publicKey = keyPair.getPublic();

                        //8. Now convert private key to byte array and split in two random parts
                        byte[] pkByteArray = privateKey.getEncoded();
                        // Same XOR split as for CK, applied to the encoded private key; the public
                        // key is sent whole.
                        byte[] pkByteArray1 = new byte[pkByteArray.length];
                        byte[] pkByteArray2 = new byte[pkByteArray.length];
                        for (int m = 0; m < pkByteArray.length; m++) {
                            pkByteArray1[m] = (byte) CryptoUtils.randomInt(256);
                            pkByteArray2[m] = (byte) (pkByteArray[m] ^ pkByteArray1[m]);
                        }

                        String skLocal = Base64Utils.encode(pkByteArray1);
                        // Also kept in the field so a successful registration response can set it
                        // back to null.
                        privateKeyServer = Base64Utils.encode(pkByteArray2);

                        //10. Throw away original private key
                        Arrays.fill(pkByteArray, (byte) 0);
                        // As above, the encoded strings are made before the byte arrays are
                        // zeroed.
                        Arrays.fill(pkByteArray1, (byte) 0);
                        Arrays.fill(pkByteArray2, (byte) 0);

                        //11. Now convert the PK to base64 string
                        String publicKeyBase64 = Base64Utils.encode(publicKey.getEncoded());
                        // The local private-key share is stored in preferences; only the server
                        // share goes into the request.
                        prefs.putString("branotia_pk_local_fragment", skLocal);

                        //12. Build the registration request
                        jsonInput = AuthJsonBuilder.createRegistrationJson(getActivity(), session, transactionId, customerRef,
                                clientId, "ENTRY", sessionParams);

                        //13. Attach these three values to the JSON object
                        jsonInput.put("customer_public_key", publicKeyBase64);
                        // The server's private-key share and the CK server share travel in the
                        // same request as the public key.
                        jsonInput.put("private_key_server_fragment", privateKeyServer);
                        jsonInput.put("customer_encryption_key", base64StrServer);

                        return apiClient.getCustomerId(accessToken, jsonInput, customerId);
                    } catch (Exception e) {
                        PaymentUtils.logException(TAG, e);
                        // onLoadFinished matches a status-1 response with code 100 for loader 1:
                        // it clears prefs and opens a dialog with request code 100, which
                        // onDialogResult turns into a failure event.
                        return new ApiResponse(1, 100);
                    }
                // A JSONException while adding the phone is only logged, and the request is still
                // sent without customer_phone.
                case 9:
                    Log.i(TAG, "loadInBackground CHANGE_PRIMARY_PHONE");
                    jsonInput = AuthJsonBuilder.createRequestJson(getActivity(), prefs, session, transactionId, customerRef,
                            clientId, "ENTRY", sessionParams);
                    try {
                        jsonInput.put("customer_phone", session.getContactInfo());
                    } catch (org.json.JSONException e1) {
                        PaymentUtils.logException(TAG, e1);
                    }
                    return apiClient.changePrimaryPhone(accessToken, jsonInput, customerId, regToken);
                case 5:
                    Log.i(TAG, "loadInBackground RESEND_OTP " + (resendInProgress ? "Retry OTP" : ""));
                    jsonInput = AuthJsonBuilder.createRequestJson(getActivity(), prefs, session, transactionId, customerRef,
                            clientId, "ENTRY", sessionParams);
                    // The resend from onCreateView runs with the flag false and sends the request
                    // as built; only a button-started resend drops customer_user_info and marks
                    // operation resend_otp.
                    if(resendInProgress) {
                        jsonInput.remove("customer_user_info");
                        try {
                            jsonInput.put("operation", "resend_otp");
                        } catch (org.json.JSONException e1) {
                            PaymentUtils.logException(TAG, e1);
                        }
                    }
                    return apiClient.resendOtp(accessToken, jsonInput, customerId, regToken);
                case 2:
                    Log.i(TAG, "loadInBackground VERIFY_OTP");
                    jsonInput = AuthJsonBuilder.createRequestJson(getActivity(), prefs, session, transactionId, customerRef,
                            clientId, "VERIFY_OTP_EVENT", sessionParams);
                    try {
                        // With no text the request is sent without customer_otp.
                        if(otpEditText.getText() != null)
                            jsonInput.put("customer_otp", otpEditText.getText().toString());
                    } catch (org.json.JSONException e1) {
                        PaymentUtils.logException(TAG, e1);
                    }
                    return apiClient.verifyOtp(accessToken, jsonInput, customerId, regToken);
                case 11:
                    Log.i(TAG, "loadInBackground GET_BALANCE");
                    // The amount is sent as its String.valueOf form, and the request is built from
                    // session values rather than the request JSON.
                    return apiClient.getBalance(accessToken, merchantKey, clientId, session.getCustomerId(),
                            String.valueOf(session.getPaymentDetails().getAmount()), session.getCurrency(), canChangeAccount, isTestMode, session.getAccountInfo(), session.getPaymentData());
                default:
                    return null;
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<ApiResponse> loaderCallbacks = new LoaderManager.LoaderCallbacks<ApiResponse>() {
        @NonNull
        @Override
        public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
            // Every loader id gets a RequestLoader that calls loaderFactory.fetch with that id.
            return new RequestLoader<>(getActivity(), id, args, loaderFactory);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ApiResponse> loader, ApiResponse data) {
            // When the fragment is closing or detached, only the progress is hidden; the loader is
            // left in place and no result is acted on.
            if (closing || getActivity() == null) {
                hideProgress();
                return;
            }

            int loaderId = loader.getId();
            // Destroying the finished loader first means a later initLoader with the same id
            // creates a new loader, so forceLoad sends a new request instead of reusing the old
            // one.
            loaderManager.destroyLoader(loaderId);
            // A null response keeps status and errorCode at -1, which falls into the try-again
            // branch below.
            int status = -1; // FAILED
            int errorCode = -1;
            ApiError error = null;
            if (data != null) {
                status = data.getStatus();
                error = data.getError();
                if (error != null) {
                    errorCode = error.getCode();
                }
            }

            // The balance request neither hides progress nor offers a retry; onBalanceLoaded
            // receives null for every status except 0. Status 0 implies data is non-null.
            if(loaderId == 11) {
                Log.i(TAG, "in onLoadFinished() GET_BALANCE STATUS : " + status);
                onBalanceLoaded(status == 0 ? (Map<String, String>) data.getData() : null);
            } else {
                hideProgress();
                // offer a retry in case of SDK exception, timeout or server issue
                if(status == -1 || status == 5 || status == 4 || status == 2 || status == 3) {
                    if(loaderId == 1) {
                        PaymentUtils.clearPrefs(prefs);
                    }
                    resendInProgress = false;
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_error_title),
                            getString(R.string.branotia_try_again), dialogListener, true, 1);
                    return;
                }
                switch (loaderId) {
                    case 1:
                        Log.i(TAG, "in onLoadFinished() GET_CUSTOMER_ID STATUS : " + status);
                        // Set for every registration response that gets past the retry check,
                        // including status 1, so onCreateView does not clear the stored customer
                        // data next time.
                        prefs.putBoolean("branotia_migration_for_rbi", true);
                        if (status == 0) {
                            try {
                                // A null map skips persisting but still counts as success: the key
                                // share is dropped and the repeat-auth balance fetch still starts.
                                Map<String, String> map = (Map<String, String>) data.getData();
                                if (map != null) {
                                    customerId = map.get("customer_id");
                                    String merchantName = map.get("merchant_name");
                                    regToken = map.get("mk_access_token_reg");
                                    session.setMerchantName(merchantName);
                                    prefs.putString("branotia_global_customer_id", map.get("global_customer_id"));

                                    //persist customer ID, merchant name and reg token
                                    prefs.putString("branotia_customer_id", customerId);
                                    prefs.putString("branotia_merchant_name", merchantName);
                                    prefs.putString("branotia_mk_accesstoken_reg", regToken);
                                    // With this flag set, the next onCreateView skips registration
                                    // and goes to the phone change or the OTP resend.
                                    prefs.putBoolean("branotia_hasCustomerID", true);
                                }

                                privateKeyServer = null;
                                //in repeat auth, fetch the balance
                                if(isRepeatAuth) {
                                    // Repeat-auth flows fetch the balance right after registration;
                                    // other flows skip it.
                                    loaderManager.initLoader(11, null, loaderCallbacks).forceLoad();
                                }
                            } catch (Exception e) {
                                PaymentUtils.logException(TAG, e);

                                //delete Customer ID and other params from preferences
                                PaymentUtils.clearPrefs(prefs);

                                DialogHelper.showDialog(getActivity(), getActivity().getString(R.string.branotia_alert_title),
                                        getActivity().getString(R.string.branotia_try_again), dialogListener,
                                        true, 1);

                            }
                        } else if (status == 1) {
                            if(data.getCode() == 100) {
                                PaymentUtils.clearPrefs(prefs);
                                DialogHelper.showDialog(getActivity(), getActivity().getString(R.string.branotia_alert_title),
                                        getActivity().getString(R.string.branotia_try_again), dialogListener,
                                        true, 100);
                            } else if(errorCode == 2524) {
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_err_2524), dialogListener, true, errorCode);
                            } else if (error != null) {
                                handleFailure(errorCode, isRepeatAuth);
                            }
                        }
                        break;
                    case 9:
                        Log.i(TAG, "in onLoadFinished() CHANGE_PRIMARY_PHONE STATUS : " + status);
                        if (status == 0) {
                            // Removing the flag means the next onCreateView goes to the resend
                            // branch instead of repeating the phone change.
                            prefs.remove("branotia_changePhone");
                            if(isRepeatAuth) {
                                // Repeat-auth flows also fetch the balance after a phone change.
                                loaderManager.initLoader(11, null, loaderCallbacks).forceLoad();
                            }
                        } else if (status == 1) {
                            handleFailure(errorCode, isRepeatAuth);
                        }
                        break;
                    case 5:
                        Log.i(TAG, "in onLoadFinished() RESEND_OTP STATUS : " + status);
                        if (status == 0) {
                            // Runs after every successful resend, including the automatic one at
                            // screen start; only a button-started resend also shows the
                            // confirmation dialog.
                            otpEditText.setText("");
                            otpEditText.requestFocus();
                            if(resendInProgress) {
                                resendInProgress = false;
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_resend_msg, PaymentUtils.formatPhoneNumber(session.getContactInfo())),
                                        null, true, null);
                            }
                        } else if (status == 1) {
                            if (errorCode == 2516) {
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_err_2516), dialogListener, true, errorCode);
                            } else if(errorCode == 2524) {
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_err_2524), dialogListener, true, errorCode);
                            } else {
                                handleFailure(errorCode, isRepeatAuth);
                            }
                        }
                        break;
                    case 2:
                        Log.i(TAG, "in onLoadFinished() VERIFY_OTP STATUS : " + status);
                        if (status == 0) {
                            // Boolean.parseBoolean gives false for a missing or non-"true" value,
                            // so a null map or absent key counts as no PIN set up.
                            Map<String, String> map = (Map<String, String>) data.getData();
                            boolean isPinSetup = false;
                            String pinUid = null;
                            String serverKeyFragment = null;

                            if(map != null) {
                                isPinSetup = Boolean.parseBoolean(map.get("is_pin_setup"));
                                pinUid = map.get("pin_uid");
                                if(isPinSetup) { // already pin added
                                    // The verified flag is stored only when a PIN already exists;
                                    // then onCreateView later starts no request for this customer.
                                    prefs.putBoolean("branotia_isVerified", true);
                                    serverKeyFragment = map.get("private_key_server_fragment");
                                }
                            }
                            prefs.putBoolean("branotia_is_pin_setup", isPinSetup);
                            prefs.putInt("branotia_pref_landing_screen_state", 2);
                            // The screen change is posted to resultHandler instead of run here, so
                            // the fragment transaction is committed outside onLoadFinished. The
                            // message carries the server key fragment, null unless a PIN is set
                            // up, and the PIN uid.
                            resultHandler.sendMessage(resultHandler.obtainMessage(1, new String[]{serverKeyFragment, pinUid}));
                        } else if (status == 1) {
                            if (errorCode == 2506) {
                                // The message text for this code depends on isRepeatAuth, and the
                                // non-repeat text includes the formatted phone number.
                                otpEditText.setText("");
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        isRepeatAuth ? getString(R.string.branotia_err_2506) : getString(R.string.branotia_err_2506_cards,
                                        PaymentUtils.formatPhoneNumber(session.getContactInfo())), dialogListener, true, errorCode);
                            } else if (errorCode == 2513) {
                                // Shown with no listener and no request code, so the user stays on
                                // this screen to enter a new code.
                                otpEditText.setText("");
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_err_2513), null, true, null);
                            } else if (errorCode == 2515) {
                                DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                                        getString(R.string.branotia_err_2515), dialogListener, true, errorCode);
                            } else {
                                handleFailure(errorCode, isRepeatAuth);
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ApiResponse> loader) {

        }
    };

    public final OtpInputWatcher.OtpInputCallback otpCallback = new OtpInputWatcher.OtpInputCallback() {
        @Override
        public void onOtpInput(int inputId, @NonNull char[] otp) {
            if (inputId == 1) {
                int counter = PaymentUtils.countDigits(otp);
                // Verify is enabled only while countDigits reports exactly six digits; any other
                // count disables it again.
                if (counter == 6) {
                    PaymentUtils.hideKeyboard(getActivity(), otpEditText);
                    PinFieldHelper.setButtonEnabled(true, verifyButton);
                } else {
                    PinFieldHelper.setButtonEnabled(false, verifyButton);
                }
            }
        }
    };

    // opens the create PIN screen once the OTP has been verified
    public final Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Only what 1, posted after a successful OTP verification, is handled; keys[0] is the
            // server key fragment, possibly null, and keys[1] the PIN uid.
            switch (msg.what) {
                case 1:
                    // If the activity is gone the message is consumed without changing screens.
                    if (getActivity() == null)
                        return true;
                    String[] keys = (String[]) msg.obj;
                    CreatePinFragment createPinFragment = CreatePinFragment.newInstance(session, keys[0], customerRef, keys[1]);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Existing fragments are removed before the create-PIN fragment replaces the
                    // placeholder and is added to the back stack under "createpin".
                    PaymentUtils.removeFragments(fm);
                    fm.beginTransaction()
                            .replace(R.id.fragment_placeholder, createPinFragment, "createpin")
                            .addToBackStack("createpin")
                            .commit();
                    break;
            }
            return true;
        }
    });

    /**
     * Assigned in onCreateView and reset to null in onDestroyView.
     */
    public OtpInputWatcher otpWatcher;
    public MinkasuEditText otpEditText;
    public MinkasuButton verifyButton;

    /**
     * Packs the payment session and session id into the fragment arguments under "CONFIG" and
     * "session_id".
     */
    public static VerifyOtpFragment newInstance(PaymentSession paymentSession, String sessionId) {
        VerifyOtpFragment verifyOtpFragment = new VerifyOtpFragment();
        Bundle args = new Bundle();
        args.putSerializable("CONFIG", paymentSession);
        args.putString("session_id", sessionId);
        verifyOtpFragment.setArguments(args);
        return verifyOtpFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With missing preferences, session or customer reference, no view is returned; the error
        // is reported to the listener only when a session exists, and the failure is logged to
        // analytics either way.
        if (prefs == null || session == null || PaymentUtils.isEmpty(customerRef)) {
            PaymentError paymentError = PaymentUtils.createError(isRepeatAuth, canChangeAccount, ErrorType.UNKNOWN_ERROR, getString(R.string.branotia_failed_retry));
            if (session != null) {
                PaymentUtils.reportError(session.getResultListener(), paymentError,
                        session.getPaymentId(), session.getExtras());
            }
            Analytics.getInstance().logPaymentStatus(getActivity(), transactionId, "FAILED", "SDK",
                    6502, getString(R.string.branotia_payment_failed));
            return null;
        }

        final View view = inflater.inflate(R.layout.mk_fragment_verify_otp, container, false);
        setupScreen(view, getString(R.string.branotia_toolbar_title) + "\n" + getString(R.string.branotia_toolbar_title1), "OTP_SCREEN");

        Analytics.getInstance().logEvent(transactionId, "FTU_SETUP_CODE_SCREEN", "ENTRY");

        boolean hasCustomerID = prefs.getBoolean("branotia_hasCustomerID", false);
        boolean verified = prefs.getBoolean("branotia_isVerified", false);
        boolean changePhone = prefs.getBoolean("branotia_changePhone", false);

        // if we have customer ID and not migrated for RBI
        if(hasCustomerID && !prefs.getBoolean("branotia_migration_for_rbi", false)) {
            // Clears the stored customer data along with the local ID and token, so the code below
            // starts registration.
            PaymentUtils.clearPrefs(prefs);
            customerId = null;
            regToken = null;
            hasCustomerID = false;
        }

        // Request order: a pending phone change comes first. An unverified customer gets an OTP
        // resend, and repeat-auth flows also get a balance fetch. A verified customer needs no request. A
        // missing customer ID starts registration.
        showProgress(getString(R.string.branotia_progress_message_1));
        if(hasCustomerID) {
            if (changePhone) {
                loaderManager.initLoader(9, null, loaderCallbacks).forceLoad();
            } else if(!verified) {
                // In repeat auth the balance fetch and the resend run as two separate loaders;
                // only the resend response hides the progress.
                if(isRepeatAuth) {
                    loaderManager.initLoader(11, null, loaderCallbacks).forceLoad();
                }
                loaderManager.initLoader(5, null, loaderCallbacks).forceLoad();
            } else {
                // A verified customer has nothing to request, so the progress shown just above is
                // hidden at once.
                hideProgress();
            }
        } else {
            loaderManager.initLoader(1, null, loaderCallbacks).forceLoad();
        }

        MinkasuTextView otpTextView = view.findViewById(R.id.lblOTP);
        otpTextView.setText(getString(R.string.branotia_lblOTP, PaymentUtils.formatPhoneNumber(session.getContactInfo())));

        MinkasuTextView quesTextView = view.findViewById(R.id.lblQuest);
        quesTextView.setText(getString(R.string.branotia_lbl_ptr_bank, session.getBankInfo().getBankName()));

        otpEditText = view.findViewById(R.id.txtOtp);
        PinFieldHelper.setupEditText(otpEditText);

        // Input id 1 matches the only id otpCallback acts on, and 6 is the OTP length the rest of
        // this code checks.
        otpWatcher = new OtpInputWatcher(1, otpEditText,
                null, 6, otpCallback);

        verifyButton = view.findViewById(R.id.btnVerifyOTP);
        // Starts disabled; otpCallback enables it once six digits are typed.
        PinFieldHelper.setButtonEnabled(false, verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only the text length of 6, not that every character is a digit.
                if (otpEditText == null || otpEditText.getText() == null || otpEditText.getText().length() != 6) {
                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_alert_title),
                            getString(R.string.branotia_otp_empty), null, true, null);
                } else {
                    showProgress(getString(R.string.branotia_progress_message_1));
                    loaderManager.initLoader(2, null, loaderCallbacks).forceLoad();
                }
            }
        });

        MinkasuButton btnResendOtp = view.findViewById(R.id.btnResendOTP);
        btnResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a resend is pending; the flag is cleared when the resend
                // succeeds or fails with the try-again alert.
                if (!resendInProgress) {
                    resendInProgress = true;
                    showProgress(getString(R.string.branotia_progress_message_1));
                    loaderManager.initLoader(5, null, loaderCallbacks).forceLoad();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are nulled here, so the background OTP read depends on the view
        // still existing; pause and resume skip a screen that has no view.
        otpEditText = null;
        verifyButton = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when onCreateView returned no view or the view has been destroyed.
        if (otpEditText == null) {
            return;
        }
        PaymentUtils.hideKeyboard(getActivity(), otpEditText);

        // The watcher is removed here and added back in onResume, so it is attached once and only
        // while the fragment is resumed.
        otpEditText.removeTextChangedListener(otpWatcher);
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (otpEditText == null) {
            return;
        }
        if(otpEditText.getText() != null) {
            int length = otpEditText.getText().length();
            otpEditText.setSelection(length);
            // A complete six-character code leaves the field unfocused with the keyboard hidden; a
            // shorter one gets focus back for typing.
            if (length == 6) {
                otpEditText.clearFocus();
                PaymentUtils.hideKeyboard(getActivity(), otpEditText);
            } else {
                otpEditText.requestFocus();
            }
        }
        otpEditText.addTextChangedListener(otpWatcher);
    }

    @Override
    public void onDialogResult(int requestCode, Object payload) {
        // Request code 100 comes from the registration dialog for a failed key or request build;
        // it ends the flow with a failure report, and any other code goes to the base class.
        if (requestCode == 100) {
            PaymentUtils.hideKeyboard(getActivity(), otpEditText);
            PaymentError paymentError = PaymentUtils.createError(isRepeatAuth, canChangeAccount, ErrorType.UNKNOWN_ERROR, getString(R.string.branotia_internal_error));
            PaymentUtils.sendFailure(getActivity(), prefs, transactionId, session,
                    paymentError, isRepeatAuth, canChangeAccount, true, "FAILED",
                    "SDK", 6503, getString(R.string.branotia_payment_failed));
        } else {
            super.onDialogResult(requestCode, payload);
        }
    }
}
