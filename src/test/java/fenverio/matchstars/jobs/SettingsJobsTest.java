/*
 * Robolectric tests that drive the app's settings screens end to end against the in-memory
 * BackendStandIn server. Each test first seeds a user with loggedIn, writing both the server's
 * maps (under its lock) and the device's SessionManager. It then opens MainActivity,
 * CountryActivity or a SubFragmentActivity from subScreen and clicks views. Finally it checks the
 * stored preferences, the server's maps and the next started activity. Server answers arrive on
 * other threads, so anything a request changes is awaited with waitFor before it is asserted.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.facebook.AccessToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;
import fenverio.matchstars.Activities.CountryActivity;
import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Fragments.DiscoveryFragment;
import fenverio.matchstars.Fragments.PaymentFragment;
import fenverio.matchstars.Fragments.SettingFragment;
import fenverio.matchstars.Fragments.UserProfileFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.fcm.FCMMessageListener;

/** Jobs 19-22: the settings hub, discovery and countries, app settings, payments. */
public class SettingsJobsTest extends AppTest {

    /**
     * Seeded from the clock and shared by all tests, so every user, token and chat message id in
     * one process is new. For example, nanoTime 12_345_678_901_234 gives 678_901_234 * 100 =
     * 67_890_123_400 as the start, and the first id handed out is one more.
     */
    private static final AtomicLong IDS = new AtomicLong(System.nanoTime() % 1_000_000_000L * 100);

    /** A user held by the server with a session token, and that session stored on the device. */
    private static long loggedIn(String name, String country) {
        // This one id also becomes the session token suffix, the e-mail local part and the push
        // token suffix, so no two users share any of them.
        long id = IDS.incrementAndGet();
        String token = "tok-" + id;
        // The server handles each request while holding this same lock, so writing the maps here
        // cannot interleave with a request thread reading them.
        synchronized (backend) {
            BackendStandIn.User u = new BackendStandIn.User(id);
            u.name = name;
            u.email = id + "@mail.example";
            u.gender = "m";
            u.stature = 1.8;
            u.date_birth = "1990-05-10";
            u.country = country;
            u.gcmTokens.add("gcm-" + id);
            backend.users.put(id, u);
            // Authenticated routes look the request's token header up in this map; without the
            // entry they answer 401.
            backend.sessions.put(token, id);
        }
        // The same user as the device sees it, carrying the server's token, so the app starts
        // logged in. The country is left out here; on the server it only feeds the country list.
        Usuario me = new Usuario();
        me.setId(String.valueOf(id));
        me.setToken(token);
        me.setName(name);
        me.setEmail(id + "@mail.example");
        me.setGender("m");
        me.setStature(1.8);
        me.setDate_birth("1990-05-10");
        SessionManager session = new SessionManager();
        session.createLoginSession(me);
        // The same string as the server's push token, so removing a token by the device's value
        // matches the server entry that the logout test expects to be gone.
        session.putKey("gcmToken", "gcm-" + id);
        return id;
    }

    /**
     * Hosts the fragment picked by the fragmentId extra, which is the same extra the hub buttons
     * are checked to set. setup() runs create, start, resume and makes the window visible, so
     * views can be found and clicked at once.
     */
    private static SubFragmentActivity subScreen(int fragmentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubFragmentActivity.class)
                .putExtra("fragmentId", fragmentId).putExtra("activityTitle", "t");
        return Robolectric.buildActivity(SubFragmentActivity.class, intent).setup().get();
    }

    /**
     * Encodes an 8x8 RGB image (all pixels zero) as PNG bytes in memory, to serve as an uploaded
     * photo file.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void settingsHubShowsPhotoAndNameAndOpensEachScreen() throws Exception {
        long id = loggedIn("Ana Lima", null);
        // Position is left at the int default 0, and the photo has bytes and no url, so the server
        // answers the position-0 photo route with the bytes themselves.
        BackendStandIn.Photo photo = new BackendStandIn.Photo();
        photo.userId = id;
        photo.file = png();
        synchronized (backend) {
            backend.photos.add(photo);
        }
        // PAGE_CONFIG opens MainActivity on the settings page, where the hub's views live.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.PAGE, MainActivity.PAGE_CONFIG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();

        // The hub shows the stored name in upper case.
        assertEquals("ANA LIMA", ((TextView) main.findViewById(R.id.configuracoesUserName)).getText().toString());
        String photoUrl = "https://server.example/photos/goToPhotoUrlByPosition/" + id + "/0";
        SessionManager session = new SessionManager();
        // The link is not stored when setup() returns, so waitFor polls the session until it
        // equals the server's route for this user's photo at position 0.
        waitFor(() -> photoUrl.equals(session.getUserInfo("profilePhotoLink")));

        // Drops anything started during setup, so each getNextStartedActivity below returns, and
        // removes, the intent the last click started.
        shadowOf(main).clearNextStartedActivities();
        // Each row pairs a hub button with the fragment ID its SubFragmentActivity intent must
        // carry in fragmentId.
        int[][] buttons = {{R.id.configuracoesProfileButton, UserProfileFragment.ID},
                {R.id.configuracoesDiscoveryButton, DiscoveryFragment.ID},
                {R.id.configuracoesAppSettingsButton, SettingFragment.ID},
                {R.id.configuracoesPayments, PaymentFragment.ID}};
        for (int[] button : buttons) {
            main.findViewById(button[0]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(SubFragmentActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(button[1], next.getIntExtra("fragmentId", 0));
        }
        main.findViewById(R.id.configuracoesHelpButton).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.company.example/", help.getDataString());

        // A device grants this normal permission at install; Robolectric only when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        main.findViewById(R.id.configuracoesShareButton).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // Checked first so that a click that starts nothing fails here rather than with a
        // NullPointerException on getComponent.
        assertNotNull(share);
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
    }

    @Test
    public void discoveryPreferencesAreSavedAndInterestsSentToServer() {
        long id = loggedIn("Bruno", null);
        SubFragmentActivity screen = subScreen(DiscoveryFragment.ID);
        ((SeekBar) screen.findViewById(R.id.configDistanceSeekBar)).setProgress(40);
        ((SeekBar) screen.findViewById(R.id.configCompatibilitySeekBar)).setProgress(60);
        ((SeekBar) screen.findViewById(R.id.configStatureSeekBar)).setProgress(55);
        // performClick checks the radio button as a tap would, unlike the setters used on the bars
        // and switches.
        screen.findViewById(R.id.discoveryRadioFemale).performClick();
        ((SwitchCompat) screen.findViewById(R.id.switchInterestedWoman)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.switchInterestedTrans)).setChecked(true);
        ((CrystalRangeSeekbar) screen.findViewById(R.id.configAgeSeekBar)).setMinStartValue(25).setMaxStartValue(40).apply();
        assertEquals("25", ((TextView) screen.findViewById(R.id.minAge)).getText().toString());
        // The labels follow the bars at once, before anything is confirmed.
        assertEquals("40 Km", ((TextView) screen.findViewById(R.id.configDistanceTextValue)).getText().toString());

        screen.findViewById(R.id.discoveryConfirmButton).performClick();
        // Confirm ends the screen only after its work, so the test polls isFinishing before
        // reading what was saved.
        waitFor(screen::isFinishing);

        // Everything is stored as strings: progress 40 gives "40", the female radio gives "f" and
        // the trans switch gives "yes".
        SessionManager session = new SessionManager();
        assertEquals("40", session.getUserInfo("maxDistance"));
        assertEquals("60", session.getUserInfo("compatibility"));
        assertEquals("55", session.getUserInfo("minStature"));
        assertEquals("25", session.getUserInfo("minAge"));
        assertEquals("40", session.getUserInfo("maxAge"));
        assertEquals("f", session.getUserInfo("userGenderPreference"));
        assertEquals("yes", session.getUserInfo("interesteTrans"));
        // The server received the same interests; the man switch was never turned on, so it holds
        // "no".
        synchronized (backend) {
            BackendStandIn.User u = backend.users.get(id);
            assertEquals("f", u.interested_in);
            assertEquals("yes", u.interested_in_woman);
            assertEquals("yes", u.interested_in_trans);
            assertEquals("no", u.interested_in_man);
        }

        // Drops earlier intents so that only the countries button's intent is read.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.btnCountries).performClick();
        assertEquals(CountryActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void discoveryDefaultsFromGenderAndSeekBarRules() {
        // loggedIn gives every user gender "m" whatever the name, so the defaults checked are
        // those for a man.
        loggedIn("Joana", null);
        SubFragmentActivity screen = subScreen(DiscoveryFragment.ID);
        // No interests stored: a man gets women by default.
        assertTrue(((RadioButton) screen.findViewById(R.id.discoveryRadioFemale)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchInterestedWoman)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switchInterestedMan)).isChecked());

        SeekBar distance = screen.findViewById(R.id.configDistanceSeekBar);
        // Progress 0 reads back as 2: the distance bar keeps a floor of 2 km, and the label
        // agrees.
        distance.setProgress(0);
        assertEquals(2, distance.getProgress());
        assertEquals("2 Km", text(screen, R.id.configDistanceTextValue));
        distance.setProgress(150);
        // At 150 the label gains a plus sign.
        assertEquals("150+ Km", text(screen, R.id.configDistanceTextValue));
        SeekBar compatibility = screen.findViewById(R.id.configCompatibilitySeekBar);
        compatibility.setProgress(30);
        // Below 100 the label reads "> N %"; at 100 the ">" is dropped.
        assertEquals("> 30 %", text(screen, R.id.configCompatilityTextValue));
        compatibility.setProgress(100);
        assertEquals("100 %", text(screen, R.id.configCompatilityTextValue));
        SeekBar stature = screen.findViewById(R.id.configStatureSeekBar);
        // Stature progress maps to metres as 1 + progress / 100 with two decimals: 75 gives ">
        // 1.75", and 200 gives " 3.00" with no ">".
        stature.setProgress(75);
        assertEquals("> 1.75", text(screen, R.id.configStatureTextValue));
        stature.setProgress(200);
        assertEquals(" 3.00", text(screen, R.id.configStatureTextValue));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void countriesComeFromServerAndTheChosenOnesAreSaved() {
        // Gives three users three distinct countries. The server lists every non-blank country of
        // all its users, sorted, so it may also hold countries from other tests, hence containsAll
        // below.
        loggedIn("Carla", "Brazil");
        loggedIn("Davi", "Argentina");
        loggedIn("Eva", "Chile");
        CountryActivity screen = Robolectric.buildActivity(CountryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The RecyclerView creates no row views until it is measured and laid out. A 480x2000
        // layout makes child i the row for adapter position i, as long as the rows fit.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        String[] shown = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString();
        // Comparing with a sorted copy checks that the screen keeps the server's alphabetical
        // order.
        String[] sorted = shown.clone();
        Arrays.sort(sorted);
        assertArrayEquals(sorted, shown);
        assertTrue(Arrays.asList(shown).containsAll(Arrays.asList("Argentina", "Brazil", "Chile")));
        CheckBox all = screen.findViewById(R.id.checkBoxSelectAll);
        assertTrue(all.isChecked());

        // After select all is turned off and Brazil's row is checked, Brazil must be the only
        // saved choice, as asserted below.
        all.performClick();
        // Laid out again so the rows reflect the click before Brazil's row is found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The index of Brazil in the shown texts is also its child index, because the rows were
        // read in child order.
        int brazil = Arrays.asList(shown).indexOf("Brazil");
        list.getChildAt(brazil).findViewById(R.id.check).performClick();
        clickConfirm(screen);

        assertTrue(screen.isFinishing());
        assertArrayEquals(new String[]{"Brazil"}, new SessionManager().getCountriesList());
        // A partial choice leaves the country preference false.
        assertFalse(new SessionManager().getCountryPrefs());

        // offline the list cannot load, and confirm keeps the stored choice
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the list cannot load, and the progress bar going GONE marks that
        // the attempt has ended.
        CountryActivity offline = Robolectric.buildActivity(CountryActivity.class).setup().get();
        waitFor(() -> offline.findViewById(R.id.progressBar_cyclic).getVisibility() == View.GONE);
        clickConfirm(offline);
        // Confirm on the empty screen keeps the earlier saved choice.
        assertArrayEquals(new String[]{"Brazil"}, new SessionManager().getCountriesList());
    }

    private static void clickConfirm(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the button by its visible text across the whole window; the text match ignores
        // case and accepts any view containing "Confirm". If nothing matches, get(0) throws.
        screen.getWindow().getDecorView().findViewsWithText(found, "Confirm", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void logoutDeletesPushTokenAndClearsEverything() {
        long id = loggedIn("Fabio", null);
        // A current Facebook token, so that its clearing on logout can be checked.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + id, "app", String.valueOf(id), null, null, null, null, null, null));
        // Fills the local tables with this user, a match with user id+1 named Gil, and one chat
        // message between them. Logout must leave all three tables empty.
        BaseUser me = new BaseUser(id, "Fabio", new Date());
        me.save();
        UserMatch.saveIfNotExists(id, id + 1, "Gil", new Date(), new Date(), "oi", "3", 1.7, false, null);
        new ChatMessage(me, BaseUser.find(String.valueOf(id + 1)), new Date(), "ola").save();
        SubFragmentActivity screen = subScreen(SettingFragment.ID);
        // The matches switch starts on.
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchMatchs)).isChecked());
        screen.findViewById(R.id.privacyTerm).performClick();
        assertEquals("http://datingapp.example/policy/", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.serviceTerm).performClick();
        assertEquals("http://datingapp.example/faq/", shadowOf(screen).getNextStartedActivity().getDataString());

        // The message switch: off, a chat push posts no notification; on again, it does. Settings
        // open from MainActivity, whose chat list marks no chat as open (1).
        MatchStarsApplication.instance.setActiveChatFbId(1L);
        // A real instance of the app's push listener, so pushes delivered below go through the
        // same handling as on a device.
        FCMMessageListener fcm = Robolectric.setupService(FCMMessageListener.class);
        SwitchCompat messages = screen.findViewById(R.id.switchMessage);
        // Each pass toggles the message switch and then delivers a chat push from Gil. The first
        // click turns messages off (push "muted") and the second turns them on again (push
        // "heard"). Each push takes a fresh id from IDS.
        for (String text : new String[]{"muted", "heard"}) {
            messages.performClick();
            fcm.onMessageReceived(LikesPushJobsTest.push("message", "{\"id\":" + IDS.incrementAndGet() + ",\"from_user\":\"" + (id + 1)
                    + "\",\"to_user\":\"" + id + "\",\"timestamp\":\"2026-12-17T09:00:00+0000\",\"text\":\"" + text + "\"}"));
        }
        assertFalse(LikesPushJobsTest.notified("Gil: muted"));
        assertTrue(LikesPushJobsTest.notified("Gil: heard"));

        screen.findViewById(R.id.settingsLogOutButton).performClick();
        // Logout finishes off the main thread, so the test polls the session before checking the
        // server and the tables.
        waitFor(() -> !new SessionManager().isLoggedIn());

        synchronized (backend) {
            // The push token registered by loggedIn is gone from the server.
            assertTrue(backend.users.get(id).gcmTokens.isEmpty());
        }
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(BaseUser.findAll().isEmpty());
        assertTrue(UserMatch.findAll().isEmpty());
        assertTrue(ChatMessage.getAll().isEmpty());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesUserOnServerThenLogsOut() {
        long id = loggedIn("Hugo", null);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + id, "app", String.valueOf(id), null, null, null, null, null, null));
        SubFragmentActivity screen = subScreen(SettingFragment.ID);
        screen.findViewById(R.id.settingsDeleteAccountButton).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new SessionManager().isLoggedIn());

        synchronized (backend) {
            // The server removed the user record itself, not only the session.
            assertFalse(backend.users.containsKey(id));
        }
        assertNull(AccessToken.getCurrentAccessToken());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void paymentsListSubscriptionsWithCurrentInHeaderAndCancel() {
        long id = loggedIn("Iris", null);
        synchronized (backend) {
            // Stored in this order: an old canceled monthly plan at index 0, then an active yearly
            // plan at index 1 whose period ends far ahead, so it is current on any run date.
            backend.subscriptions.put(id, new ArrayList<>(Arrays.asList(
                    subscription("sub_old", "monthly_plan", "2025-01-01 10:00", "2025-02-01 10:00", "canceled"),
                    subscription("sub_now", "yearly_plan", "2026-06-01 10:00", "2099-06-01 10:00", "active"))));
        }
        SubFragmentActivity screen = subScreen(PaymentFragment.ID);
        // The cancel button exists only once the subscriptions have loaded.
        waitFor(() -> screen.findViewById(R.id.btnCancelPlan) != null);

        RecyclerView history = screen.findViewById(R.id.subscriptionActivityRecyclerView);
        // The two stored subscriptions give one adapter item here, while the current plan fills
        // the subsPlanId, subsStatus and subscriptionEnd views.
        assertEquals(1, history.getAdapter().getItemCount());
        TextView plan = screen.findViewById(R.id.subsPlanId);
        // The plan id "yearly_plan" is shown as "Yearly plan", and the status "active" as "Status:
        // Active".
        assertEquals("Yearly plan", plan.getText().toString());
        assertEquals("Status: Active", ((TextView) screen.findViewById(R.id.subsStatus)).getText().toString());
        // The period end, stored in the yyyy-MM-dd HH:mm form, is shown as month, day and year.
        assertEquals("Jun 1, 2099", ((TextView) screen.findViewById(R.id.subscriptionEnd)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_subscriptions_list).getVisibility());

        Button cancel = screen.findViewById(R.id.btnCancelPlan);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // The server cancels every active subscription of the user, so index 1 turns to
        // "canceled"; index 0 was already canceled and stays so.
        waitFor(() -> "canceled".equals(statusOf(id, 1)));
        assertEquals("canceled", statusOf(id, 0));
        // The app's answer (dialog closed, list rebuilt) comes before the screen ends with the test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentsWithoutACurrentSubscription() {
        // This user has no subscriptions on the server, so the screen shows its empty state and
        // hides the history.
        loggedIn("Lia", null);
        SubFragmentActivity empty = subScreen(PaymentFragment.ID);
        waitFor(() -> ((RecyclerView) empty.findViewById(R.id.subscriptionActivityRecyclerView)).getAdapter() != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_subscriptions_list).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.fragmentHistory).getVisibility());

        // A second login on the device; the server holds one past, canceled subscription for this
        // user.
        long id = loggedIn("Mia", null);
        synchronized (backend) {
            backend.subscriptions.put(id, new ArrayList<>(Arrays.asList(
                    subscription("sub_past", "monthly_plan", "2025-01-01 10:00", "2025-02-01 10:00", "canceled"))));
        }
        SubFragmentActivity past = subScreen(PaymentFragment.ID);
        RecyclerView history = past.findViewById(R.id.subscriptionActivityRecyclerView);
        waitFor(() -> history.getAdapter() != null);
        // One adapter item for one past subscription, with the empty message hidden.
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(View.GONE, past.findViewById(R.id.empty_subscriptions_list).getVisibility());
        // The header comes first and stays hidden.
        assertFalse(past.findViewById(R.id.subsPlanId).isShown());

        // Left with Back before the list comes (the server answers later): the answer finds no screen.
        synchronized (backend) {
            ActivityController<SubFragmentActivity> left = Robolectric.buildActivity(SubFragmentActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SubFragmentActivity.class).putExtra("fragmentId", PaymentFragment.ID)).setup();
            // Back goes to the latest dialog first and then to the activity, as two presses would.
            ShadowDialog.getLatestDialog().onBackPressed();
            left.get().onBackPressed();
            left.pause().stop().destroy();
        }
        // Once the lock is released, this waits until the delayed request has been answered.
        waitFor(AppTest::requestsIdle);
        // Runs the main-thread tasks that answer posted, so any failure in handling an answer
        // without a screen shows up in this test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String statusOf(long id, int index) {
        // Read under the backend's lock because the cancel request changes the status on a server
        // thread.
        synchronized (backend) {
            return backend.subscriptions.get(id).get(index).status;
        }
    }

    private static BackendStandIn.Subscription subscription(String id, String plan, String start, String end, String status) {
        BackendStandIn.Subscription s = new BackendStandIn.Subscription();
        s.subscription_id = id;
        s.plan_id = plan;
        s.current_period_start = start;
        s.current_period_end = end;
        s.status = status;
        return s;
    }
}
