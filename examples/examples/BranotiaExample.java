/*
 * Robolectric test that drives PaymentAuthActivity against the test's server and prints each step.
 * open builds the merchant's PaymentSession, starts the activity and waits for its first requests.
 * typeOtp and the PIN loop type into whichever fragment current finds in the placeholder, then
 * wait again, so every step sees the previous step's results. Stored preferences carry over
 * between opens until the test clears them.
 */
package examples;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import branotia.PaymentAuthActivity;
import branotia.PaymentError;
import branotia.PaymentResultListener;
import branotia.PaymentSession;
import branotia.PreferenceStore;
import stubs.AuthServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the merchant's app against the authentication-server stand-in: a customer whose PIN is set
 * up on the stand-in registers, verifies the OTP the stand-in sent (after one wrong try) and reaches
 * the create-PIN screen; opened again, the payment screen takes the PIN and the payment completes.
 * Another customer enters wrong OTPs until the server refuses with 2506.
 * Run: mvn -B test -Dtest=BranotiaExample
 */
@RunWith(RobolectricTestRunner.class)
public class BranotiaExample {
    /**
     * Ids of the four single-digit PIN boxes in order; the loop below writes digit i of 1234 into
     * PIN_FIELDS[i].
     */
    private static final int[] PIN_FIELDS = {com.minkasu.android.twofa.R.id.txtPin1, com.minkasu.android.twofa.R.id.txtPin2,
            com.minkasu.android.twofa.R.id.txtPin3, com.minkasu.android.twofa.R.id.txtPin4};

    @Test
    public void run() throws Exception {
        try (AuthServerStandIn server = new AuthServerStandIn()) {
            server.setPin("customer-1", "1234");
            ActivityController<PaymentAuthActivity> first = open(server, "customer-1");
            // Guarantees a wrong first try: when the server sent 000000 the test types 111111,
            // otherwise 000000, so this OTP can never match.
            typeOtp(first, "000000".equals(server.otpFor("customer-1")) ? "111111" : "000000");
            typeOtp(first, server.otpFor("customer-1"));
            // A verified OTP is expected to put the fragment tagged createpin in place; if it is
            // missing, the next line throws and the test fails.
            Fragment createPin = first.get().getSupportFragmentManager().findFragmentByTag("createpin");
            System.out.println("screen: " + createPin.getClass().getSimpleName() + " (" + first.get().getTitle() + ")");
            // Finishing the first activity lets the next open start a fresh one for the same
            // customer, while the stored preferences stay.
            first.get().finish();

            ActivityController<PaymentAuthActivity> payment = open(server, "customer-1");
            System.out.println("screen: " + current(payment).getClass().getSimpleName() + ", typing PIN 1234");
            for (int i = 0; i < 4; i++) {
                // Each field is looked up afresh in the current fragment; nothing is clicked after
                // the fourth digit, so the wait below relies on the screen acting on a full PIN by
                // itself.
                EditText digit = current(payment).requireView().findViewById(PIN_FIELDS[i]);
                digit.setText("1234".substring(i, i + 1));
            }
            Await.until(() -> payment.get().isFinishing());
            // server.payments counts the completions the server recorded.
            System.out.println("stand-in verified the signature of " + server.payments.size() + " payment(s), balance "
                    + server.customer("customer-1").balance);

            // Clearing the stored preferences drops customer-1's stored customer id, so customer-2
            // starts from registration instead of reusing it.
            new PreferenceStore(RuntimeEnvironment.getApplication()).clear();
            ActivityController<PaymentAuthActivity> screen = open(server, "customer-2");
            // OTP_ATTEMPTS wrong OTPs use up every try, each chosen the same never-matching way as
            // customer-1's wrong try.
            for (int i = 0; i < AuthServerStandIn.OTP_ATTEMPTS; i++) {
                typeOtp(screen, "000000".equals(server.otpFor("customer-2")) ? "111111" : "000000");
            }
            // The last refusal leaves an alert open; its positive button reports a dialog result,
            // and BaseFragment.onDialogResult ends the payment for any request code other than 1,
            // which the wait then sees as the activity finishing.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Await.until(() -> screen.get().isFinishing());
        }
    }

    private static ActivityController<PaymentAuthActivity> open(AuthServerStandIn server, String customer) {
        // Each customer gets its own transaction id, such as txn-customer-1; the listener only
        // prints what the merchant would receive.
        PaymentSession session = new PaymentSession().setServerUrl(server.url()).setTransactionId("txn-" + customer)
                .setMerchantKey("merchant-key").setAccessToken("access-token").setClientId("client-1")
                .setCustomerId(customer).setContactInfo("9876543210").setCurrency("INR")
                .setBankInfo(new PaymentSession.BankInfo("Demo Bank", 3))
                .setPaymentDetails(new PaymentSession.PaymentDetails(10.0)).setPaymentData("order=42&amount=10.00")
                .setResultListener(new PaymentResultListener() {
                    @Override
                    public void onPaymentSuccess(Map<String, String> result, String paymentId, Map<String, String> extras) {
                        System.out.println("merchant: payment successful " + result);
                    }

                    @Override
                    public void onPaymentFailure(PaymentError error, String paymentId, Map<String, String> extras) {
                        System.out.println("merchant: payment failed, code " + error.getCode() + ": " + error.getMessage());
                    }
                });
        // The session travels as the CONFIG extra and the server-issued id as session_id, the same
        // keys BaseFragment reads from its arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentAuthActivity.class)
                .putExtra("CONFIG", session).putExtra("session_id", server.openSession(customer));
        // setup() takes the activity through create, start and resume, so its first fragment and
        // requests exist before the wait.
        ActivityController<PaymentAuthActivity> screen = Robolectric.buildActivity(PaymentAuthActivity.class, intent).setup();
        Await.requests(current(screen));
        // Prints null while the customer has no stored id.
        System.out.println(customer + ": customer id " + new PreferenceStore(screen.get()).getString("branotia_customer_id", null));
        return screen;
    }

    private static void typeOtp(ActivityController<PaymentAuthActivity> screen, String otp) {
        Fragment otpScreen = current(screen);
        System.out.println("typing OTP " + otp);
        EditText field = otpScreen.requireView().findViewById(com.minkasu.android.twofa.R.id.txtOtp);
        field.setText(otp);
        // The click starts the verify request; waiting on the loaders lets its answer and any
        // dialog reach the screen before the check below.
        otpScreen.requireView().findViewById(com.minkasu.android.twofa.R.id.btnVerifyOTP).performClick();
        Await.requests(otpScreen);
        // getLatestAlertDialog can return an earlier dialog, so only one still showing is printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    private static Fragment current(ActivityController<PaymentAuthActivity> screen) {
        // Looks the fragment up on every call, so callers reach the screen showing now rather than
        // one captured earlier.
        return screen.get().getSupportFragmentManager().findFragmentById(com.minkasu.android.twofa.R.id.fragment_placeholder);
    }
}
