/*
 * Signs a user in with email and password, and routes new users to the step of the phone-based
 * sign-up flow they have reached. After a successful login, signIn stores the session and a local
 * user, registers the push token, fetches the user's matches and, in parallel, the profile photo.
 * When fetching matches works, saveUserLogin runs and MainActivity replaces the login task. When
 * it fails, the session is logged out again. One ProgressDialog spans the whole chain, and
 * cancelling it aborts the login task and logs out of the session and of Facebook.
 */
package fenverio.matchstars.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.model.gson.matchapi.MatchApiResponseArray;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.servico.AuthService;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.MatchesService;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;
import fenverio.matchstars.servico.TokenService;

import java.lang.reflect.Type;

import kotlin.Unit;

public class LoginWithEmailFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText mEmailEt, mPasswordEt;
    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    /**
     * Handle to the running login request, kept so that cancelling the progress dialog can stop
     * it.
     */
    private AsyncTask taskAtual;

    public LoginWithEmailFragment(){
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        sessionManager = new SessionManager();
        View view = inflater.inflate(R.layout.fragment_login_with_email, container, false);
        initView(view);
        return view;
    }

    private void initView(@NonNull final View view) {
        mEmailEt = view.findViewById(R.id.et_email);
        mPasswordEt = view.findViewById(R.id.et_password);
        view.findViewById(R.id.btn_signin).setOnClickListener(this);
        view.findViewById(R.id.tx_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_signin:
                signIn();
                break;
            case R.id.tx_signup:
                signUp();
                break;
        }
    }

    /**
     * @return true if inputs are filled
     */
    public boolean validateFilds() {
        // When either field is empty, both fields get the error message, even if only one is
        // blank.
        if (mEmailEt.getText().length() == 0 || mPasswordEt.getText().length() == 0) {
            mEmailEt.setError(getString(R.string.this_field_requires));
            mPasswordEt.setError(getString(R.string.this_field_requires));
            return false;
        } else {
            return true;
        }
    }

    private void signIn() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validating so error messages and dialogs are not covered.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        if(validateFilds()){
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading));
            // Cancelling the dialog undoes any partial login: stops the request and logs out of
            // Facebook and the session.
            progressDialog.setOnCancelListener((e) -> {
                    if(taskAtual!=null)
                    taskAtual.cancel(true);
                    if (LoginManager.getInstance() != null)
                        LoginManager.getInstance().logOut();
                    if(sessionManager!=null)
                    sessionManager.logoutUser(getActivity());
            });
            progressDialog.show();
            this.taskAtual = AuthService.INSTANCE.login(mEmailEt.getText().toString(), mPasswordEt.getText().toString(), (usuario, error) -> {
                progressDialog.dismiss();
                if (error == null) {
                    // The session is created first because getProfilePhoto reads the user's id and
                    // token back from it.
                    sessionManager.createLoginSession(usuario);
                    BaseUser.createIfNotExist(usuario);
                    TokenService.INSTANCE.registrarTokenGCM(usuario.getId(), (possibleError) -> Unit.INSTANCE);
                    getUserMatches(usuario.getId());
                    getProfilePhoto();
                } else {
                    // 401 and 404 both mean wrong credentials to the user; every other error code
                    // goes to the generic snackbar.
                    if(error.getCode() == 401 || error.getCode() == 404) {
                        new AlertDialog.Builder(getContext()).setMessage(R.string.email_passoword_incorrect).setPositiveButton("OK", null).show();
                    } else{
                        Geral.showServiceErrorSnackBar(error, getView().findViewById(R.id.parentView));
                    }
                }
                return Unit.INSTANCE;
            });
        }
    }
    private void getProfilePhoto() {
        // The first photo's URL is saved under profilePhotoLink, which MatchFragmentDialog later
        // loads; an empty result leaves the key untouched and errors are ignored.
        PhotosAPI.obterFotos(getContext(), sessionManager.getUserInfo("id"), sessionManager.getUserInfo("token"), new OnWebServiceCompleted() {
            @Override
            public void onFinish(ServiceDataReceived result) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                Type matchApiResponseArrayType = new TypeToken<MatchApiResponseArray<Foto>>() {}.getType();
                MatchApiResponseArray<Foto> returnContent = gson.fromJson(result.getJson(), matchApiResponseArrayType);
                if(returnContent.getData() != null && returnContent.getData().length>0){
                    sessionManager.putKey("profilePhotoLink", returnContent.getData()[0].getUrl());
                }
            }

            @Override
            public void onError(ServiceDataReceived result) {

            }
        });

    }

    private void goToPrincipal(){
        Intent principal = new Intent(getActivity(),MainActivity.class);
        //FLAG_ACTIVITY_CLEAR_TASK means that all of the activities in the previous task will be
        // cleared prior to starting this new activity.
        principal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(principal);
    }

    private void getUserMatches(final String userId){
        // Only when loading matches works does the login get recorded; on failure the session is
        // logged out so the user stays on this screen.
        MatchesService.INSTANCE.obterMatchesUsuario(userId, (matches, error) -> {
            if(error == null) {
                registyUserLogin();
            }else{
                if (LoginManager.getInstance() != null)
                    LoginManager.getInstance().logOut();
                sessionManager.logoutUser(getActivity());
                progressDialog.dismiss();
                Geral.showServiceErrorSnackBar(error, getView().findViewById(R.id.parentView));
            }
            return Unit.INSTANCE;
        });
    }
    private void registyUserLogin() {
        // The error is not checked, so the app opens MainActivity even if recording the login
        // fails.
        AuthService.INSTANCE.saveUserLogin((error) -> {
            progressDialog.dismiss();
            goToPrincipal();
            return Unit.INSTANCE;
        });
    }

    public void signUp() {
        // Sign-up resumes from stored progress: a verified phone goes straight to the form, a
        // saved but unverified number goes to SMS checking, and otherwise the user starts by
        // entering a number; each screen is on the back stack, so Back returns here.
        if (sessionManager.contains("phoneVerified")) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_for_fragment,
                            new RegisterFormFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(this.getClass().getSimpleName())
                    .commit();
        } else if (sessionManager.contains("phoneNumber")) {
            String phoneNumber = sessionManager.getUserInfo("phoneNumber");
            String userToken = sessionManager.getUserInfo("id");
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_for_fragment,
                            CheckSMSFragment.newInstance(phoneNumber, phoneNumber, userToken),
                            CheckSMSFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(this.getClass().getSimpleName())
                    .commit();
        } else {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_for_fragment,
                            new InputPhoneNumberFragment(),
                            InputPhoneNumberFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(this.getClass().getSimpleName())
                    .commit();
        }
    }
}
