/*
 * Tests for login and sign-up against the shared backend, with the Facebook SDK driven through its
 * current access token and profile. facebookGives plays the host's login screen: setting the token
 * and profile is what moves LoginActivity or BirthDayActivity on. Each test therefore arranges the
 * server and Graph data first, then gives the token and waits for the next started activity or for
 * on-screen text. Requests run on other threads, so checks wait through AppTest's waitFor,
 * requestsIdle and requestsDone, and ids come from System.nanoTime to differ between tests.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStandIn;
import fenverio.matchstars.Activities.BirthDayActivity;
import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.Sign;
import fenverio.matchstars.model.sqlite.UserMatch;

/** Jobs 1, 2, 3 and 9: auto-login, Facebook login and sign-up, the e-mail taken from Facebook. */
public class LoginJobsTest extends AppTest {

    /**
     * The session is used both to seed a stored login and to read back what the app saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);

    /**
     * Robolectric keeps a library's statics between tests: Facebook's broadcast manager and
     * profile manager would carry earlier tests' receivers and current profile into this test.
     */
    @Before
    public void freshFacebookBroadcasts() throws ReflectiveOperationException {
        // Registers the Graph connection wrapper; calls after the first return at once.
        JdkGraphGet.install();
        // Nulling these singleton fields makes each library build fresh instances on next use.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        Field profiles = Class.forName("com.facebook.ProfileManager").getDeclaredField("instance");
        for (Field f : new Field[]{broadcasts, profiles}) {
            f.setAccessible(true);
            // The fields are static, so the target object is null.
            f.set(null, null);
        }
    }

    /** A user the server already has, with a session token. */
    private BackendStandIn.User serverUser(long id, String email) {
        // from_facebook marks a Facebook account. The token "tok" plus the id lets a stored
        // session reach the server.
        BackendStandIn.User u = new BackendStandIn.User(id);
        u.name = "User " + id;
        u.email = email;
        u.date_birth = "1990-05-21";
        u.gender = "f";
        u.stature = 1.7;
        u.from_facebook = true;
        synchronized (backend) {
            backend.users.put(id, u);
            backend.sessions.put("tok" + id, id);
        }
        return u;
    }

    /** The host's part: Facebook's login screen gives a current token and profile. */
    private static void facebookGives(String token, long fbId, String name) {
        // Setting the current token is the SDK change the app's login flow reacts to. The token
        // carries the "email" permission.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(),
                String.valueOf(fbId), Collections.singletonList("email"), null, null, null, null, null));
        Profile.setCurrentProfile(new Profile(String.valueOf(fbId), name, "", "", name,
                Uri.parse("https://www.facebook.com/" + fbId)));
    }

    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda; getNextStartedActivity removes each
        // intent it returns, so a second call sees only later starts.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitForText(Activity activity, int text) {
        // Waits until the resource's text appears anywhere in the activity's window, such as in a
        // snackbar.
        waitFor(() -> shows(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private static String alertMessage() {
        // Reads the message of the most recent AlertDialog shown.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Job 1
    @Test
    public void storedSessionLogsInSendsPushTokenAndOpensMain() {
        // The static sign table and both notification channels exist after app startup, before any
        // screen opens.
        assertEquals("Capricorn", Sign.getById(1).getName());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.channel_chat_id)));
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.channel_match_id)));
        long id = System.nanoTime();
        BackendStandIn.User user = serverUser(id, id + "@auto.example");
        Usuario stored = new Usuario(String.valueOf(id), user.name, user.email, null, user.date_birth, "f", 1.7, "1", "1");
        stored.setToken("tok" + id);
        session.createLoginSession(stored);
        // The local user row, as an earlier login would have left it.
        BaseUser.createIfNotExist(stored);
        Geral.setAppVersion(app, "0.9"); // left by the version this one updates

        // With a stored session, LoginActivity goes straight to MainActivity without a Facebook
        // login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The local user takes its Facebook id and flag from the server user marked from_facebook.
        assertEquals(Long.valueOf(id), BaseUser.find(String.valueOf(id)).getFacebookId());
        assertTrue(BaseUser.find(String.valueOf(id)).getFromFacebook());
        // The auto-login reports to the server, which sets lastLogin.
        assertNotNull(user.lastLogin);
        // The push token arrives asynchronously, so the test waits for it in the session before
        // checking that the server has it.
        waitFor(() -> session.getUserInfo(SessionManager.KEY_GCM_TOKEN) != null);
        assertTrue(user.gcmTokens.contains(session.getUserInfo(SessionManager.KEY_GCM_TOKEN)));
    }

    // Job 2, known user
    @Test
    public void facebookLoginOfKnownUserStoresSessionUserAndMatches() {
        // other is id + 1, a second user to match with.
        long id = System.nanoTime(), other = id + 1;
        serverUser(id, null);
        serverUser(other, null);
        BackendStandIn.Match match = new BackendStandIn.Match();
        match.userOne = other;
        match.userTwo = id;
        synchronized (backend) {
            backend.matches.add(match);
        }
        // Graph data for this token: a birthday in month/day/year form and no e-mail.
        backend.putFacebookUser("fb" + id, String.valueOf(id), "Ana Known", null, "05/21/1990", "female");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ticked before logging in, as a user would.
        login.findViewById(R.id.checkbox_18_years).performClick();

        facebookGives("fb" + id, id, "Ana Known");

        // The app finds the user on the server, stores the session and the server's matches, then
        // opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(String.valueOf(id), session.getUserInfo(SessionManager.KEY_USER_ID));
        // The token saved in the session is one the server maps to this user.
        assertEquals(Long.valueOf(id), backend.sessions.get(session.getUserInfo(SessionManager.KEY_TOKEN)));
        assertTrue(BaseUser.find(String.valueOf(id)).getFromFacebook());
        assertNotNull(UserMatch.findUniqueMatch(id, other));
    }

    // Job 2, unknown user (404), on a rotated screen after a check that failed offline
    @Test
    public void facebookLoginOfUnknownUserGoesToBirthDay() {
        long id = System.nanoTime();
        // Graph data with no e-mail or birthday; the server has no such user, so its lookup
        // answers 404.
        backend.putFacebookUser("fb" + id, String.valueOf(id), "New Person", null, null, "male");
        // recreate() rebuilds the activity as a rotation does, so the flow runs on the second
        // instance.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the first attempt's check fails offline.
        shadowOf(network).setActiveNetworkInfo(null);
        facebookGives("fb" + id, id, "New Person");
        shadowOf(Looper.getMainLooper()).idle();
        // Lets requests from the offline attempt finish before the network comes back.
        requestsDone();
        shadowOf(network).setActiveNetworkInfo(online);
        // Clearing the token makes the next setCurrentAccessToken a change again, so the login
        // flow runs a second time.
        LoginManager.getInstance().logOut();

        facebookGives("fb" + id, id, "New Person");

        // The unknown user is sent to BirthDayActivity to sign up.
        assertEquals(BirthDayActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        waitFor(() -> requestsIdle() && shadowOf(Looper.getMainLooper()).isIdle());
        // Once everything settles, no second screen starts and no session is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session.isLoggedIn());
    }

    // Job 2, the Facebook login screen cancelled or failed
    @Test
    public void facebookCancelOrErrorShowsSnackbar() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.checkbox_18_years).performClick();

        login.findViewById(R.id.facebook_login).performClick();
        // The Facebook button starts the SDK's login activity for a result, which the test answers
        // itself.
        var facebook = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled result shows the need-to-login text.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        waitForText(login, R.string.need_login_to_continue);

        login.findViewById(R.id.facebook_login).performClick();
        facebook = shadowOf(login).getNextStartedActivityForResult();
        // RESULT_OK without a data intent counts as an error and shows the generic text.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        waitForText(login, R.string.something_wrong);
    }

    /** Job 3's screen filled in up to confirm; Facebook gives no birthday or one without the year, so the date is picked. */
    private BirthDayActivity filledSignUp(long id, String email, String birthday) {
        // birthday is null or "MM/DD" without a year, so the date always comes from the picker.
        backend.putFacebookUser("fb" + id, String.valueOf(id), "Bia Novo", email, birthday, "female");
        facebookGives("fb" + id, id, "Bia Novo");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.55);
        here.setLongitude(-46.63);
        here.setTime(System.currentTimeMillis());
        // A fresh GPS fix lets the screen fill in the city, which the wait below checks.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        BirthDayActivity signUp = Robolectric.buildActivity(BirthDayActivity.class).setup().get();
        EditText city = signUp.findViewById(R.id.editTextCidade);
        waitFor(() -> city.getText().length() > 0);

        signUp.findViewById(R.id.editTextDataNascimento).performClick();
        // The date field opens a popup; its second child holds the wheels, set to 1990, 5, 21.
        ViewGroup picker = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup wheels = (ViewGroup) picker.getChildAt(1);
        int[] date = {1990, 5, 21};
        // Wheels take year, month and day in that order; the click after the loop, on the first
        // row's third child, accepts them, and the server later holds 1990-05-21.
        for (int i = 0; i < 3; i++)
            ((NumberPicker) wheels.getChildAt(i)).setValue(date[i]);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        ((EditText) signUp.findViewById(R.id.editTextAltura)).setText("168");
        // With the height typed as 168, the form is complete, and only the confirm click is left
        // to the caller.
        signUp.findViewById(R.id.checkbox_18_years).performClick();
        return signUp;
    }

    // Job 3
    @Test
    public void facebookSignUpPostsUserAndPhotoThenOpensMain() {
        long id = System.nanoTime();
        String email = id + "@fb.example";
        // Facebook gives "05/21" without a year, so the picked date is used.
        BirthDayActivity signUp = filledSignUp(id, email, "05/21");
        signUp.findViewById(R.id.btnConfirmar).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        BackendStandIn.User user = backend.users.get(id);
        // The full date, the gender letter from "female", the height in metres (168 becomes 1.68)
        // and the GPS latitude all reach the server.
        assertEquals("1990-05-21", user.date_birth);
        assertEquals("f", user.gender);
        assertEquals(1.68, user.stature, 0.001);
        assertEquals(email, user.email);
        assertEquals("-23.55", user.latitude);
        synchronized (backend) {
            // The profile photo is posted with a URL that contains the user id.
            assertTrue(backend.photos.stream().anyMatch(p -> p.userId == id && p.url.contains(String.valueOf(id))));
        }
        // The session token maps to the new user on the server.
        assertEquals(Long.valueOf(id), backend.sessions.get(session.getUserInfo(SessionManager.KEY_TOKEN)));
        assertNotNull(BaseUser.find(String.valueOf(id)));
    }

    // Job 3: the account is made, then the connection drops before the photo is sent
    @Test
    public void facebookSignUpWhosePhotoFailsStillLogsIn() throws InterruptedException {
        long id = System.nanoTime();
        BirthDayActivity signUp = filledSignUp(id, id + "@fb.example", null);
        signUp.findViewById(R.id.btnConfirmar).performClick();
        // the server's answer waits for the main looper, which only this thread runs
        for (long end = System.currentTimeMillis() + 60000; !backend.users.containsKey(id) && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // The network is dropped only after the account exists, so only the photo upload meets it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // The sign-up still logs in and opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        assertEquals(String.valueOf(id), session.getUserInfo(SessionManager.KEY_USER_ID));
        assertNotNull(BaseUser.find(String.valueOf(id)));
    }

    // Job 3: missing field, under 18, no location yet (Facebook's data and the position not in)
    @Test
    public void facebookSignUpChecksFieldsAgeAndLocation() {
        long id = System.nanoTime();
        // Facebook has no e-mail, birthday or gender for this user.
        backend.putFacebookUser("fb" + id, String.valueOf(id), "Cris", null, null, null);
        facebookGives("fb" + id, id, "Cris");
        Executor facebookNetwork = FacebookSdk.getExecutor();
        List<Runnable> held = new ArrayList<>();
        // The SDK's tasks are kept in held and never run, so Facebook's data never arrives during
        // the test.
        FacebookSdk.setExecutor(held::add);
        try {
            BirthDayActivity signUp = Robolectric.buildActivity(BirthDayActivity.class).setup().get();
            ((EditText) signUp.findViewById(R.id.editTextAltura)).setText("180");
            signUp.findViewById(R.id.checkbox_18_years).performClick();
            View confirm = signUp.findViewById(R.id.btnConfirmar);

            // With no gender and no date, confirm shows the all-fields alert and the gender tip.
            confirm.performClick();
            assertEquals(signUp.getString(R.string.all_fields_required), alertMessage());
            assertEquals(View.VISIBLE, signUp.findViewById(R.id.tv_gender_tip).getVisibility());

            signUp.findViewById(R.id.tg_female).performClick();
            // A birth year 17 years back is under 18.
            signUp.onDatePickCompleted(Calendar.getInstance().get(Calendar.YEAR) - 17, 1, 1, "");
            confirm.performClick();
            assertEquals(signUp.getString(R.string.now_allowed_for_under_18), alertMessage());

            signUp.onDatePickCompleted(1990, 3, 15, "");
            confirm.performClick();
            // The fields are now valid, but with no position in yet the GPS failure text shows,
            // and no user is posted.
            waitForText(signUp, R.string.gps_fail_location);
            assertFalse(backend.users.containsKey(id));
        } finally {
            // Restored so later tests get the SDK's real executor.
            FacebookSdk.setExecutor(facebookNetwork);
        }
    }

    /** MainActivity of a logged-in user whose session has no e-mail; Facebook has the given one. */
    private BackendStandIn.User mainWithoutEmail(long id, String facebookEmail) {
        // The server user has no e-mail.
        BackendStandIn.User user = serverUser(id, null);
        backend.putFacebookUser("fb" + id, String.valueOf(id), user.name, facebookEmail, "05/21/1990", "female");
        facebookGives("fb" + id, id, user.name);
        // The stored session holds no e-mail either.
        Usuario stored = new Usuario(String.valueOf(id), user.name, null, null, user.date_birth, "f", 1.7, "1", "1");
        stored.setToken("tok" + id);
        session.createLoginSession(stored);

        // When MainActivity starts, it asks Facebook for the missing e-mail.
        Robolectric.buildActivity(MainActivity.class).setup();
        return user;
    }

    // Job 9
    @Test
    public void mainTakesMissingEmailFromFacebook() {
        long id = System.nanoTime();
        String email = id + "@mail.example";
        BackendStandIn.User user = mainWithoutEmail(id, email);

        // The e-mail from Facebook is saved in the session and sent to the server.
        waitFor(() -> email.equals(session.getUserInfo(SessionManager.KEY_EMAIL)));
        assertEquals(email, user.email);
    }

    // Job 9, no e-mail on Facebook either: nothing is sent
    @Test
    public void mainSendsNoEmailWhenFacebookHasNone() {
        BackendStandIn.User user = mainWithoutEmail(System.nanoTime(), null);

        // The Graph answer and whatever the app sends on it run on the shared request threads.
        waitFor(() -> requestsIdle() && shadowOf(Looper.getMainLooper()).isIdle());
        // Nothing was sent: the server e-mail stays null and the session has none.
        assertNull(user.email);
        assertTrue(TextUtils.isEmpty(session.getUserInfo(SessionManager.KEY_EMAIL)));
    }
}
