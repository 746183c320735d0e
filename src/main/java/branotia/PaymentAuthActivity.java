/*
 * The entry activity, which picks the first screen of a payment and hosts it in
 * fragment_placeholder. On a fresh start it reads the session and session id from the intent. It
 * chooses the PIN screen when a PIN was set up, otherwise the OTP screen. A PIN screen that cannot
 * be built ends the payment as failed. A back press, or a screen that never got a view, closes the
 * activity.
 */
package branotia;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minkasu.android.twofa.R;

import branotia.core.data.DataException;

/**
 * The library's start. The merchant's app opens it with the PaymentSession as the "CONFIG" extra
 * and its session id as "session_id"; it shows the payment screen when the customer has a PIN,
 * else the registration/OTP screen.
 */
public class PaymentAuthActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_payment_auth);
        // On re-creation the fragment manager restores the screen already shown; adding another
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        PaymentSession session = (PaymentSession) getIntent().getSerializableExtra("CONFIG");
        String sessionId = getIntent().getStringExtra("session_id");
        PreferenceStore prefs = new PreferenceStore(this);
        Fragment screen;
        if (prefs.getBoolean("branotia_is_pin_setup", false)) {
            try {
                screen = PinAuthFragment.newInstance(this, prefs, session, sessionId);
            } catch (DataException e) {
                // Fails with code 6504 and status FAILED from source SDK, keeping the PIN data.
                // sendFailure tells the merchant's listener and finishes this activity.
                PaymentUtils.sendFailure(this, prefs, session.getTransactionId(), session, null, session.isRepeatAuth(),
                        session.isChangeAccountAllowed(), false, "FAILED", "SDK", 6504,
                        getString(R.string.branotia_payment_failed));
                return;
            }
        } else {
            screen = VerifyOtpFragment.newInstance(session, sessionId);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, screen).commit();
    }

    /** A screen that could not start (no session or customer) has reported why: it goes, and the payment screen closes. */
    @Override
    protected void onStart() {
        super.onStart();
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (screen != null && screen.getView() == null) {
            // commitNow removes the screen at once, before finish runs.
            getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
            finish();
        }
    }

    /** The screen hears that it is closing (event 1260), then the payment screen closes. */
    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Only BaseFragment screens hear the event; any other screen simply closes with the
        // activity.
        if (screen instanceof BaseFragment) {
            ((BaseFragment) screen).onCustomEvent(1260, null);
        }
        finish();
    }
}
