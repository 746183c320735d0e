/*
 * End-to-end tests of the OTP verification screen against the authentication server fixture. They
 * cover first registration with a split private key, registration without a server, blocked
 * customers, resend limits, wrong and expired OTPs, verification leading to PIN creation, phone
 * changes, balance display and a missing customer. A second open() in one test reuses the stored
 * preferences, so it takes the already-registered path. Results are read from the listener's
 * outcome list, the shown dialog and the PreferenceStore.
 */
package branotia;

import static com.minkasu.android.twofa.R.id.btnResendOTP;
import static com.minkasu.android.twofa.R.id.btnVerifyOTP;
import static com.minkasu.android.twofa.R.id.lblBalance;
import static com.minkasu.android.twofa.R.id.txtOtp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;

import stubs.AuthServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class VerifyOtpFragmentTest extends ScreenTestBase {

    private String wrongOtp() {
        // Always returns an OTP different from the server's: 000000, or 111111 if the real OTP
        // happens to be 000000.
        return "000000".equals(server.otpFor(CUSTOMER)) ? "111111" : "000000";
    }

    private void verify(String otp) {
        type(txtOtp, otp);
        click(btnVerifyOTP);
    }

    @Test
    public void firstOpenRegistersWithSplitKeys() throws Exception {
        open();
        AuthServerStandIn.Customer customer = server.customer(CUSTOMER);
        assertEquals(customer.id, prefs.getString("branotia_customer_id", null));
        assertEquals(customer.regToken, prefs.getString("branotia_mk_accesstoken_reg", null));
        assertEquals(server.merchantName, prefs.getString("branotia_merchant_name", null));
        assertTrue(prefs.getBoolean("branotia_migration_for_rbi", false));
        // The full private key is rebuilt from the server's fragment and the locally stored
        // fragment; signing with it and verifying against the registered public key proves that
        // the two halves together make up the registered key pair.
        String privateKey = PaymentUtils.combineKeyFragments(customer.serverFragment,
                prefs.getString("branotia_pk_local_fragment", ""));
        Signature verifier = Signature.getInstance(CryptoUtils.SIGNATURE_ALGORITHM);
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64Utils.decode(customer.publicKey))));
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(Base64Utils.decode(
                CryptoUtils.sign("data", CryptoUtils.toPrivateKey(Base64Utils.decode(privateKey))))));
        // The server's encryption key decodes to 32 bytes, and the locally stored value must not
        // be that same Base64 string.
        assertEquals(32, Base64Utils.decode(customer.encryptionKey).length);
        assertNotEquals(customer.encryptionKey, prefs.getString("branotia_base64StrLocal", null));
    }

    @Test
    public void registrationWithoutServerOffersRetryAndKeepsNothing() {
        // With the server closed before open(), registration fails, shows the retry dialog and
        // stores no key fragment.
        server.close();
        open();
        assertEquals(string(R.string.branotia_try_again), dialogMessage());
        assertNull(prefs.getString("branotia_pk_local_fragment", null));
        pressOk();
        assertFalse(screen.get().isFinishing());
        // Two further resends fail the same way while the activity stays open each time.
        for (int i = 0; i < 2; i++) {
            click(btnResendOTP);
            assertEquals(string(R.string.branotia_try_again), dialogMessage());
            pressOk();
        }
    }

    @Test
    public void internalRegistrationErrorFailsWith6503() {
        open();
        // Calls onDialogResult directly with 100 and null; the screen must report failure 6503 and
        // finish.
        current().onDialogResult(100, null);
        assertEquals(Collections.singletonList("failure 6503"), outcomes);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void blockedCustomerIsRefusedWith2524() {
        open();
        // Blocked after the first open registered the customer, so the second open meets the block
        // on the registered path; after prefs.clear() the third open meets it on the registration
        // path and stores no customer id.
        server.block(CUSTOMER);
        open();
        assertEquals(string(R.string.branotia_err_2524), dialogMessage());
        pressOk();
        assertEquals(Collections.singletonList("failure 2524"), outcomes);
        prefs.clear();
        open();
        assertEquals(string(R.string.branotia_err_2524), dialogMessage());
        assertNull(prefs.getString("branotia_customer_id", null));
    }

    @Test
    public void reopenSendsOtpAndResendButtonConfirms() {
        open();
        // Each open triggers a new OTP, so the value must change between the two opens.
        String first = server.otpFor(CUSTOMER);
        open();
        assertNotEquals(first, server.otpFor(CUSTOMER));
        assertNull(dialogMessage());
        // Every resend up to RESEND_LIMIT shows the confirmation with the phone masked to its last
        // four digits, 9876543210 becoming ******3210; one more resend is refused with 2516 and
        // the payment ends.
        for (int i = 0; i < AuthServerStandIn.RESEND_LIMIT; i++) {
            click(btnResendOTP);
            assertEquals(string(R.string.branotia_resend_msg, "******3210"), dialogMessage());
            dialog().dismiss();
        }
        click(btnResendOTP);
        assertEquals(string(R.string.branotia_err_2516), dialogMessage());
        pressOk();
        assertEquals(Collections.singletonList("failure 2516"), outcomes);
    }

    @Test
    public void verifiedOtpOpensCreatePinScreen() {
        server.setPin(CUSTOMER, "1234");
        open();
        // The verify button starts disabled; five digits typed and clicked give the empty-OTP
        // message, while the server's real OTP enables the button.
        assertFalse(view(btnVerifyOTP).isEnabled());
        verify("12345");
        assertEquals(string(R.string.branotia_otp_empty), dialogMessage());
        type(txtOtp, server.otpFor(CUSTOMER));
        assertTrue(view(btnVerifyOTP).isEnabled());
        click(btnVerifyOTP);
        // On success a CreatePinFragment is added under the createpin tag and receives the server
        // key fragment and a pin uid of PIN- followed by the customer id.
        BaseFragment createPin = (BaseFragment) screen.get().getSupportFragmentManager().findFragmentByTag("createpin");
        assertTrue(createPin instanceof CreatePinFragment);
        assertEquals(server.customer(CUSTOMER).serverFragment, createPin.requireArguments().getString("private_key_server_fragment"));
        assertEquals("PIN-" + server.customer(CUSTOMER).id, createPin.requireArguments().getString("pin_uid"));
        assertTrue(prefs.getBoolean("branotia_is_pin_setup", false));
        assertTrue(prefs.getBoolean("branotia_isVerified", false));
    }

    @Test
    public void wrongOtpRetriesThenFailsWith2506() {
        open();
        verify(wrongOtp());
        assertEquals(string(R.string.branotia_err_2513), dialogMessage());
        // A wrong OTP clears the field, so the next attempt starts empty.
        assertEquals("", ((TextView) view(txtOtp)).getText().toString());
        // Starts at 1 because the wrong attempt above counts, so OTP_ATTEMPTS wrong entries in
        // total lead to the final 2506 message.
        for (int i = 1; i < AuthServerStandIn.OTP_ATTEMPTS; i++) {
            verify(wrongOtp());
        }
        assertEquals(string(R.string.branotia_err_2506_cards, "******3210"), dialogMessage());
        pressOk();
        assertEquals(Collections.singletonList("failure 2506"), outcomes);
    }

    @Test
    public void expiredOtpFailsWith2515() {
        open();
        // Expired on the server after open(), so even the correct OTP is refused with 2515.
        server.expireOtp(CUSTOMER);
        verify(server.otpFor(CUSTOMER));
        assertEquals(string(R.string.branotia_err_2515), dialogMessage());
        pressOk();
        assertEquals(Collections.singletonList("failure 2515"), outcomes);
    }

    @Test
    public void pendingPhoneChangeIsSent() {
        open();
        // The pending-change flag with a new contact number makes the next open send that number
        // to the server and clear the flag.
        prefs.putBoolean("branotia_changePhone", true);
        session.setContactInfo("9123456789");
        open();
        assertEquals("9123456789", server.customer(CUSTOMER).phone);
        assertFalse(prefs.getBoolean("branotia_changePhone", false));
    }

    @Test
    public void repeatAuthShowsBalance() {
        session.setRepeatAuth(true);
        open();
        TextView balance = view(lblBalance);
        assertEquals(View.VISIBLE, balance.getVisibility());
        // With repeat auth on, the balance label is visible and shows 50000.00 in the balance
        // string.
        assertEquals(string(R.string.branotia_balance, "50000.00"), balance.getText().toString());
    }

    @Test
    public void missingCustomerIsReportedWithoutScreen() {
        // Without a customer id the activity finishes and reports failure code 0; a null session
        // also finishes it. hostAlone then runs the fragment, built with null and a session id,
        // through add, resume and pause in a host activity.
        session.setCustomerId(null);
        open();
        assertTrue(screen.get().isFinishing());
        assertEquals(Collections.singletonList("failure 0"), outcomes);
        session = null;
        open();
        assertTrue(screen.get().isFinishing());
        hostAlone(VerifyOtpFragment.newInstance(null, "session"));
    }
}
