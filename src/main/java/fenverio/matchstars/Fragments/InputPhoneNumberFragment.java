/*
 * Collects a phone number through a country-code picker and registers it with AuthService. The
 * picker watches the phone field and enables the Next button only while it reports the number as
 * valid. Pressing it hides the keyboard, shows a blocking dialog and sends the full number with
 * its "+" prefix. On success the returned id and the number go into the session and
 * CheckSMSFragment replaces this screen. On failure an error snackbar appears and the user stays
 * here. The isResend argument only changes the button label.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.AuthService;

import kotlin.Unit;

public class InputPhoneNumberFragment extends Fragment implements View.OnClickListener {

    private CountryCodePicker mCountryCodePicker;

    private EditText mPhoneEditText;

    private Button mNextBtn;

    private SessionManager sessionManager;

    /**
     * Read in onCreate, which runs before onCreateView, so initView already sees the value.
     */
    private boolean isResend;

    public static InputPhoneNumberFragment newInstance(boolean isResend) {
        InputPhoneNumberFragment inputPhoneNumberFragment = new InputPhoneNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isResend", isResend);
        inputPhoneNumberFragment.setArguments(bundle);
        return inputPhoneNumberFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new SessionManager is created each time the view is built.
        sessionManager = new SessionManager();
        View view = inflater.inflate(R.layout.fragment_input_phone_number, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("isResend")) {
            isResend = getArguments().getBoolean("isResend");
        }
    }

    private void initView(@NonNull View view) {
        mCountryCodePicker = view.findViewById(R.id.countryCodePicker);
        mPhoneEditText = view.findViewById(R.id.editText_phone);
        mNextBtn = view.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);

        mCountryCodePicker.setNumberAutoFormattingEnabled(true);
        // Registering the field lets the picker format the number as it is typed, judge its
        // validity and build the full number read in sendSmS.
        mCountryCodePicker.registerCarrierNumberEditText(mPhoneEditText);
        // Every validity change toggles the Next button, so sendSmS only runs while the picker
        // considers the number valid.
        mCountryCodePicker.setPhoneNumberValidityChangeListener(isValid -> {
            mNextBtn.setEnabled(isValid);
        });

        if (isResend) {
            mNextBtn.setText(R.string.send_sms_again);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is registered with this listener.
        switch (v.getId()) {
            case R.id.btn_next:
                sendSmS();
                break;
        }
    }

    private void sendSmS() {
        // Hides the keyboard first. getView() must be non-null here, which holds because the click
        // comes from a view inside this fragment's layout.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String fullNumber = mCountryCodePicker.getFullNumberWithPlus();

        // Not cancelable, so the user cannot close it while the request is pending. The response
        // callback dismisses it on both success and error.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.message_processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        AuthService.INSTANCE.registerPhone(fullNumber, (id, error) -> {

            progressDialog.dismiss();
            if (error == null) {
                // The server-assigned id and the number are saved before leaving the screen.
                sessionManager.putKey("id", id);
                sessionManager.putKey("phoneNumber", fullNumber);
                // The pop is queued on the fragment manager and runs before the replace
                // transaction committed just after it, because both are queued in order.
                getActivity().getSupportFragmentManager().popBackStack();
                // CheckSMSFragment gets the full number, the picker's formatted version of it, and
                // the registration id. Its transaction is added to the back stack, so Back returns
                // from it.
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_for_fragment, CheckSMSFragment.newInstance(fullNumber, mCountryCodePicker.getFormattedFullNumber(), id), CheckSMSFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .commit();


            } else {
                // The error snackbar is anchored to parentView in this fragment's layout, and the
                // screen stays so the user can retry.
                Geral.showServiceErrorSnackBar(error, getView().findViewById(R.id.parentView));
            }

            return Unit.INSTANCE;
        });
    }

}
