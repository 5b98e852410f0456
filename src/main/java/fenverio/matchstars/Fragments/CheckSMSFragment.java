/*
 * Checks the six-character SMS code sent to a phone number, with one field per character. The
 * fragment is its own click, text, focus and key listener for all six fields. onFocusChange
 * records the focused index in currentEditText, and afterTextChanged and onKey use that index to
 * move focus forward on input and back on deletion. Continue joins the fields in order and sends
 * them with the stored id and phone number to AuthService. On success it marks the phone verified
 * and swaps in the registration form, while resend returns to phone entry.
 */
package fenverio.matchstars.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.AuthService;

import kotlin.Unit;

public class CheckSMSFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    //region Variables Definition
    int numberOfEdittexts = 6;
    /**
     * Index into editTexts of the field that last reported a focus change. afterTextChanged and
     * onKey act on it, since the text callback does not receive the field itself.
     */
    int currentEditText = 0;
    private String formatedPhoneNumber;
    private String phoneNumber;



    private boolean allNotEmpty;
    private String id;
    private SessionManager sessionManager;
    private TextView mResendTx;
    private EditText mEditTextone;
    private EditText mEditTexttwo;
    private EditText mEditTextthree;
    private EditText mEditTextfour;
    private EditText mEditTextfive;
    private EditText mEditTextSix;
    private Button mContinueBtn;
    private TextView mPhoneTitle;
    private LinearLayout mOtpLayout;
    EditText[] editTexts = new EditText[numberOfEdittexts];

    //endregion



    //region Lifecycle Methods

    public static Fragment newInstance(String phoneNumber, String phoneNumberFormated, String id) {
        // Phone, formatted phone and id are passed as fragment arguments so they survive
        // recreation. onCreate reads them back.
        Fragment fragment = new CheckSMSFragment();

        Bundle bundle = new Bundle();
        bundle.putString("phone", phoneNumber);
        bundle.putString("phoneFormated", phoneNumberFormated);
        bundle.putString("id", id);

        fragment.setArguments(bundle);
        return fragment;
    }

    //endregion



    //region View Lifecycle

    /**
     * Método que ao executar instancia as variaveis
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.id = getArguments().getString("id");
            // The leading space separates the number from the title text it is appended to in
            // initView. The id and raw number are kept for checkCode.
            this.formatedPhoneNumber = " " + getArguments().getString("phoneFormated");
            this.phoneNumber = getArguments().getString("phone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sessionManager = new SessionManager();

        View view = inflater.inflate(R.layout.fragment_check_sm, container, false);
        initView(view);

        return view;
    }


    private void initView(final @NonNull View view) {
        // Array order fixes both the focus sequence and the order in which checkCode joins the
        // characters.
        editTexts[0] = mEditTextone = view.findViewById(R.id.editTextone);
        editTexts[1] = mEditTexttwo = view.findViewById(R.id.editTexttwo);
        editTexts[2] = mEditTextthree = view.findViewById(R.id.editTextthree);
        editTexts[3] = mEditTextfour = view.findViewById(R.id.editTextfour);
        editTexts[4] = mEditTextfive = view.findViewById(R.id.editTextfive);
        editTexts[5] = mEditTextSix = view.findViewById(R.id.editTextSix);
        mOtpLayout = view.findViewById(R.id.layout_otp);
        mContinueBtn = view.findViewById(R.id.btn_continue);
        mContinueBtn.setOnClickListener(this);
        mResendTx = view.findViewById(R.id.tx_resend);
        mResendTx.setOnClickListener(this);
        mPhoneTitle = view.findViewById(R.id.phoneTitle);
        Spannable spannableString = new SpannableString(formatedPhoneNumber);
        // Colors the whole appended number, leading space included.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dark_yellow)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneTitle.append(spannableString);

        // All six fields share these three listeners, so each callback works out the field from
        // currentEditText or from the view passed in.
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(this);
            editText.setOnFocusChangeListener(this);
            editText.setOnKeyListener(this);
        }
    }

    //endregion

    //region Listener Callbacks Methods

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                checkCode();
                break;
            case R.id.tx_resend:
                resendSms();
                break;
        }
    }

    /**
     * Método que valida e verifica o código SMS
     */
    private void checkCode() {
        // Nothing is sent while any field is empty.
        if (validateFields()) {
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.message_processing));
            progressDialog.show();

            StringBuilder builder=new StringBuilder();
            // Example: fields holding 1, 2, 3, 4, 5 and 6 yield the code "123456".
            for (EditText editText : editTexts) {
                builder.append(editText.getText().toString());
            }

            // The callback is a Kotlin function type returning Unit, hence Unit.INSTANCE. A null
            // error means the code was accepted.
            AuthService.INSTANCE.checkPhoneCode(id, phoneNumber, builder.toString(), error -> {
                progressDialog.dismiss();
                if (error == null) {
                    // Stored in the session before the screen is left.
                    sessionManager.putKey("phoneVerified", "verified");
                    //Vai para o formulário de registro
                    if (isAdded())
                        goToRegistryForm();
                } else if (getView() == null) {
                    // The screen was left while the code was checked: there is nothing to show it on.
                } else if (error.getCode() == 400) {
                    // HTTP 400 is shown as an invalid code. Every other error goes to the generic
                    // service error snackbar.
                    Geral.showSnackbar(getView().findViewById(R.id.parentView), getString(R.string.invalid_code));
                } else Geral.showServiceErrorSnackBar(error, getView().findViewById(R.id.parentView));
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Método que valida os dados do usuário
     *
     * @return Retorna true em caso de validação válida, ou false em contrário
     */
    private boolean validateFields() {
        // Returns false at the first empty field. This is the same rule afterTextChanged uses to
        // enable the button.
        for (EditText editText : editTexts) {
            if (editText.getText().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Método que solicita um reenvio do SMS
     */
    private void resendSms() {
        // Clears the stored phone number and id before going back to phone entry.
        sessionManager.remove("phoneNumber");
        sessionManager.remove("id");
        //Volta para o fragment de inserir número de telefone
        getActivity().getSupportFragmentManager().popBackStack();

        // The top back stack entry is popped, and a fresh phone entry screen is shown in the same
        // container and added to the back stack.
        getActivity().getSupportFragmentManager().
                beginTransaction().
                replace(R.id.frame_for_fragment, InputPhoneNumberFragment.newInstance(true)).
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                addToBackStack(null).
                commit();
    }

    /**
     * Método que leva o usuário para a tela de registro
     */
    private void goToRegistryForm() {
        // Pops the top back stack entry, then shows the registration form in the same container
        // with its own back stack entry.
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_for_fragment, new RegisterFormFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // hasFocus is not checked, so both gaining and losing focus set the index to that field.
        switch (view.getId()) {
            case R.id.editTextone:
                currentEditText = 0;
                break;
            case R.id.editTexttwo:
                currentEditText = 1;
                break;
            case R.id.editTextthree:
                currentEditText = 2;
                break;
            case R.id.editTextfour:
                currentEditText = 3;
                break;
            case R.id.editTextfive:
                currentEditText = 4;
                break;
            case R.id.editTextSix:
                currentEditText = 5;
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Delete on an already empty field changes no text, so afterTextChanged does not fire and
        // focus moves back here instead. Example: Delete in empty index 2 focuses index 1.
        // Returning false lets the field still handle the key.
        if (keyCode == KeyEvent.KEYCODE_DEL && ((EditText) view).getText().length() == 0 && currentEditText > 0) {
            editTexts[currentEditText - 1].requestFocus();
        }
        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Example: typing into index 2 gives length 1 and focuses index 3, while clearing index 2
        // gives length 0 and focuses index 1. Other lengths leave focus where it is.
        if (editable.length() == 1) {
            //move to next edit text if not already on the last one
            if (currentEditText != (numberOfEdittexts - 1))
                editTexts[currentEditText + 1].requestFocus();
        } else if (editable.length() == 0) {
            if (currentEditText != 0)
                editTexts[currentEditText - 1].requestFocus();
        }
        //check whether all fields are filled or not
        allNotEmpty = true;
        // Stops at the first empty field, which leaves allNotEmpty false.
        for (EditText editText : editTexts) {
            if (editText.getText().length() < 1) {
                allNotEmpty = false;
                break;
            }
        }
        //if fields are filled on the last one hide the keyboard, and make button active
        if (allNotEmpty && currentEditText == 5) {
            // The keyboard is hidden only when all fields are filled and the last field, index 5,
            // is current.
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        // The button state is recomputed on every text change, so it is enabled only while all six
        // fields hold text.
        mContinueBtn.setEnabled(allNotEmpty);
    }

    //endregion

}
