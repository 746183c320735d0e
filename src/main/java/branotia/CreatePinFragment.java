/*
 * newInstance packs the session and three values into arguments. BaseFragment.onCreate reads
 * CONFIG into the shared fields, and onCreateView shows a single TextView, setting the activity
 * title and the screen name CREATE_PIN_SCREEN that trackEvent reports.
 */
package branotia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minkasu.android.twofa.R;

/**
 * The screen a verified OTP opens. It holds what creating a PIN would need (the server's key
 * fragment when a PIN already exists, the customer reference and the PIN uid); this library has
 * no create-PIN request, so the screen only says where the customer is.
 */
public class CreatePinFragment extends BaseFragment {

    public static CreatePinFragment newInstance(PaymentSession session, String serverKeyFragment, String customerRef,
                                                String pinUid) {
        CreatePinFragment fragment = new CreatePinFragment();
        // No session_id is put here, so this screen's sessionId stays null.
        Bundle args = new Bundle();
        args.putSerializable("CONFIG", session);
        args.putString("private_key_server_fragment", serverKeyFragment);
        args.putString("customer_ref", customerRef);
        args.putString("pin_uid", pinUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, so no layout resource is inflated.
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.branotia_create_pin_message);
        setupScreen(view, getString(R.string.branotia_create_pin_title), "CREATE_PIN_SCREEN");
        return view;
    }
}
