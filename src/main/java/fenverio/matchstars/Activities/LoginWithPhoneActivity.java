/*
 * Hosts the email login fragment in a frame and runs the location search while the screen is
 * started, from onStart to onStop.
 */
package fenverio.matchstars.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import fenverio.matchstars.Fragments.LoginWithEmailFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.LocationHandler;

public class LoginWithPhoneActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_with_phone);
    replaceFragment(new LoginWithEmailFragment());
  }

  public void replaceFragment(Fragment someFragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Replace removes any fragment already in the frame. The transaction is not added to the back
    // stack, so Back leaves the activity.
    transaction.replace(R.id.frame_for_fragment, someFragment);
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.commit();
  }

  @Override
  protected void onStart() {
    super.onStart();

    LocationHandler.INSTANCE.initSearch(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    LocationHandler.INSTANCE.stopSearch(this);
  }
}
