/*
 * Launches LoginActivity under Robolectric with camera and fine-location permissions already
 * granted. It checks that the Facebook button is enabled only once the age checkbox is ticked, and
 * that the phone button is enabled. It then checks that the Facebook button is visible after the
 * main looper's delayed tasks have run.
 */
package fenverio.matchstars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.Uteis.MatchStarsApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginWithAgeBoxAndBothButtons() {
        // Fails at once if Robolectric did not create the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MatchStarsApplication);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox ageBox = activity.findViewById(R.id.checkbox_18_years);
        View facebook = activity.findViewById(R.id.facebook_login);
        View phone = activity.findViewById(R.id.phone_login);
        // Before the age box is ticked, the Facebook button must be disabled.
        assertFalse(facebook.isEnabled());
        ageBox.performClick();
        assertTrue(facebook.isEnabled());
        assertTrue(phone.isEnabled());
        // Moves the main looper's clock on by 3 seconds, running every task posted with a delay up
        // to then, before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, facebook.getVisibility());
    }
}
