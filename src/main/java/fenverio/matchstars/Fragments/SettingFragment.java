/*
 * Settings screen with two notification switches, links to the privacy and service terms, and
 * logout and account deletion. Each switch stores only the presence of a key (NOT_MATCH or
 * NOT_MSG) in shared preferences, and updateData reads it back when the view is built. Logout
 * deletes the GCM token on the server before it ends the Facebook login, clears the session and
 * empties the local tables. Deletion asks for confirmation, calls the delete API, empties the
 * tables and then runs the same logout. One progress dialog, created in onCreateView, is shared by
 * both flows.
 */
package fenverio.matchstars.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Interfaces.ActivityFragmentCallback;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.TokenService;
import fenverio.matchstars.servico.UserAPI;

import kotlin.Unit;

public class SettingFragment extends Fragment{

    public static final String TAG = SettingFragment.class.getName();

    private SessionManager sessionManager;
    private ActivityFragmentCallback activityCallback;
    private SwitchCompat newMatchs;
    private SwitchCompat messages;
    private ProgressDialog progressDialog;

    public static int ID=124;

    /**
     * Session and callback are passed only through setters on this instance, not through
     * arguments, so a fragment the system recreates has neither. setButtons reads the session as
     * soon as the view is built.
     */
    public static SettingFragment newInstance(SessionManager session, ActivityFragmentCallback callback){
        SettingFragment fragment = new SettingFragment();
        fragment.setSessionManager(session);
        fragment.setActivityCallback(callback);
        return fragment;
    }

    /**
     * The host is cast to SubFragmentActivity and told this is its current fragment, so the
     * fragment must be attached to that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SubFragmentActivity)getActivity()).setMyFragment(this);
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setActivityCallback(ActivityFragmentCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    /**
     * Indeterminate, since neither flow reports progress. logout replaces this message before it
     * shows the dialog.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
    }

    /**
     * The dialog must already exist, since it is created in onCreateView. The GCM token is deleted
     * on the server first. The local session and tables are cleared only if that succeeds;
     * otherwise the user stays logged in and the error is shown.
     */
    public void logout(View view) {
        progressDialog.setMessage(getString(R.string.loggin_out));
        // The token is read before the dialog shows; the server call needs it to remove this
        // device's registration.
        String token = sessionManager.getUserInfo("gcmToken");
        progressDialog.show();
        TokenService.INSTANCE.deletarTokenGCM(token, error -> {

            progressDialog.dismiss();
            if (error == null) {

                // The Facebook SDK session is ended first, then the local session, and then the
                // tables of messages, likes, matches and users are emptied.
                LoginManager.getInstance().logOut();

                sessionManager.logoutUser(getActivity());

                ChatMessage.cleanAll();
                UserLike.cleanAll();
                UserMatch.cleanAll();
                BaseUser.cleanAll();
            } else {
                Geral.showServiceErrorSnackBar(error, getView());
            }
            return Unit.INSTANCE;
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createProgressDialog must run before setButtons, whose handlers show the dialog.
        // setSwitch must run before updateData, which sets the switches it looks up.
        View view = inflater.inflate(R.layout.fragment_app_setting,container, false);

        createProgressDialog();

        setButtons(view);
        setTerms(view);
        setSwitch(view);

        updateData();

        return view;
    }

    /**
     * A stored key means that notification type is off, and a missing key means on. When this
     * changes a switch, the listener already attached runs and writes the same state back.
     */
    private void updateData(){
        if (Geral.loadSharedPreference(getActivity(), "NOT_MATCH", null) != null)
            newMatchs.setChecked(false);
        else
            newMatchs.setChecked(true);

        if (Geral.loadSharedPreference(getActivity(), "NOT_MSG", null) != null)
            messages.setChecked(false);
        else
            messages.setChecked(true);


    }

    private void setSwitch(View view){
        newMatchs = view.findViewById(R.id.switchMatchs);
        messages = view.findViewById(R.id.switchMessage);
        // Each switch is bound to its own key, so the two settings are stored apart.
        newMatchs.setOnCheckedChangeListener((button, checked) -> saveSwitch("NOT_MATCH", checked));
        messages.setOnCheckedChangeListener((button, checked) -> saveSwitch("NOT_MSG", checked));
    }

    /** A switch turned off stores its "NOT_" key; turned on, the key is removed. */
    private void saveSwitch(String key, boolean checked) {
        // The stored value is the key itself; only whether the key exists is ever read.
        if (checked)
            Geral.deleteSharedPreference(getActivity(), key);
        else
            Geral.salvarSharedPreference(getActivity(), key, key);
    }

    /**
     * Each term text opens its page in an external activity through ACTION_VIEW; the same local
     * variable is reused for the second view.
     */
    private void setTerms(View view){
        TextView termView = view.findViewById(R.id.privacyTerm);
        termView.setEnabled(true);
        termView.setOnClickListener( (sv) -> {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingapp.example/policy/"));
            startActivity(browserIntent);
        });
        termView = view.findViewById(R.id.serviceTerm);
        termView.setEnabled(true);
        termView.setOnClickListener((sv) -> {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingapp.example/faq/"));
            startActivity(browserIntent);
        });
    }


    private void setButtons(View view){
        Button button = view.findViewById(R.id.settingsLogOutButton);
        String token = sessionManager.getUserInfo("token");
        button.setOnClickListener( (v) -> {
            logout(v);
        });

        button = view.findViewById(R.id.settingsDeleteAccountButton);
        // Deletion first asks for confirmation; choosing no only closes the dialog.
        button.setOnClickListener( (v) -> {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.remove_account_warning)
                    .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> {
                        // continue with delete
                        progressDialog.show();
                        // On success the tables are emptied and then logout runs, which deletes
                        // the token, clears the session and empties the tables again. On failure
                        // the user stays logged in and a snackbar shows the error.
                        UserAPI.INSTANCE.deleteAccount(error -> {

                            progressDialog.dismiss();
                            if (error == null){
                                ChatMessage.cleanAll();
                                UserLike.cleanAll();
                                UserMatch.cleanAll();
                                BaseUser.cleanAll();
                                logout(v);
                            }else{
                                Geral.showServiceErrorSnackBar(error, getView());
                            }

                            return Unit.INSTANCE;
                        });
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();


        });
    }

    public SwitchCompat getNewMatchs() {
        return newMatchs;
    }

    public void setNewMatchs(SwitchCompat newMatchs) {
        this.newMatchs = newMatchs;
    }

    public SwitchCompat getMessages() {
        return messages;
    }

    public void setMessages(SwitchCompat messages) {
        this.messages = messages;
    }



}
