/*
 * Edits the user's discovery preferences (distance, minimum compatibility, minimum stature, age
 * range, gender preference and three interest switches), keeping them in the SessionManager and
 * sending the interest fields to the server. The creating code supplies the SessionManager and the
 * activity callback through setters; onAttach then registers the fragment with its host.
 * onCreateView finds the views and attaches the seek-bar listeners, builds the progress dialog,
 * and only then loads the saved values, because loading sets progress on those bars and their
 * listeners fill in the labels. Saving and logout share one progress dialog, and each sets its own
 * message before showing it.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.facebook.login.LoginManager;

import fenverio.matchstars.Activities.CountryActivity;
import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Interfaces.ActivityFragmentCallback;
import fenverio.matchstars.Interfaces.PreferencesCallBack;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.servico.TokenService;
import fenverio.matchstars.servico.UserAPI;

import kotlin.Unit;

public class DiscoveryFragment extends Fragment {

    public static int ID = 123;

    public static final String TAG = DiscoveryFragment.class.getName();

    /**
     * Told onFragmentDone only after the server accepts the updated interests in
     * saveConfigurations.
     */
    private ActivityFragmentCallback activityCallback;
    private PreferencesCallBack preferencesCallBack;

    private SeekBar distanceSeekBar;
    private SeekBar compatibilitySeekBar;
    private SeekBar statureSeekBar;
    private CrystalRangeSeekbar ageSeekBar;

    private TextView distanceTextView;
    private TextView compatibilityTextView;
    private TextView configStatureTextValue;
    private TextView maxAge;
    private TextView minAge;

    private SessionManager sessionManager;
    /**
     * Shared by saveConfigurations and logout, and created once per view.
     */
    private ProgressDialog progressDialog;

    private RadioGroup radioSexGroup;
    private SwitchCompat switchInterestedMan;
    private SwitchCompat switchInterestedWoman;
    private SwitchCompat switchInterestedTrans;

    private Button btnCountries;

    /**
     * The session manager must be set before onCreateView runs, because loadValuesFromSession
     * reads it straight away.
     */
    public static DiscoveryFragment newInstance(SessionManager sessionManager, ActivityFragmentCallback activityFragmentCallback) {
        DiscoveryFragment discoveryFragment = new DiscoveryFragment();
        discoveryFragment.setSessionManager(sessionManager);
        discoveryFragment.setActivityCallback(activityFragmentCallback);
        return discoveryFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a SubFragmentActivity, or this cast throws ClassCastException.
        SubFragmentActivity subFragmentActivity = (SubFragmentActivity) getActivity();
        subFragmentActivity.setMyFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // configureView must run before loadValuesFromSession, which calls setProgress on the bars
        // it finds; each call fires the listeners and so fills the text labels.
        View view = inflater.inflate(R.layout.fragment_discovery_options, container, false);
        configureView(view);
        createProgressDialog();
        loadValuesFromSession();
        return view;
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
    }

    private void configureView(View v) {
        Button logoutButton = v.findViewById(R.id.settingsLogOutButton);
        logoutButton.setOnClickListener(button -> logout(button));

        radioSexGroup = v.findViewById(R.id.discoveryRadioSexGroup);
        switchInterestedMan = v.findViewById(R.id.switchInterestedMan);
        switchInterestedWoman = v.findViewById(R.id.switchInterestedWoman);
        switchInterestedTrans = v.findViewById(R.id.switchInterestedTrans);

        minAge = v.findViewById(R.id.minAge);
        maxAge = v.findViewById(R.id.maxAge);

        btnCountries = v.findViewById(R.id.btnCountries);
        btnCountries.setOnClickListener(view -> {
            startActivity(new Intent(getContext(), CountryActivity.class));
        });

        ImageButton backButton = v.findViewById(R.id.discoveryConfirmButton);
        // The root view is passed so that saveConfigurations can look up the checked radio button
        // by its id.
        backButton.setOnClickListener(button -> saveConfigurations(button.getRootView()));

        configureSeekBars(v);
    }

    /**
     * The maxDistance, minAge and maxAge entries must hold numeric strings, or Integer.parseInt
     * throws. Compatibility and the interest switches get session defaults first when missing, and
     * a missing minimum stature falls back to "100".
     */
    private void loadValuesFromSession() {
        int maxDistance;
        int compatibility;

        maxDistance = Integer.parseInt(sessionManager.getUserInfo("maxDistance"));
        // Fires the distance listener, which raises 0 or 1 to 2 and writes the "Km" label.
        distanceSeekBar.setProgress(maxDistance);

        if (sessionManager.getUserInfo("compatibility") == null) {
            sessionManager.setDefaultCompability();
        }

        if (!sessionManager.hasInterested()) {
            sessionManager.setInterests();
        }

        String stature = sessionManager.getUserInfo("minStature");
        // A bar value of 100 maps to a stature of (100 + 100) / 100 = 2.00 in the stature
        // listener.
        if (stature == null) stature = "100";

        compatibility = Integer.parseInt(sessionManager.getUserInfo("compatibility"));
        compatibilitySeekBar.setProgress(compatibility);
        statureSeekBar.setProgress(Integer.parseInt(stature));

        ageSeekBar.setMinStartValue(Integer.parseInt(sessionManager.getUserInfo("minAge")));
        minAge.setText(sessionManager.getUserInfo("minAge"));

        ageSeekBar.setMaxStartValue(Integer.parseInt(sessionManager.getUserInfo("maxAge")));
        maxAge.setText(sessionManager.getUserInfo("maxAge"));

        // getSelectedButtonFromString calls equalsIgnoreCase on the stored value, so a null
        // preference throws here.
        radioSexGroup.check(getSelectedButtonFromString(sessionManager.getUserInfo("userGenderPreference")));

        // Calling equalsIgnoreCase on the literal makes a missing entry read as an unchecked
        // switch instead of throwing.
        switchInterestedMan.setChecked("yes".equalsIgnoreCase(sessionManager.getUserInfo("interesteMan")));
        switchInterestedWoman.setChecked("yes".equalsIgnoreCase(sessionManager.getUserInfo("interesteWoman")));
        switchInterestedTrans.setChecked("yes".equalsIgnoreCase(sessionManager.getUserInfo("interesteTrans")));

        // Applies the minimum and maximum start values set above to the range bar.
        ageSeekBar.apply();
    }

    private void saveConfigurations(View v) {
        // Gender
        RadioButton chosenRadio = v.findViewById(radioSexGroup.getCheckedRadioButtonId());
        String interestedIn = returnUserInterest(chosenRadio);

        String interestedInMan = yesNoBooleanToString(switchInterestedMan.isChecked());
        String interestedInWoman = yesNoBooleanToString(switchInterestedWoman.isChecked());
        String interestedInTrans = yesNoBooleanToString(switchInterestedTrans.isChecked());

        // Configs
        sessionManager.putKey("maxDistance", String.valueOf(distanceSeekBar.getProgress()));
        sessionManager.putKey("compatibility", String.valueOf(compatibilitySeekBar.getProgress()));
        sessionManager.putKey("minAge", String.valueOf(ageSeekBar.getSelectedMinValue()));
        sessionManager.putKey("maxAge", String.valueOf(ageSeekBar.getSelectedMaxValue()));
        sessionManager.putKey("userGenderPreference", interestedIn);
        sessionManager.putKey("interesteMan", interestedInMan);
        sessionManager.putKey("interesteWoman", interestedInWoman);
        sessionManager.putKey("interesteTrans", interestedInTrans);
        sessionManager.putKey("minStature", String.valueOf(statureSeekBar.getProgress()));

        // A fresh Usuario with only the interest fields set is sent as the update.
        Usuario novo = new Usuario();
        novo.setInterested_in(interestedIn);
        novo.setInterested_in_man(interestedInMan);
        novo.setInterested_in_woman(interestedInWoman);
        novo.setInterested_in_trans(interestedInTrans);

        // The dialog is dismissed whatever the outcome. On error the activity is not told, so the
        // fragment stays open for another attempt.
        UserAPI.INSTANCE.atualizarUsuario(novo, error -> {
            if (error == null)
                activityCallback.onFragmentDone();

            progressDialog.dismiss();
            // The callback is a Kotlin function returning Unit, so the lambda has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });

        // The dialog is shown after the request starts, and only the response callback dismisses
        // it. A failed logout may have left its own message on the shared dialog.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * "m" or "M" selects the male radio and "f" or "F" the female one. Any other string, such as
     * "b", selects "both".
     */
    private int getSelectedButtonFromString(String selectedString) {
        if (selectedString.equalsIgnoreCase("m")) {
            return R.id.discoveryRadioMale;
        } else if (selectedString.equalsIgnoreCase("f")) {
            return R.id.discoveryRadioFemale;
        } else {
            return R.id.discoveryRadioBoth;
        }
    }

    /**
     * Matches the radio's visible text against the localized men and women strings. Any other
     * text, including the "both" radio, gives "b", so this mapping depends on the radio labels
     * equalling those strings.
     */
    private String returnUserInterest(RadioButton radioButton) {
        if (radioButton.getText().equals(getActivity().getString(R.string.men))) {
            return "m";
        } else if (radioButton.getText().equals(getActivity().getString(R.string.women))) {
            return "f";
        } else {
            return "b";
        }
    }

    private String yesNoBooleanToString(boolean value) {
        return (value) ? "yes" : "no";
    }

    private void configureSeekBars(View v) {

        distanceSeekBar = v.findViewById(R.id.configDistanceSeekBar);
        compatibilitySeekBar = v.findViewById(R.id.configCompatibilitySeekBar);
        statureSeekBar = v.findViewById(R.id.configStatureSeekBar);
        ageSeekBar = v.findViewById(R.id.configAgeSeekBar);
        ageSeekBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            minAge.setText(minValue.toString());
            maxAge.setText(maxValue.toString());
        });

        distanceTextView = v.findViewById(R.id.configDistanceTextValue);
        // Distance runs from 0 to 150 km, and the top value is shown as "150+ Km".
        distanceSeekBar.setMax(150);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values 0 and 1 are pushed up to 2. That setProgress call re-enters this listener
                // with 2, and getProgress below then also reads 2, so the label shows "2 Km".
                if (progress <= 2) distanceSeekBar.setProgress(2);
                distanceTextView.setText(String.valueOf(seekBar.getProgress()) + " Km");
                if (progress >= 150)
                    distanceTextView.setText(String.valueOf(seekBar.getProgress()) + "+ Km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        compatibilityTextView = v.findViewById(R.id.configCompatilityTextValue);
        // For example 40 shows "> 40 %", and the maximum, 100, shows "100 %" without the ">".
        compatibilitySeekBar.setMax(100);
        compatibilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                compatibilityTextView.setText("> ".concat(String.valueOf(seekBar.getProgress())).concat(" %"));
                if (progress >= 100) {
                    compatibilityTextView.setText(String.valueOf(seekBar.getProgress()) + " %");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        configStatureTextValue = v.findViewById(R.id.configStatureTextValue);
        // Bar values 0 to 200 map to statures from 1.00 to 3.00 via (progress + 100) / 100. For
        // example 75 gives 1.75, shown as "> 1.75".
        statureSeekBar.setMax(200);
        statureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double max = 3.0;

                // At 200 this is exactly 300 / 100.0 = 3.0, so the equality test against max
                // matches.
                double stature = ((double) (progress + 100)) / 100.0;
                // The ">" prefix is dropped only at the maximum stature
                String prefix = ">";
                if (stature == max) {
                    prefix = "";
                }
                // String.format uses the default locale, so the decimal separator may be a comma.
                // With the empty prefix the text starts with a space, e.g. " 3.00".
                configStatureTextValue.setText(String.format("%s %.2f", prefix, stature));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Deletes the stored GCM token on the server first. Only if that succeeds does it log out of
     * Facebook and clear the session; on failure the dialog closes and the user stays logged in.
     */
    public void logout(View view) {
        // This replaces the shared dialog's message, which is why saveConfigurations sets the
        // loading message again before showing it.
        progressDialog.setMessage(getString(R.string.loggin_out));
        String oldToken = sessionManager.getUserInfo("gcmToken");
        progressDialog.show();

        TokenService.INSTANCE.deletarTokenGCM(oldToken, error -> {
            progressDialog.dismiss();
            if (error == null) {
                LoginManager.getInstance().logOut();
                sessionManager.logoutUser(getActivity());
            }
            return Unit.INSTANCE;
        });
    }

    public void setActivityCallback(ActivityFragmentCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    public void setPreferencesCallBack(PreferencesCallBack preferencesCallBack) {
        this.preferencesCallBack = preferencesCallBack;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
