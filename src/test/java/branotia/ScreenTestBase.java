/*
 * Shared Robolectric fixture for the payment-authentication screen tests. Each test gets a fresh
 * AuthServerStandIn, a PreferenceStore over the application context, a software key store and a
 * fully configured PaymentSession whose listener records outcomes as strings. open() launches
 * PaymentAuthActivity with that session and a server-issued session id, then waits for the shown
 * fragment's requests, so tests can assert on dialogs and preferences as soon as it returns. The
 * view, click, type and dialog helpers all act on whatever fragment sits in the placeholder, so
 * they only make sense after open(). Teardown closes the server, removes the key store and resets
 * the static in-progress flag.
 */
package branotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import examples.Await;
import stubs.AuthServerStandIn;
import stubs.SoftwareKeyStoreProvider;

/** Opens the library's start activity against the authentication-server stand-in. */
public abstract class ScreenTestBase {
    static final String CUSTOMER = "customer-1";
    AuthServerStandIn server;
    PreferenceStore prefs;
    PaymentSession session;
    ActivityController<PaymentAuthActivity> screen;
    /** What the merchant's listener heard: "success <result>" or "failure <code>". */
    final List<String> outcomes = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new AuthServerStandIn();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Installed for every test and removed in stopServer, so each test starts with the same
        // provider set.
        SoftwareKeyStoreProvider.install();
        // The session is built once per test and tests change it before calling open(), because
        // open() parcels whatever state the session has at that moment.
        session = new PaymentSession().setServerUrl(server.url()).setTransactionId("txn-1").setMerchantKey("mk")
                .setAccessToken("token").setClientId("client").setCustomerId(CUSTOMER).setContactInfo("9876543210")
                .setCurrency("INR").setBankInfo(new PaymentSession.BankInfo("Demo Bank", 3))
                .setPaymentDetails(new PaymentSession.PaymentDetails(10.0)).setPaymentData("order=42")
                .setResultListener(new PaymentResultListener() {
                    @Override
                    public void onPaymentSuccess(Map<String, String> result, String paymentId, Map<String, String> extras) {
                        // Outcomes are kept in arrival order, so comparing the whole list with a
                        // singleton also catches a duplicate or unexpected callback.
                        outcomes.add("success " + result);
                    }

                    @Override
                    public void onPaymentFailure(PaymentError error, String paymentId, Map<String, String> extras) {
                        outcomes.add("failure " + error.getCode());
                    }
                });
    }

    @After
    public void stopServer() {
        server.close();
        SoftwareKeyStoreProvider.uninstall();
        // PaymentRequests.inProgress is static and outlives the test, so it is reset here to keep
        // one test's flag out of the next test in the same JVM.
        PaymentRequests.inProgress = false;
    }

    void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentAuthActivity.class)
                .putExtra("CONFIG", session).putExtra("session_id", server.openSession(CUSTOMER));
        // The intent goes through a Parcel and back, so the activity gets unmarshalled copies of
        // the extras, as it would across processes, not the session object the test still holds.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading starts where writing stopped unless the position is rewound, so this reset must
        // come before createFromParcel.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // setup() runs create, start, post-create, resume and visible, so the first fragment is
        // attached when it returns.
        screen = Robolectric.buildActivity(PaymentAuthActivity.class, intent).setup();
        // The wait is skipped only when no fragment occupies the placeholder.
        if (current() != null) {
            Await.requests(current());
        }
    }

    /** A host other than the library's start: the screen is added, resumed and paused. */
    static void hostAlone(Fragment screen) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its views exist before the host is
        // paused.
        host.get().getSupportFragmentManager().beginTransaction().add(screen, null).commitNow();
        host.pause();
    }

    BaseFragment current() {
        // Returns null when fragment_placeholder is empty; the cast assumes every screen placed
        // there extends BaseFragment.
        return (BaseFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(com.minkasu.android.twofa.R.id.fragment_placeholder);
    }

    <T extends android.view.View> T view(int id) {
        return current().requireView().findViewById(id);
    }

    /** Clicks and waits for the requests it sent. */
    void click(int id) {
        // Kept before the click because the click may replace the current fragment, and the wait
        // must target the fragment that sent the requests.
        Fragment shown = current();
        view(id).performClick();
        Await.requests(shown);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        // Null both when no dialog was ever shown and when the latest one is no longer showing, so
        // tests can assert a dialog is absent; String.valueOf makes the message comparable with
        // resource strings.
        return dialog() == null || !dialog().isShowing() ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String string(int id, Object... args) {
        // Expectations are formatted from the app's own resources, so they follow its wording and
        // arguments.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
