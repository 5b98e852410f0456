package fenverio.matchstars.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Fragments.ProfileFullScreenFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.model.BundleForAnimation;

/**
 * Shows ProfileFullScreenFragment for the profile in the "profile" extra (a DataDosCartoes as
 * JSON), growing out of the card positions in the optional "animation" extra (a
 * BundleForAnimation). The photo the user pages to comes back as the "URL" extra of a RESULT_OK
 * result. The screen closes when the profile dialog closes.
 */
public class ProfileFullScreenActivity extends BaseActivity {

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
                if (f instanceof ProfileFullScreenFragment && !isChangingConfigurations()) {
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
            fragmentManager.beginTransaction().add(callbackFragment, CALLBACK_TAG).commitNow();

            ProfileFullScreenFragment fragment = ProfileFullScreenFragment.newInstance(profile, animation);
            fragment.setTargetFragment(callbackFragment, 0);
            fragment.show(fragmentManager, PROFILE_TAG);
        }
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
     * Target of the profile dialog. The chosen photo becomes this screen's result. Like, dislike
     * and super like close the dialog, which closes this screen; none of its openers reads a
     * choice back.
     */
    public static class CallbackFragment extends Fragment implements ProfileFullScreenFragment.ProfileFullScreenCallback {

        @Override
        public void updateCardPicture(String picture) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("URL", picture));
            }
        }

        @Override
        public void likePerson() {
        }

        @Override
        public void dislikePerson() {
        }

        @Override
        public void superLike() {
        }
    }
}
