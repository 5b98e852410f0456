package fenverio.matchstars.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import fenverio.matchstars.Fragments.AlbumImages;
import fenverio.matchstars.Fragments.DiscoveryFragment;
import fenverio.matchstars.Fragments.PaymentFragment;
import fenverio.matchstars.Fragments.PhotoViewFragment;
import fenverio.matchstars.Fragments.SettingFragment;
import fenverio.matchstars.Fragments.UserAlbum;
import fenverio.matchstars.Fragments.UserPhotosFragment;
import fenverio.matchstars.Fragments.UserProfileFragment;
import fenverio.matchstars.Interfaces.ActivityFragmentCallback;
import fenverio.matchstars.Interfaces.SessionManagerInterface;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.ServiceDataReceived;

/**
 * Shows one fragment, chosen by the "fragmentId" extra (the fragment's ID), under an action bar
 * titled with the "activityTitle" extra and a back button. The fragments read their other extras
 * (albumId, photoId, position, photoUrl) from this activity's intent themselves.
 */
public class SubFragmentActivity extends BaseActivity implements SessionManagerInterface, ActivityFragmentCallback {

    private SessionManager sessionManager;
    /**
     * The fragment that attached last; each hosted fragment registers itself in onAttach.
     */
    private Fragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sessionManager = new SessionManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_fragment);

        Bundle extras = getIntent().getExtras();
        int fragmentId = extras != null ? extras.getInt("fragmentId") : 0;
        String title = extras != null ? extras.getString("activityTitle") : null;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Fragment fragment = createFragment(fragmentId);
        if (fragment == null) {
            finish();
            return;
        }
        // Always a new instance, also after recreation: the fragments keep the session manager
        // and callback in fields only, so an instance the system restores would lack them. It is
        // replaced now, before a restored one creates its view.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.subFragmentContainer, fragment)
                .commitNow();
    }

    private Fragment createFragment(int fragmentId) {
        if (fragmentId == DiscoveryFragment.ID) {
            return DiscoveryFragment.newInstance(sessionManager, this);
        } else if (fragmentId == SettingFragment.ID) {
            return SettingFragment.newInstance(sessionManager, this);
        } else if (fragmentId == PaymentFragment.ID) {
            return PaymentFragment.newInstance(sessionManager, this);
        } else if (fragmentId == UserAlbum.ID) {
            return new UserAlbum();
        } else if (fragmentId == AlbumImages.ID) {
            return new AlbumImages();
        } else if (fragmentId == UserPhotosFragment.ID) {
            return UserPhotosFragment.newInstance(sessionManager);
        } else if (fragmentId == UserProfileFragment.ID) {
            return new UserProfileFragment();
        } else if (fragmentId == PhotoViewFragment.ID) {
            return PhotoViewFragment.newInstance(sessionManager);
        }
        return null;
    }

    public void setMyFragment(Fragment fragment) {
        this.myFragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the older photo editor saves its height and phrase first; the screen closes once
     * they are saved, and stays with the editor's alert while the height is invalid.
     */
    @Override
    public void onBackPressed() {
        if (myFragment instanceof UserPhotosFragment) {
            ((UserPhotosFragment) myFragment).saveData(new OnWebServiceCompleted() {
                @Override
                public void onFinish(ServiceDataReceived returnData) {
                    finish();
                }

                @Override
                public void onError(ServiceDataReceived returnData) {
                }
            });
            return;
        }
        super.onBackPressed();
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The hosted fragment finished its task, so the screen closes.
     */
    @Override
    public void onFragmentDone() {
        finish();
    }

    /**
     * There is no pager on this screen, so there is no scrolling to switch.
     */
    @Override
    public void enableViewPagerScroll() {
    }

    @Override
    public void disableViewPagerScroll() {
    }
}
