/*
 * Collects sign-up data (name, email, password with confirmation, birthday, height and gender),
 * checks it locally and registers the account. Pressing next runs subbmitForm, which clears old
 * errors and calls validateFields. Only when that passes does it ask LocationHandler for
 * coordinates, and submit then builds a Usuario and sends it through AuthService.signUp. On
 * success the user goes into the session and the local table, the GCM token is registered, the
 * login is saved and the photo step replaces this form. The birthday comes from a popup picker
 * whose callback fills the field and the date that validation and submission read.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bruce.pickerview.popwindow.DatePickerPopWin;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.LocationHandler;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.StatureEditText;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.servico.AuthService;
import fenverio.matchstars.servico.TokenService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for the next button and the birthday field, and as the picker's
 * listener, so a picked date lands in date.
 */
public class RegisterFormFragment extends Fragment implements View.OnClickListener, DatePickerPopWin.OnDatePickedListener {
    private SessionManager sessionManager;
    private TextInputEditText mFirstNameEt, mEmailEt, mPasswordEt, mPasswordConfirmEt, mBirthdayEt;
    private StatureEditText mHeightEt;
    private RadioButton mFemaleTg, mMaleTg, mTransgenderTg;
    private View mFakeView;
    private Button mNextBtn;
    private ProgressDialog progressDialog;
    private TextInputLayout mFirstNameTxInput, mHeighTxInput, mEmailTxInput, mPasswordTxInput, mPasswordConfirmTxInput, mBirthdayTxInput;
    private RadioGroup mRadioGroup;
    private TextView mGeneroTv, mTvNameTip, mTvPasswordTip, mTvGenderTip;
    /**
     * Birthday picked in the popup, set to that day at 00:00. It stays null until a date is
     * picked, which skips both the age check and the picker's preselection.
     */
    private Date date;

    public static RegisterFormFragment newInstance() {
        return new RegisterFormFragment();
    }

    /**
     * TextUtils.isEmpty rejects null or empty text before the regex runs; otherwise the whole text
     * must match Android's email pattern, not merely contain an address.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new SessionManager is created each time the view is built, and submit and loginUser
        // use it later.
        sessionManager = new SessionManager();
        View view = inflater.inflate(R.layout.fragment_register_form, container, false);
        initView(view);
        // Must run after initView, because it attaches listeners to the button and field that
        // initView looks up.
        setUpViews();
        return view;
    }

    private void setUpViews() {
        mNextBtn.setOnClickListener(this);
        mBirthdayEt.setOnClickListener(this);

        // Pan mode shifts the window instead of resizing it when the keyboard opens, and it
        // applies to the whole host activity, not only this fragment.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    private void initView(@NonNull View view) {
        mTvNameTip = view.findViewById(R.id.tv_name_tip);
        mTvPasswordTip = view.findViewById(R.id.tv_password_tip);
        mTvGenderTip = view.findViewById(R.id.tv_gender_tip);
        mFirstNameEt = view.findViewById(R.id.et_first_name);
        mEmailEt = view.findViewById(R.id.et_email);
        mPasswordEt = view.findViewById(R.id.et_password);
        mPasswordConfirmEt = view.findViewById(R.id.et_password_confirm);
        mBirthdayEt = view.findViewById(R.id.et_birthday);
        mHeightEt = view.findViewById(R.id.et_height);
        mFemaleTg = view.findViewById(R.id.tg_female);
        mMaleTg = view.findViewById(R.id.tg_male);
        mTransgenderTg = view.findViewById(R.id.tg_Transgender);
        mRadioGroup = view.findViewById(R.id.RadioGroup);
        mFakeView = view.findViewById(R.id.fakeView);
        mNextBtn = view.findViewById(R.id.btn_next);
        mFirstNameTxInput = view.findViewById(R.id.txInput_first_name);
        mHeighTxInput = view.findViewById(R.id.txInput_heigh);
        mEmailTxInput = view.findViewById(R.id.txInput_email);
        mPasswordTxInput = view.findViewById(R.id.txInput_password);
        mPasswordConfirmTxInput = view.findViewById(R.id.txInput_password_confirm);
        mBirthdayTxInput = view.findViewById(R.id.txInput_birthday);
        mGeneroTv = view.findViewById(R.id.tv_genero);

        // The hint texts start visible; validateFields hides them after a failed check.
        mTvNameTip.setVisibility(View.VISIBLE);
        mTvPasswordTip.setVisibility(View.VISIBLE);

        // Focusing the birthday field opens the picker, so the field is filled only through
        // onDatePickCompleted. The click listener covers taps made while the field already has
        // focus.
        mBirthdayEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showDatePicker();
            }
        });

        // On the confirm field's Next action the keyboard is hidden. Returning false keeps the
        // default handling of the action in place.
        mPasswordConfirmEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
            return false;
        });
    }

    private void subbmitForm() {
        cleanErrors();
        if (validateFields() && getActivity() != null) {
            // Location is requested only after validation passes. submit runs inside the callback
            // with the coordinates turned into strings by concatenation, e.g. -23.5 becomes
            // "-23.5".
            LocationHandler.INSTANCE.getLocation(getActivity(), (latitude, longitude) -> {
                submit(latitude + "", longitude + "");
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Reads every field again at send time. The height is parsed as a double the same way
     * validateFields parsed it.
     */
    private void submit(String latitude, String longitude) {
        String nome = mFirstNameEt.getText().toString();
        String email = mEmailEt.getText().toString();
        String senha = mPasswordEt.getText().toString();
        // The birthday is sent as yyyy-MM-dd, e.g. 2000-03-15, whatever short format the field
        // shows.
        String data = DateUtil.getDateAsString(date, "yyyy-MM-dd");
        double stature = Double.parseDouble(mHeightEt.getText().toString());

        // The code f, m or t follows the checked radio button. With none checked it stays empty,
        // though validation requires one.
        String gender = "";
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.tg_female:
                gender = "f";
                break;
            case R.id.tg_male:
                gender = "m";
                break;
            case R.id.tg_Transgender:
                gender = "t";
                break;
        }

        // The dialog stays up until the sign-up callback dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.message_processing));
        progressDialog.show();

        // The id comes from the session's stored id entry, and the form values and coordinates
        // fill the rest.
        Usuario usuario = new Usuario(sessionManager.getUserInfo("id"), nome, email, senha,
                data,
                gender,
                stature,
                latitude,
                longitude);

        AuthService.INSTANCE.signUp(usuario, (user, error) -> {
            progressDialog.dismiss();
            if (error == null) {
                // loginUser stores the session first; registyUserLogin then saves the login and
                // moves on to the photo step.
                loginUser(user);
                registyUserLogin();
            } else {
                // A 400 response carries a validation array naming the rejected fields. Only an
                // email entry is shown, as a taken-email error on the email field; other names are
                // ignored and the form stays open.
                if (error.getCode() == 400) {
                    try {
                        JSONArray errosArray = error.getData().getJSONArray("validation");

                        for (int i = 0; i < errosArray.length(); i++) {
                            if (errosArray.getString(i).equals("email")) {
                                mEmailTxInput.setError(getString(R.string.email_taken));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other errors show a snackbar with the response message, or with the
                    // underlying error's message when that is null, anchored to parentView inside
                    // this fragment's view.
                    Snackbar.make(getView().findViewById(R.id.parentView),
                            error.getMessage() != null ? error.getMessage() : error.getError().getMessage(),
                            Snackbar.LENGTH_LONG
                    ).show();
                }
            }
            return Unit.INSTANCE;
        });

    }

    /**
     * The photo step opens whether saving succeeds or fails; the outcome is only logged.
     */
    private void registyUserLogin() {
        AuthService.INSTANCE.saveUserLogin(error -> {
            Log.i(getClass().getSimpleName(), error == null ? "UserLogin saved" : "ERROR saving UserLogin");
            progressDialog.dismiss();
            goToPhotoFragment();
            return Unit.INSTANCE;
        });
    }

    private void goToPhotoFragment() {
        // The top back stack entry is popped before the photo fragment replaces frame_for_fragment
        // and adds its own entry.
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_for_fragment, new RegisterAddPhotoFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Marks the account as not from Facebook, stores it in the session and in BaseUser when
     * absent, then registers the GCM token for its id. The token call's error is ignored.
     */
    private void loginUser(Usuario user) {
        user.setFrom_facebook(false);
        sessionManager.createLoginSession(user);
        BaseUser.createIfNotExist(user);

        TokenService.INSTANCE.registrarTokenGCM(user.getId(), error -> Unit.INSTANCE
        );
    }

    private void showDatePicker() {
        // The keyboard is hidden first so it does not cover the popup.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        DatePickerPopWin.Builder builder = new DatePickerPopWin.Builder(getActivity(), this)
                .textConfirm("Ok")
                .btnTextSize(16)
                .colorConfirm(ContextCompat.getColor(getContext(), R.color.black))
                .minYear(1900)
                .viewTextSize(16);

        // Only the locale string pt_BR, in any letter case, switches to day-month-year order; any
        // other locale, pt_PT included, keeps the picker's default order.
        if (Locale.getDefault().toString().equalsIgnoreCase("pt_br")) {
            builder.showDayMonthYear(true);
        }

        // A date picked earlier is preselected, formatted as yyyy-MM-dd for the builder.
        if (date != null) {
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
            builder.dateChose(dateFormater.format(date));
        }

        DatePickerPopWin pickerPopWin = builder.build();
        pickerPopWin.showPopWin(getActivity());
    }

    /**
     * Turning off error display on each layout removes the previous messages before validation
     * sets new ones.
     */
    private void cleanErrors() {
        mFirstNameTxInput.setErrorEnabled(false);
        mHeighTxInput.setErrorEnabled(false);
        mEmailTxInput.setErrorEnabled(false);
        mPasswordTxInput.setErrorEnabled(false);
        mPasswordConfirmTxInput.setErrorEnabled(false);
        mBirthdayTxInput.setErrorEnabled(false);
        mGeneroTv.setError(null);
        mTvGenderTip.setVisibility(View.GONE);
    }

    /**
     * Required fields are checked first. The later checks then all run and can only clear valid,
     * so several errors may show together.
     */
    public boolean validateFields() {
        boolean validFirstName = checkEdittextEmpty(mFirstNameEt, mFirstNameTxInput);
        boolean validEmail = false;
        boolean validPassword = false;
        boolean validBirthDay = false;
        boolean validStature = false;

        // Required fields are checked in order; checking stops at the first empty one
        if (validFirstName)
            validEmail = checkEdittextEmpty(mEmailEt, mEmailTxInput);
        if (validEmail)
            validPassword = checkEdittextEmpty(mPasswordEt, mPasswordTxInput);
        if (validPassword)
            validBirthDay = checkEdittextEmpty(mPasswordConfirmEt, mPasswordConfirmTxInput);
        if (validBirthDay)
            validBirthDay = checkEdittextEmpty(mBirthdayEt, mBirthdayTxInput);
        validStature = checkEdittextEmpty(mHeightEt, mHeighTxInput);


        boolean valid = validFirstName && validEmail && validPassword && validBirthDay && validStature;

        // Runs even when the email is empty. In that case the required message set just before is
        // replaced by the invalid-value message.
        if (!isValidEmail(mEmailEt.getText())) {
            mEmailTxInput.setError(getString(R.string.invalid_value));
            valid = false;
        }

        // Fails when the password is under 8 characters or has no digit: abcdefgh fails, abcdefg1
        // passes.
        if (!isValidPassword()) {
            mPasswordTxInput.setError(getString(R.string.password_error));
            valid = false;
        }

        int digitCount = 0;
        String senha = mPasswordEt.getText().toString();
        for (int i = 0; i < senha.length(); i++) {
            if (Character.isDigit(senha.charAt(i))) {
                digitCount++;
            }
        }
        if (digitCount < 0) {
            mPasswordTxInput.setError(getString(R.string.password_error));
            valid = false;
        }

        // A mismatch is flagged on the confirm field, e.g. abcdefg1 against abcdefg2.
        if (!mPasswordEt.getText().toString().equals(mPasswordConfirmEt.getText().toString())) {
            mPasswordConfirmTxInput.setError(getString(R.string.password_not_match));
            valid = false;
        }

        // Runs only when height is non-empty. The inclusive 1 to 3 range accepts 1.75 and rejects
        // 175.
        if (validStature) {
            double stature = Double.parseDouble(mHeightEt.getText().toString());

            if (!(stature >= 1 && stature <= 3)) {
                mHeighTxInput.setError(getString(R.string.value_stature_error));
                valid = false;
            }
        }

        // An age under 18 from DateUtil.getAge is rejected, and any exception from that
        // calculation is treated the same way. With no date picked the age check is skipped.
        try {
            if (date != null) {
                if (DateUtil.getAge(date) < 18) {
                    mBirthdayTxInput.setError(getString(R.string.you_must_be_18_years_old));
                    valid = false;
                }
            }
        } catch (Exception e) {
            mBirthdayTxInput.setError(getString(R.string.you_must_be_18_years_old));
            valid = false;
        }

        // If no gender is chosen, the gender label gets an error and its tip is shown.
        if (!mFemaleTg.isChecked() && !mMaleTg.isChecked() && !mTransgenderTg.isChecked()){
            mGeneroTv.setError(getString(R.string.inform_genfer));
            mTvGenderTip.setVisibility(View.VISIBLE);
            valid = false;
        }

        // On any failure the name and password hints are hidden. cleanErrors does not restore
        // them, so they stay hidden while this view lives.
        if (!valid){
            mTvNameTip.setVisibility(View.GONE);
            mTvPasswordTip.setVisibility(View.GONE);
        }

        return valid;
    }

    /**
     * Length is checked on the raw text first. After that, one digit anywhere is enough, e.g.
     * 1abcdefg passes.
     */
    private boolean isValidPassword() {
        if (mPasswordEt.getText().length() < 8) {
            return false;
        }

        String passwordText = mPasswordEt.getText().toString();
        boolean isValid = false;

        for (int i = 0; i < passwordText.length(); i++) {
            if (Character.isDigit(passwordText.charAt(i))) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Only zero-length text counts as empty, so input made only of spaces passes. Error display is
     * switched back on because cleanErrors turned it off.
     */
    public boolean checkEdittextEmpty(TextInputEditText editText, TextInputLayout textInputLayout) {
        if (editText.getText().length() == 0) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.this_field_requires));
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                subbmitForm();
                break;
            case R.id.et_birthday:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, 0, 0);
        date = cal.getTime();
        // The field shows the locale's short date format, while date keeps the value that is sent.
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        String dateResult = df.format(cal.getTime());
        mBirthdayEt.setText(dateResult);

        // Focus moves to the height field with the keyboard shown.
        mHeightEt.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mHeightEt, InputMethodManager.SHOW_IMPLICIT);
    }
}
