/*
 * Robolectric tests of the PIN payment screen, driven through its views against a fake server held
 * by the base class. Each test verifies a customer, reopens the screen and then pays by PIN, by
 * fingerprint or through a stored legacy key. It then checks the reported outcomes, the last
 * payment the server recorded and the preference flags left behind. The fingerprint sensor is a
 * Robolectric shadow, so a test makes a touch succeed or fail on demand.
 */
package branotia;

import static com.minkasu.android.twofa.R.id.backup_container;
import static com.minkasu.android.twofa.R.id.btnChange;
import static com.minkasu.android.twofa.R.id.btnContinue;
import static com.minkasu.android.twofa.R.id.btnEnableFP;
import static com.minkasu.android.twofa.R.id.btnForgotPin;
import static com.minkasu.android.twofa.R.id.btnVerifyOTP;
import static com.minkasu.android.twofa.R.id.chkEnrollFingerPrint;
import static com.minkasu.android.twofa.R.id.fingerprintContainer;
import static com.minkasu.android.twofa.R.id.fingerprint_status;
import static com.minkasu.android.twofa.R.id.radioButton2;
import static com.minkasu.android.twofa.R.id.txtOtp;
import static com.minkasu.android.twofa.R.id.txtPin1;
import static com.minkasu.android.twofa.R.id.txtPin2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minkasu.android.twofa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import examples.Await;

@RunWith(RobolectricTestRunner.class)
public class PinAuthFragmentTest extends ScreenTestBase {
    /**
     * The four PIN box ids in entry order, the same order PinFieldHelper moves focus through.
     */
    private static final int[] PIN = {txtPin1, txtPin2, R.id.txtPin3, R.id.txtPin4};

    /** A registered, verified customer with PIN 1234, on the payment screen. */
    private void openPaymentScreen() {
        // The OTP is typed and verified on the first screen. The second open then brings up the
        // screen for the now verified customer.
        server.setPin(CUSTOMER, "1234");
        open();
        type(txtOtp, server.otpFor(CUSTOMER));
        click(btnVerifyOTP);
        open();
    }

    private void typePin(String pin) {
        // The fragment is captured before typing, so the wait below refers to the fragment that
        // received the PIN even if the last digit changes which one is current.
        BaseFragment shown = current();
        for (int i = 0; i < PIN.length; i++) {
            // Takes one character per box, so pin must be at least four characters long or
            // substring throws.
            type(PIN[i], pin.substring(i, i + 1));
        }
        Await.requests(shown);
    }

    private ShadowFingerprintManager sensor() {
        // Reports hardware present and one enrolled fingerprint, so the screen finds a usable
        // sensor.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    private void touch(ShadowFingerprintManager sensor) {
        BaseFragment shown = current();
        sensor.authenticationSucceeds();
        Await.requests(shown);
    }

    private String customerPrivateKey() {
        // Joins the server's fragment with the locally stored one. A missing local fragment is
        // passed as an empty string.
        return PaymentUtils.combineKeyFragments(server.customer(CUSTOMER).serverFragment,
                prefs.getString("branotia_pk_local_fragment", ""));
    }

    private JSONObject lastPayment() {
        return server.payments.get(server.payments.size() - 1);
    }

    @Test
    public void pinPaysWithKeyRebuiltFromFragments() throws Exception {
        openPaymentScreen();
        assertTrue(current() instanceof PinAuthFragment);
        // The PIN backup area must be visible before any digit is typed. Afterwards exactly one
        // outcome arrives, and it names payment P1.
        assertEquals(View.VISIBLE, view(backup_container).getVisibility());
        typePin("1234");
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0).contains("payment_id=P1"));
        assertEquals("customer_key", lastPayment().getString("signed_with"));
        assertEquals("P", lastPayment().getString("fingerprint_status"));
        assertTrue(prefs.getBoolean("branotia_migration_for_rbi_pin", false));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void deleteMovesBackAndWrongPinFailsPayment() {
        openPaymentScreen();
        type(txtPin1, "9");
        // A digit in box 1 and then a delete in the still-empty box 2 take the onDeleteKey path:
        // box 1 is cleared and regains focus.
        view(txtPin2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(view(txtPin1).hasFocus());
        assertEquals("", ((TextView) view(txtPin1)).getText().toString());
        typePin("9999");
        // The wrong PIN ends the payment with this one outcome and nothing else.
        assertEquals(Collections.singletonList("failure 2512"), outcomes);
    }

    @Test
    public void legacyKeyStoreThenRbiPinMigration() throws Exception {
        sensor();
        openPaymentScreen();
        server.useLegacyKeyStore(CUSTOMER);
        // Rebuilds the AES key from the server's encryption fragment and the local one, then seals
        // the private key under it in the stored layout of IV followed by ciphertext.
        byte[] ck = Base64Utils.decode(PaymentUtils.combineKeyFragments(server.customer(CUSTOMER).encryptionKey,
                prefs.getString("branotia_base64StrLocal", "")));
        // A fresh random 12-byte IV for this encryption, because GCM must not reuse an IV with the
        // same key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ck, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(customerPrivateKey().getBytes(StandardCharsets.UTF_8));
        // For a private key of n bytes, sealed is n + 16 bytes (the 128-bit tag), so stored is n +
        // 28 bytes.
        byte[] stored = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, stored, 0, 12);
        System.arraycopy(sealed, 0, stored, 12, sealed.length);
        prefs.putString("branotia_private_key", Base64Utils.encode(stored));
        prefs.putBoolean("branotia_use_fingerprint", true);
        // With the fingerprint flag and a biometric key in place, the screen opens on fingerprint.
        // The next call fails it so that the PIN path can be taken instead.
        KeyStoreHelper.createSignature("mk_biometric_key", prefs);
        open();
        ((PinAuthFragment) current()).onFingerprintFailure(false, "Too many attempts");
        click(R.id.btnEnterPin);
        typePin("1234");
        assertEquals(1, server.payments.size());
        assertTrue(outcomes.get(0).startsWith("success"));
        assertEquals("customer_key", lastPayment().getString("signed_with"));
        // After the migrated PIN payment, a second PIN attempt is refused with 6505 and never
        // reaches the server, since the payment count stays at one.
        open();
        typePin("1234");
        assertEquals("failure 6505", outcomes.get(1));
        assertEquals(1, server.payments.size());
    }

    @Test
    public void unreadableLegacyKeyFailsWith6504() {
        openPaymentScreen();
        server.useLegacyKeyStore(CUSTOMER);
        // An arbitrary 40-byte value replaces the sealed key, so the PIN attempt must stop with
        // 6504 before any payment is sent.
        prefs.putString("branotia_private_key", Base64Utils.encode(new byte[40]));
        typePin("1234");
        assertEquals(Collections.singletonList("failure 6504"), outcomes);
        assertTrue(server.payments.isEmpty());
    }

    @Test
    public void refusedCompletionSubCodes() {
        openPaymentScreen();
        // Sub-code 22 shows the retry dialog and keeps the PIN set up. Sub-code 23 shows the same
        // dialog but clears the setup flag. Neither produces an outcome.
        server.refuseNextPayment(22);
        typePin("1234");
        assertEquals(string(R.string.branotia_try_again), dialogMessage());
        assertTrue(prefs.getBoolean("branotia_is_pin_setup", false));
        server.refuseNextPayment(23);
        typePin("1234");
        assertEquals(string(R.string.branotia_try_again), dialogMessage());
        assertFalse(prefs.getBoolean("branotia_is_pin_setup", false));
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void failedRequestWipesPinDataOnlyBeforeMigration() {
        openPaymentScreen();
        // With the server closed the request fails. While the migration flag is set, the PIN setup
        // survives the failure; once the flag is cleared, the same failure wipes it and resets the
        // in-progress flag.
        server.close();
        typePin("1234");
        assertEquals(string(R.string.branotia_try_again), dialogMessage());
        assertTrue(prefs.getBoolean("branotia_is_pin_setup", false));
        prefs.putBoolean("branotia_migration_for_rbi", false);
        typePin("1234");
        assertFalse(prefs.getBoolean("branotia_is_pin_setup", false));
        assertFalse(PaymentRequests.inProgress);
    }

    @Test
    public void authModeFollowsPrefsAndKeystore() throws Exception {
        sensor();
        openPaymentScreen();
        // Fingerprint is preferred but no biometric key exists yet, so the fingerprint area shows
        // along with a dialog that has a continue button.
        prefs.putBoolean("branotia_use_fingerprint", true);
        open();
        assertEquals(View.VISIBLE, view(fingerprintContainer).getVisibility());
        assertTrue(dialog().findViewById(btnContinue) != null);
        // Once the key exists, the PIN backup and the enable-fingerprint button are hidden, and
        // the label names the merchant.
        KeyStoreHelper.createSignature("mk_biometric_key", prefs);
        open();
        assertEquals(View.GONE, view(backup_container).getVisibility());
        assertEquals(View.GONE, view(btnEnableFP).getVisibility());
        assertEquals(string(R.string.branotia_lbl_pay_use_fp, server.merchantName),
                ((TextView) view(R.id.lblauthpaymsg)).getText().toString());
        // Clearing the migration flag and reopening sets the GCM cipher update flag and brings the
        // continue dialog back.
        prefs.putBoolean("branotia_migration_for_rbi", false);
        open();
        assertTrue(prefs.getBoolean("branotia_AES_GCM_cipher_bm_update", false));
        assertTrue(dialog().findViewById(btnContinue) != null);
    }

    @Test
    public void migratedFingerprintPaysInOnePass() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        openPaymentScreen();
        prefs.putBoolean("branotia_use_fingerprint", true);
        KeyStoreHelper.createSignature("mk_biometric_key", prefs);
        // The server is given this device's biometric public key, so one successful touch can sign
        // the payment.
        server.customer(CUSTOMER).fingerprintKey = prefs.getString("branotia_biometric_public_key", null);
        open();
        // The failed touch below is still reported after a pause and resume, which shows the
        // sensor is listened to again once the screen resumes.
        screen.pause().resume();
        sensor.authenticationFails();
        assertEquals(string(R.string.branotia_fp_not_recognized), ((TextView) view(fingerprint_status)).getText().toString());
        touch(sensor);
        assertTrue(outcomes.get(0).startsWith("success"));
        assertEquals("fingerprint_key", lastPayment().getString("signed_with"));
        assertEquals("F", lastPayment().getString("fingerprint_status"));
    }

    @Test
    public void legacyFingerprintPaysInTwoPasses() throws Exception {
        ShadowFingerprintManager sensor = sensor();
        openPaymentScreen();
        // Legacy setup: an AES key under the old alias encrypts a JSON holding the private key and
        // a token, stored with its CBC IV. The migration flag is cleared so the screen must
        // migrate before paying.
        SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setKeyEntry("mk_fingerPrint_key", key, null, null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String json = new JSONObject().put("private_key", customerPrivateKey()).put("mk_accesstoken_sec", "sec").toString();
        prefs.putString("branotia_fingerprint_json", Base64Utils.encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8))));
        prefs.putString("branotia_iv", Base64Utils.encode(cipher.getIV()));
        prefs.putBoolean("branotia_use_fingerprint", true);
        prefs.putBoolean("branotia_migration_for_rbi", false);
        session.setSignatureRequired(true);
        open();
        touch(sensor);
        // The first touch gives no outcome. The second gives a signed payment, registers the new
        // biometric public key with the server, sets the migration flag and removes the legacy
        // JSON.
        assertTrue(outcomes.isEmpty());
        touch(sensor);
        assertTrue(outcomes.get(0).contains("payment_signature="));
        assertEquals("fingerprint_key", lastPayment().getString("signed_with"));
        assertEquals(prefs.getString("branotia_biometric_public_key", null), server.customer(CUSTOMER).fingerprintKey);
        assertTrue(prefs.getBoolean("branotia_migration_for_rbi", false));
        assertNull(prefs.getString("branotia_fingerprint_json", null));
    }

    @Test
    public void enabledFingerprintPaysNow() {
        ShadowFingerprintManager sensor = sensor();
        openPaymentScreen();
        // Enabling fingerprint ticks the enrol box. After the PIN, the verification fragment
        // appears, and one touch completes the payment and enrols the key with the server.
        click(btnEnableFP);
        assertTrue(((CheckBox) view(chkEnrollFingerPrint)).isChecked());
        typePin("1234");
        Await.until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("authentication_fp_verification_fragment") != null);
        touch(sensor);
        assertTrue(outcomes.get(0).startsWith("success"));
        assertTrue(prefs.getBoolean("branotia_use_fingerprint", false));
        assertEquals(prefs.getString("branotia_biometric_public_key", null), server.customer(CUSTOMER).fingerprintKey);
    }

    @Test
    public void newFingerprintDialogReenrollsOrDropsFingerprint() {
        sensor();
        openPaymentScreen();
        prefs.putBoolean("branotia_use_fingerprint", true);
        open();
        // Continuing with the default choice ticks the enrol box. Choosing radioButton2 first
        // leaves it unticked, and the PIN payment then turns the fingerprint preference off.
        dialog().findViewById(btnContinue).performClick();
        assertTrue(((CheckBox) view(chkEnrollFingerPrint)).isChecked());
        open();
        dialog().findViewById(radioButton2).performClick();
        dialog().findViewById(btnContinue).performClick();
        assertFalse(((CheckBox) view(chkEnrollFingerPrint)).isChecked());
        typePin("1234");
        assertTrue(outcomes.get(0).startsWith("success"));
        assertFalse(prefs.getBoolean("branotia_use_fingerprint", false));
    }

    @Test
    public void forgotPinCancelsWith5501() {
        openPaymentScreen();
        view(btnForgotPin).performClick();
        // The fragment is captured after the click but before confirming, because confirming
        // starts the request that is awaited.
        BaseFragment shown = current();
        pressOk();
        Await.requests(shown);
        assertEquals(Collections.singletonList("failure 5501"), outcomes);
        assertFalse(prefs.getBoolean("branotia_is_pin_setup", false));
    }

    @Test
    public void changeAccountRegistersAgain() {
        // Repeat auth with account change allowed shows the balance label. Confirming a change
        // returns to OTP verification under a different customer id.
        session.setRepeatAuth(true).setChangeAccountAllowed(true);
        openPaymentScreen();
        assertEquals(View.VISIBLE, view(R.id.lblBalance).getVisibility());
        String oldCustomer = prefs.getString("branotia_customer_id", null);
        view(btnChange).performClick();
        pressOk();
        Await.until(() -> current() instanceof VerifyOtpFragment && prefs.getString("branotia_customer_id", null) != null);
        Await.requests(current());
        assertFalse(oldCustomer.equals(prefs.getString("branotia_customer_id", null)));
    }

    @Test
    public void closeStopsSensorAndDismissesVerifyDialog() {
        ShadowFingerprintManager sensor = sensor();
        openPaymentScreen();
        click(btnEnableFP);
        typePin("1234");
        Await.until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("authentication_fp_verification_fragment") != null);
        // Pressing back while the verification fragment shows dismisses it and finishes the
        // activity with no outcome. The shadow then throws on a touch, which shows that no
        // authentication is still listening.
        screen.get().onBackPressed();
        Await.until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("authentication_fp_verification_fragment") == null);
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(screen.get().isFinishing());
        assertTrue(outcomes.isEmpty());
    }
}
