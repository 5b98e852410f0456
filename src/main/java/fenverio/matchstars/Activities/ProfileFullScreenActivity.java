package fenverio.matchstars.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;

import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Fragments.PlanFragment;
import fenverio.matchstars.Fragments.ProfileFullScreenFragment;
import fenverio.matchstars.Fragments.SuperLikeDialogFragment;
import fenverio.matchstars.Interfaces.SessionManagerInterface;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.BundleForAnimation;
import fenverio.matchstars.model.gson.UserSelection;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.servico.CardsService;
import fenverio.matchstars.servico.PaymentService;
import kotlin.Unit;

/**
 * Shows ProfileFullScreenFragment for the profile in the "profile" extra (a DataDosCartoes as
 * JSON), growing out of the card positions in the optional "animation" extra (a
 * BundleForAnimation). The photo the user pages to comes back as the "URL" extra of a RESULT_OK
 * result. The screen closes with its last dialog: the profile, or the super-like or plan dialog
 * that a super-like opens.
 */
public class ProfileFullScreenActivity extends BaseActivity implements SessionManagerInterface {

    private static final String PROFILE_TAG = "ProfileFullScreen";
    private static final String CALLBACK_TAG = "ProfileFullScreenCallback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_full_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (f instanceof DialogFragment && !isChangingConfigurations() && !dialogOpen(fm)) {
                    finish();
                }
            }
        }, false);

        // After recreation the fragment manager restores both fragments and their link.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            DataDosCartoes profile = new Gson().fromJson(intent.getStringExtra("profile"), DataDosCartoes.class);
            BundleForAnimation animation = (BundleForAnimation) intent.getSerializableExtra("animation");
            if (animation == null) {
                animation = fromScreenCentre();
            }

            // The dialog reports to its target fragment, so a fragment without a view relays its
            // callbacks to this activity.
            CallbackFragment callbackFragment = new CallbackFragment();
            Bundle arguments = new Bundle();
            arguments.putString("userId", profile.getId());
            callbackFragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(callbackFragment, CALLBACK_TAG).commitNow();

            ProfileFullScreenFragment fragment = ProfileFullScreenFragment.newInstance(profile, animation);
            fragment.setTargetFragment(callbackFragment, 0);
            fragment.show(fragmentManager, PROFILE_TAG);
        }
    }

    /** For the plans a super-like opens. */
    @Override
    public SessionManager getSessionManager() {
        return new SessionManager();
    }

    private static boolean dialogOpen(FragmentManager fm) {
        CallbackFragment callback = (CallbackFragment) fm.findFragmentByTag(CALLBACK_TAG);
        if (callback != null && callback.checkingPayment) {
            return true;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && !f.isRemoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without card positions the profile grows out of, and shrinks back into, the screen centre.
     */
    private BundleForAnimation fromScreenCentre() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int x = metrics.widthPixels / 2;
        int y = metrics.heightPixels / 2;
        return new BundleForAnimation(x, y, 0, 0, x, y, 0, 0, x, y, 0, 0, x, y, 0, 0);
    }

    /**
     * Target of the profile dialog. The chosen photo becomes this screen's result. Like and
     * dislike go to the server for the profile's user as LikeUtil sends them; a super-like is
     * checked for payment as the deck does it, then asks for its message or offers the plans.
     */
    public static class CallbackFragment extends Fragment implements ProfileFullScreenFragment.ProfileFullScreenCallback {

        /** True while the payment check of a super-like runs, when no dialog is open. */
        boolean checkingPayment;

        @Override
        public void updateCardPicture(String picture) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("URL", picture));
            }
        }

        @Override
        public void likePerson() {
            send(new UserSelection(new SessionManager().getUserInfo("id"), getArguments().getString("userId"), UserSelection.ACTION_LIKE));
        }

        @Override
        public void dislikePerson() {
            send(new UserSelection(new SessionManager().getUserInfo("id"), getArguments().getString("userId"), UserSelection.ACTION_DESLIKE));
        }

        private static void send(UserSelection selection) {
            CardsService.INSTANCE.sendUserReviews(Collections.singletonList(selection), e -> {
                if (e != null) {
                    Log.d("OnError", "falha ao enviar " + selection);
                }
                return Unit.INSTANCE;
            });
        }

        @Override
        public void superLike() {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            checkingPayment = true;

            PaymentService.INSTANCE.paid((paid, e) -> {
                SessionManager sessionManager = new SessionManager();
                if (paid != sessionManager.getPaid()) {
                    UserLike.updatePayment(paid);
                    sessionManager.updatePayment(paid);
                }
                progressDialog.dismiss();
                checkingPayment = false;
                if (!isAdded()) {
                    return Unit.INSTANCE;
                }
                if (paid) {
                    SuperLikeDialogFragment superLikeDialog = new SuperLikeDialogFragment();
                    superLikeDialog.setOnSuperlike(message -> {
                        UserSelection selection = new UserSelection(getArguments().getString("userId"), UserSelection.ACTION_SUPERLIKE);
                        selection.setSuper_like_message(message);
                        send(selection);
                        return Unit.INSTANCE;
                    });
                    superLikeDialog.show(getFragmentManager(), SuperLikeDialogFragment.class.getName());
                } else {
                    PlanFragment plan = new PlanFragment();
                    // After a payment the super-like runs again and checks payment once more.
                    plan.setOnPaymentDone(result -> {
                        if (result) {
                            superLike();
                        }
                        plan.dismiss();
                        return Unit.INSTANCE;
                    });
                    plan.show(getFragmentManager(), PlanFragment.class.getName());
                }
                return Unit.INSTANCE;
            });
        }
    }
}
