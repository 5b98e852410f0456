/*
 * Robolectric tests drive the main screen, the stature prompt, the swipe deck, the full-screen
 * profile, the super-like and the plan payment, and check both the views and what reaches
 * AppTest's backend object. Each test calls login first, because seed places users relative to the
 * latitude that login sets. The tests then start activities and act through clicks, touches and
 * the paused choreographer, using run to advance the simulated clock. waitFor and waitLong poll in
 * real time for answers that arrive asynchronously, while myReviews and blocked read the reviews
 * and blocks recorded on the backend.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.R;
import fenverio.matchstars.Activities.CountryActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.ProfileFullScreenActivity;
import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Fragments.PlanFragment;
import fenverio.matchstars.Fragments.StatureInputFragment;
import fenverio.matchstars.Fragments.SuperLikeDialogFragment;
import fenverio.matchstars.Fragments.SwipeCardFragment;
import fenverio.matchstars.SwipeLayout.SwipeFlingAdapterView;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.bus.PaymentBus;
import fenverio.matchstars.model.PaymentNotification;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.servico.CardsService;
import fenverio.matchstars.servico.ServiceError;
import fenverio.matchstars.servico.fcm.FCMMessageListener;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import kotlin.Unit;

/** Jobs 7, 8, 10-13: main tabs, stature prompt, swipe cards, full-screen profile, super-like, plans. */
// card.io's classes carry no stack map frames; instrumenting them lets the JVM verify them.
@Config(instrumentedPackages = "io.card.payment")
public class MainCardsJobsTest extends AppTest {

    /**
     * The logged-in user's birth date, used for the session and as the first date of every score,
     * so the expected percentages pair it with each seed's birth date.
     */
    private static final String MY_BIRTH = "1990-05-10";
    /**
     * Ids start above 7,000,000,000 plus the nanosecond clock's remainder, e.g. 7_000_000_000 +
     * 123_456_789 = 7_123_456_789. The field is static and only grows, so no two seeds in one JVM
     * share an id, and the start differs between runs.
     */
    private static long nextId = 7_000_000_000L + System.nanoTime() % 1_000_000_000L;
    /** Each test lives in its own area, more than 150 km from the others. */
    private static int area;
    /**
     * Latitude of the current test's area, set by login; seed offsets users from it, so login must
     * come before any seed.
     */
    private double lat;
    /**
     * The logged-in user's backend record, set by login; tests flip its paid flag and read the
     * stature the app writes to it.
     */
    private BackendStandIn.User me;

    /**
     * Frames come only as the test's clock moves: the main screen's load animation repeats without
     * end, and a free-running choreographer would never let the looper go idle.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    // ---- The server's data (a seed) and the host's part: the device location

    private BackendStandIn.User seed(String name, String birth, double km) {
        BackendStandIn.User u = new BackendStandIn.User(nextId++);
        u.name = name;
        u.date_birth = birth;
        u.gender = "f";
        u.stature = 1.7;
        u.country = "Brazil";
        // One degree of latitude is taken as 111 km, so 2 km becomes lat + 0.018. With the
        // longitude equal to the device's, km is a purely north–south distance from me.
        u.latitude = String.valueOf(lat + km / 111.0);
        u.longitude = "10.0";
        // The write is made under backend's lock, so it can't interleave with code that also locks
        // backend.
        synchronized (backend) {
            backend.users.put(u.id, u);
        }
        return u;
    }

    /** A logged-in user in a new area: the server knows the token, the session holds what login stores. */
    private void login(Double stature, String compatibility) {
        // Areas step 5 degrees up from -60: the first login gets -60 and the next -55. That is
        // about 555 km apart at 111 km a degree, well beyond the 150 km kept between tests.
        lat = -60 + 5 * area++;
        // Me is seeded at distance 0 like any other user, then made male with the given stature,
        // which job08 passes as null.
        me = seed("Me", MY_BIRTH, 0);
        me.gender = "m";
        me.stature = stature;
        synchronized (backend) {
            // The server maps this token to my id, and the session below holds the same token, so
            // the app's requests are recognised as mine.
            backend.sessions.put("tok" + me.id, me.id);
        }
        Usuario u = new Usuario();
        u.setId(String.valueOf(me.id));
        u.setToken("tok" + me.id);
        u.setDate_birth(MY_BIRTH);
        u.setName("Me");
        u.setGender("m");
        u.setEmail(me.id + "@mail.example");
        // A null stature is left out of the session; job08 relies on that to get the height
        // prompt.
        if (stature != null)
            u.setStature(stature);
        SessionManager session = new SessionManager();
        session.createLoginSession(u);
        BaseUser.createIfNotExist(u);
        // job10 stores a score here and expects cards below it to be left out; the other tests
        // store "0".
        session.putKey(SessionManager.KEY_COMPATIBILITY, compatibility);
        // The device is placed at the area's origin, so each seed's km offset is its distance from
        // me.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(10.0);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * The calculator's value for my birth date against another. Tests sort dates by it and compare
     * it with the percent a card shows.
     */
    private static float score(String birth) {
        DateRelationCalculator calc = new DateRelationCalculator();
        calc.setDates(DateUtil.getDateFromString(MY_BIRTH), DateUtil.getDateFromString(birth));
        return calc.calculate();
    }

    // ---- Driving the screens

    private static void run(long ms) {
        // Advances the clock in 50 ms steps, so frames and delayed tasks run in order. The span is
        // rounded up to the step: 120 gives three steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** AppTest's wait with more room: two shared cores draw the four pages slowly. */
    protected static void waitFor(BooleanSupplier condition) {
        // Being static, this hides rather than overrides AppTest's method, so calls written in
        // this class bind to the 40 s version.
        waitLong(condition, 40_000);
    }

    private static void waitLong(BooleanSupplier condition, long ms) {
        // The deadline is in real time. On timeout, the message carries the latest toast, showing
        // what the app last told the user.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
    }

    /** Starts the activity and lets its first frames lay out the pages. */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the clock is
        // run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        run(500);
        return c;
    }

    private static SwipeCardFragment cards(MainActivity a) {
        // Only the activity's own support manager is searched; the result is null when no
        // SwipeCardFragment is there.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof SwipeCardFragment)
                return (SwipeCardFragment) f;
        return null;
    }

    private static SwipeFlingAdapterView deck(MainActivity a) {
        return cards(a).getView().findViewById(R.id.SwipeFlingAdapter);
    }

    private static void click(Fragment f, int id) {
        // The 600 ms after the click lets the animations and posted steps it starts finish before
        // the test looks.
        f.getView().findViewById(id).performClick();
        run(600);
    }

    /** MainActivity of a logged-in user whose deck has loaded n cards. */
    private ActivityController<MainActivity> mainWithCards(int n) {
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        // Waits for exactly n cards in the adapter; the extra 500 ms lays out the top card before
        // tests read it.
        waitFor(() -> deck(c.get()).getAdapter().getCount() == n);
        run(500);
        return c;
    }

    /** Runs the clock until the load animation shows a frame other than the one given; its resource. */
    private static int nextFrame(View loader, Drawable shown) {
        // At most 100 tries of 100 ms, which is 10 s of clock. When shown is null, the loop ends
        // as soon as any background is set.
        for (int i = 0; i < 100 && loader.getBackground() == shown; i++)
            run(100);
        return shadowOf(loader.getBackground()).getCreatedFromResId();
    }

    /** A finger moving left across the pager from the given view of its current page. */
    private static void swipeLeftFrom(View start, ViewPager pager) {
        int[] p = new int[2], v = new int[2];
        pager.getLocationInWindow(p);
        start.getLocationInWindow(v);
        // y is the start view's vertical centre in the pager's coordinates: the view's window y
        // minus the pager's, plus half the view's height.
        float y = v[1] - p[1] + start.getHeight() / 2f, w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        // Down at 90% of the width, moves to 60% and 20%, up at 20%, 30 ms apart. On a 480 px
        // pager that is 432, 288 and 96: a 336 px leftward motion starting over the given view.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, w * 0.2f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
    }

    private Map<Long, BackendStandIn.Review> myReviews(int count) {
        // Waits until exactly count reviews by me exist, keyed by the reviewed user's id; fewer or
        // more times out.
        waitFor(() -> {
            synchronized (backend) {
                Map<Long, BackendStandIn.Review> r = backend.reviews.get(me.id);
                return r != null && r.size() == count;
            }
        });
        return backend.reviews.get(me.id);
    }

    private static boolean blocked(long from, long to) {
        synchronized (backend) {
            // Direction matters: only a block from `from` to `to` counts.
            return backend.blocks.stream().anyMatch(b -> b.from == from && b.to == to);
        }
    }

    private static void clickPositive() {
        // Assumes the newest dialog is a support AlertDialog, such as the confirmation the block
        // button shows.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Registered on PaymentBus, it records the success flag of each PaymentNotification in arrival
     * order.
     */
    public static class PaymentSpy {
        public final ArrayList<Boolean> got = new ArrayList<>();

        @Subscribe
        public void on(PaymentNotification p) {
            got.add(p.isSuccess());
        }
    }

    // ---- Jobs

    @Test
    public void job07_tabsSwipesBackAndPageExtra() {
        login(1.8, "0");
        ActivityController<MainActivity> first = start(MainActivity.class, null);
        MainActivity a = first.get();
        // The load animation shows its first frame first each time the deck asks for it again.
        View loader = a.findViewById(R.id.animationImageLoader);
        a.startLoadAnimation();
        // firstFrame is the resource of the first background that differs from the one shown when
        // the animation starts.
        int firstFrame = nextFrame(loader, loader.getBackground());
        for (int i = 0; i < 2; i++) {
            a.stopLoadAnimation();
            a.startLoadAnimation();
            // Passing null returns the resource of the background present right after the restart,
            // which must be the first frame again.
            assertEquals(firstFrame, nextFrame(loader, null));
        }
        ViewPager pager = a.findViewById(R.id.viewPager);
        // With a stature known, the pager has four pages and opens on the cards.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(MainActivity.PAGE_CARDS, pager.getCurrentItem());
        a.findViewById(R.id.btnTab1).performClick();
        run(500);
        assertEquals(MainActivity.PAGE_CONFIG, pager.getCurrentItem());
        a.findViewById(R.id.btnTab4).performClick();
        run(500);
        assertEquals(MainActivity.PAGE_CHAT, pager.getCurrentItem());
        a.findViewById(R.id.btnTab3).performClick();
        run(500);
        assertEquals(MainActivity.PAGE_MATCHES, pager.getCurrentItem());
        // Back from another page returns to the cards page.
        a.onBackPressed();
        assertEquals(MainActivity.PAGE_CARDS, pager.getCurrentItem());
        pager.beginFakeDrag();
        // A fake drag of 60% of the width to the left, from the cards page, settles on the matches
        // page once the clock runs.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        run(1000);
        assertEquals(MainActivity.PAGE_MATCHES, pager.getCurrentItem());
        a.onBackPressed();
        assertEquals(MainActivity.PAGE_CARDS, pager.getCurrentItem());
        a.onBackPressed();
        // Back on the cards page doesn't finish the activity.
        assertFalse(a.isFinishing());

        Intent chat = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.PAGE, MainActivity.PAGE_CHAT);
        // The first activity is stopped before the next starts, so only one main screen is in
        // front.
        first.pause().stop();
        MainActivity b = start(MainActivity.class, chat).get();
        assertEquals(MainActivity.PAGE_CHAT, ((ViewPager) b.findViewById(R.id.viewPager)).getCurrentItem());

        // A finger swipe that starts on a button of the page turns the page.
        MainActivity c = start(MainActivity.class, new Intent(chat).putExtra(MainActivity.PAGE, MainActivity.PAGE_CONFIG)).get();
        ViewPager pager3 = c.findViewById(R.id.viewPager);
        assertEquals(MainActivity.PAGE_CONFIG, pager3.getCurrentItem());
        // The touch begins over the profile button, yet the pager must still take the gesture and
        // move from config to cards.
        swipeLeftFrom(c.findViewById(R.id.configuracoesProfileButton), pager3);
        run(1000);
        assertEquals(MainActivity.PAGE_CARDS, pager3.getCurrentItem());
    }

    @Test
    public void job08_noStatureAsksHeightThenRestartsOnCards() {
        login(null, "0");
        // The screen is made again from its saved state (the device turned) before the height is given.
        Bundle state = new Bundle();
        // This activity only produces saved state: it is stopped, saved into the bundle and
        // destroyed, and a new one is set up from that bundle.
        start(MainActivity.class, null).pause().stop().saveInstanceState(state).destroy();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup(state);
        run(500);
        MainActivity a = first.get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Without a stature, the pager has two pages instead of four.
        assertEquals(2, pager.getAdapter().getCount());
        Fragment prompt = null;
        // Keeps the last StatureInputFragment found; the assertion below fails when none is
        // attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof StatureInputFragment)
                prompt = f;
        assertTrue(prompt instanceof StatureInputFragment);
        TextView height = prompt.getView().findViewById(R.id.editText_stature);
        View confirm = prompt.getView().findViewById(R.id.btnConfirmar);
        // 3.50 is refused and 1.80 accepted, so the button's enabled state follows the range check
        // as the text changes.
        height.setText("3.50");
        assertFalse("out of range", confirm.isEnabled());
        height.setText("1.80");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirming must save the height on the server and in the session, then finish this
        // activity.
        waitLong(a::isFinishing, 40_000);
        assertEquals(Double.valueOf(1.8), me.stature);
        assertEquals("1.80", new SessionManager().getUserInfo(SessionManager.KEY_STATURE));
        // Robolectric records started activities but doesn't create them, so the relaunch intent
        // is started by hand below.
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        first.pause().stop().destroy();
        MainActivity b = start(MainActivity.class, again).get();
        ViewPager pager2 = b.findViewById(R.id.viewPager);
        assertEquals(4, pager2.getAdapter().getCount());
        assertEquals(MainActivity.PAGE_CARDS, pager2.getCurrentItem());
    }

    @Test
    public void job10_cardsKeptByScoreShownAndChoicesPosted() {
        String[] dates = {"1985-01-15", "1988-04-20", "1991-07-25", "1993-10-30", "1986-12-05", "1995-03-01", "1989-08-12", "1992-06-18"};
        // The dates are sorted by score, highest first, so the threshold is the second-best score,
        // and dates[0] and dates[1] are the two that reach it.
        Arrays.sort(dates, (x, y) -> Float.compare(score(y), score(x)));
        float threshold = score(dates[1]);
        // The last date must fall below the threshold, or the user seeded with it would not test
        // the filter.
        assertTrue(score(dates[dates.length - 1]) < threshold);
        login(1.8, String.valueOf(threshold));
        // Low is the nearest user, at 0.5 km, but has the lowest score; a deck of exactly two
        // shows it was left out.
        seed("Low", dates[dates.length - 1], 0.5);
        BackendStandIn.User first = seed("Ana", dates[0], 1);
        BackendStandIn.User second = seed("Bia", dates[1], 2);
        // Discovery's countries confirmed as they open, with "All countries" ticked.
        CountryActivity countries = start(CountryActivity.class, null).get();
        waitFor(() -> ((RecyclerView) countries.findViewById(R.id.list)).getAdapter() != null);
        // Confirming once the list has its adapter, with null as the clicked view, stores the
        // single entry "all".
        countries.btnConfirmClick(null);
        assertArrayEquals(new String[]{"all"}, new SessionManager().getCountriesList());

        ActivityController<MainActivity> c = mainWithCards(2);
        SwipeCardFragment f = cards(c.get());
        View top = deck(c.get()).getSelectedView();
        // The card's age is computed from the birth date, so the test computes it the same way.
        int age = DateUtil.getAge(DateUtil.getDateFromString(dates[0]));
        assertEquals("Ana, " + age, ((TextView) top.findViewById(R.id.cardLayoutNameText)).getText().toString());
        // The percent is the rounded score: 87.6 would read "88%".
        assertEquals(Math.round(score(dates[0])) + "%", ((TextView) top.findViewById(R.id.cardLayoutNumberText)).getText().toString());

        click(f, R.id.btnLike);
        click(f, R.id.btnDislike);
        // Both buttons act on the top card, so two clicks empty a two-card deck.
        assertEquals(0, deck(c.get()).getAdapter().getCount());
        // The reviews are read only after the screen pauses.
        c.pause();
        Map<Long, BackendStandIn.Review> r = myReviews(2);
        assertEquals('l', r.get(first.id).action);
        assertEquals('d', r.get(second.id).action);
    }

    /** The java.util.Timer threads alive now. */
    private static Set<Thread> timers() {
        // java.util.Timer names its threads "Timer-" plus a number, so this prefix finds them.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(t -> !t.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void job10_searchWithoutStoredBirthDateAnswersWithAnError() {
        login(1.8, "0");
        // With the session's birth date set to null, the search must answer through its callback
        // with an error.
        new SessionManager().putKey(SessionManager.KEY_BIRTH, null);
        AtomicReference<ServiceError> error = new AtomicReference<>();
        CardsService.INSTANCE.getUniqueUsersWithinDistance("18", "100", "100", String.valueOf(lat), "10.0", "1.0",
                new String[0], (list, e) -> {
                    error.set(e);
                    return Unit.INSTANCE;
                });
        waitFor(() -> error.get() != null);
        // The error carries 200 as its code.
        assertEquals(200, error.get().getCode());
    }

    @Test
    public void job10_nobodyNearAfterFourEmptySearches() {
        login(1.8, "0");
        // Timers already alive are recorded, so ones left by earlier tests don't count.
        Set<Thread> before = timers();
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        MainActivity a = c.get();
        TextView text = cards(a).getView().findViewById(R.id.textSearchingForPeople);
        // The text must reach the nobody-near string within 90 s of real time, enough for four
        // empty searches.
        waitLong(() -> a.getString(R.string.nobody_near_you).equals(text.getText().toString()), 90_000);
        assertEquals(View.GONE, cards(a).getView().findViewById(R.id.layoutDosBotoes).getVisibility());

        // The searches' timer ends with the screen.
        c.pause().stop().destroy();
        // The wait ends once every Timer thread still alive was also there before.
        waitFor(() -> before.containsAll(timers()));
    }

    @Test
    public void job11_fullScreenProfileLikesAndBlocks() {
        login(1.8, "0");
        BackendStandIn.User first = seed("Cris", "1991-07-25", 1);
        BackendStandIn.User second = seed("Dani", "1992-06-18", 2);
        ActivityController<MainActivity> c = mainWithCards(2);
        MainActivity a = c.get();

        View top = deck(a).getSelectedView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 20 ms apart, make a tap rather than a swipe; it
        // opens the profile dialog tagged "PerfilFullScreen".
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        run(1000);
        DialogFragment profile = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PerfilFullScreen");
        assertTrue(((TextView) profile.getView().findViewById(R.id.textName)).getText().toString().startsWith("Cris, "));
        assertFalse(((TextView) profile.getView().findViewById(R.id.textDizeres)).getText().toString().isEmpty());
        click(profile, R.id.btnLike);
        run(1000);
        // A like in the profile removes that card, leaving one.
        assertEquals(1, deck(a).getAdapter().getCount());

        View next = deck(a).getSelectedView();
        t = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        run(1000);
        profile = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PerfilFullScreen");
        click(profile, R.id.btnBlock);
        // The block asks for confirmation; the positive button sends it, and the wait ends when
        // backend holds a block from me to Dani.
        clickPositive();
        waitFor(() -> blocked(me.id, second.id));
        c.pause();
        // Blocking adds no review, so the single review is the like of Cris.
        assertEquals('l', myReviews(1).get(first.id).action);

        // From likes and chat: ProfileFullScreenActivity with the profile those screens send.
        BackendStandIn.User liker = seed("Eva", "1989-08-12", 3);
        ProfileFullScreenActivity p = fullScreen(liker);
        DialogFragment shown = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("ProfileFullScreen");
        // fullScreen passes 37 as the age, hence "Eva, 37".
        assertEquals("Eva, 37", ((TextView) shown.getView().findViewById(R.id.textName)).getText().toString());
        click(shown, R.id.btnReport);
        // The report sheet: the first reason.
        android.widget.ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.reportReasonsList);
        // Picking the first reason must both report and block; the wait is for a block from me to
        // Eva.
        reasons.performItemClick(null, 0, 0);
        waitFor(() -> blocked(me.id, liker.id));
        // Up to 400 rounds of 50 ms clock and 50 ms sleep, about 20 s, for the activity to finish
        // after the block.
        for (int i = 0; i < 400 && !p.isFinishing(); i++) {
            run(50);
            SystemClock.sleep(50);
        }
        assertTrue(p.isFinishing());

        // A block that fails (the user has left the server) after the user cancelled its wait and closed the profile.
        BackendStandIn.User gone = seed("Jo", "1990-02-02", 7);
        ProfileFullScreenActivity g = fullScreen(gone);
        Fragment closed = g.getSupportFragmentManager().findFragmentByTag("ProfileFullScreen");
        // Holding backend's lock keeps any server code that also locks it waiting. So the block
        // for the removed user fails only after its wait dialog is cancelled and the profile is
        // closed.
        synchronized (backend) {
            backend.users.remove(gone.id);
            click(closed, R.id.btnBlock);
            clickPositive();
            // Lets the confirmation's posted work run before the newest dialog is cancelled.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().cancel();
            click(closed, R.id.btnBack);
            run(500);
        }
        // Once the lock is released, the failing answer arrives; the activity must still be
        // finishing and the fragment gone despite the late error.
        waitFor(AppTest::requestsIdle);
        run(500);
        assertTrue(g.isFinishing() && !closed.isAdded());

        // Its like and dislike reach the server for the profile's user.
        BackendStandIn.User liked = seed("Gabi", "1988-04-20", 4), disliked = seed("Hana", "1985-01-15", 5);
        for (BackendStandIn.User u : new BackendStandIn.User[]{liked, disliked}) {
            ProfileFullScreenActivity q = fullScreen(u);
            click(q.getSupportFragmentManager().findFragmentByTag("ProfileFullScreen"), u == liked ? R.id.btnLike : R.id.btnDislike);
            // Each choice must close its screen right after the click.
            assertTrue(q.isFinishing());
        }
        // Three reviews: the earlier like of Cris plus these two.
        Map<Long, BackendStandIn.Review> r = myReviews(3);
        assertEquals('l', r.get(liked.id).action);
        assertEquals('d', r.get(disliked.id).action);

        // Its super-like: unpaid, the plans, and the screen stays until they close; paid, the message.
        BackendStandIn.User star = seed("Iara", "1993-10-30", 6);
        ProfileFullScreenActivity s = fullScreen(star);
        click(s.getSupportFragmentManager().findFragmentByTag("ProfileFullScreen"), R.id.btnSuperLike);
        // Unpaid, the super-like opens PlanFragment in the activity's manager, and the screen
        // stays until the plans close.
        waitFor(() -> s.getSupportFragmentManager().findFragmentByTag(PlanFragment.class.getName()) != null);
        assertFalse(s.isFinishing());
        click(s.getSupportFragmentManager().findFragmentByTag(PlanFragment.class.getName()), R.id.closePlanDialog);
        assertTrue(s.isFinishing());
        synchronized (backend) {
            // Changed under the lock, like every other write to backend here.
            me.paid = true;
        }
        ProfileFullScreenActivity paid = fullScreen(star);
        click(paid.getSupportFragmentManager().findFragmentByTag("ProfileFullScreen"), R.id.btnSuperLike);
        waitFor(() -> paid.getSupportFragmentManager().findFragmentByTag(SuperLikeDialogFragment.class.getName()) != null);
        // 300 ms lets the dialog lay out its view before its text field is set.
        run(300);
        Fragment dialog = paid.getSupportFragmentManager().findFragmentByTag(SuperLikeDialogFragment.class.getName());
        ((TextView) dialog.getView().findViewById(R.id.editTextSuperLikeMessage)).setText("Hi Iara");
        click(dialog, R.id.buttonOk);
        assertTrue(paid.isFinishing());
        // The fourth review is the paid super-like, carrying its message.
        assertEquals("Hi Iara", myReviews(4).get(star.id).superLikeMessage);
    }

    /** ProfileFullScreenActivity with a profile as the likes page and chat send it. */
    private static ProfileFullScreenActivity fullScreen(BackendStandIn.User u) {
        DateRelationCalculator calc = new DateRelationCalculator();
        calc.setDates(DateUtil.getDateFromString(MY_BIRTH), DateUtil.getDateFromString(u.date_birth));
        // The score is cast to int, which truncates (87.9 becomes 87), while the card's percent
        // rounds. The age is fixed at 37 and the stature at 1.7.
        DataDosCartoes card = new DataDosCartoes(u.name, 37, String.valueOf(u.id), null, null, (int) calc.calculate(),
                new ArrayList<>(), "", null, calc, null, 1.7);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileFullScreenActivity.class)
                .putExtra("profile", new Gson().toJson(card));
        // The profile travels as Gson JSON in the "profile" extra; the extra 500 ms after start's
        // own lets the profile fragment appear.
        ProfileFullScreenActivity p = start(ProfileFullScreenActivity.class, open).get();
        run(500);
        return p;
    }

    @Test
    public void job12_superLikePaidSendsMessageUnpaidOpensPlans() {
        login(1.8, "0");
        BackendStandIn.User near = seed("Gia", "1990-01-01", 1);
        BackendStandIn.User star = seed("Fer", "1993-10-30", 2);
        ActivityController<MainActivity> c = mainWithCards(2);
        SwipeCardFragment f = cards(c.get());

        click(f, R.id.btnSuperLike);
        // Unpaid: the plans appear in the cards fragment's child manager, and no message dialog
        // does.
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName()) != null);
        assertNull(f.getChildFragmentManager().findFragmentByTag(SuperLikeDialogFragment.class.getName()));
        click(f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName()), R.id.closePlanDialog);

        synchronized (backend) {
            me.paid = true;
        }
        // A match comes in and the cards are pulled again (one more is near now); the top card is
        // liked, and the super-like goes to the next one.
        BackendStandIn.User jo = seed("Jo", "1988-02-02", 3);
        // The match is stored on backend, and its push is handed straight to the FCM listener
        // service.
        LikesPushJobsTest.serverMatch(me, jo);
        seed("Ivo", "1987-03-03", 4);
        // The push must reload the deck, now holding three cards with Ivo seeded nearby.
        Robolectric.setupService(FCMMessageListener.class).onMessageReceived(LikesPushJobsTest.matchPush(me, jo));
        waitFor(() -> deck(c.get()).getAdapter().getCount() == 3);
        run(500);
        click(f, R.id.btnLike);
        // The like goes to the top card and the super-like to the next.
        click(f, R.id.btnSuperLike);
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(SuperLikeDialogFragment.class.getName()) != null);
        run(300);
        Fragment dialog = f.getChildFragmentManager().findFragmentByTag(SuperLikeDialogFragment.class.getName());
        ((TextView) dialog.getView().findViewById(R.id.editTextSuperLikeMessage)).setText("Hello star");
        click(dialog, R.id.buttonOk);
        run(1000);
        c.pause();
        // Exactly two reviews: Fer's super-like, marked 's' with its message, and Gia's like.
        BackendStandIn.Review r = myReviews(2).get(star.id);
        assertEquals('s', r.action);
        assertEquals("Hello star", r.superLikeMessage);
        assertEquals('l', backend.reviews.get(me.id).get(near.id).action);
    }

    @Test
    public void job13_planWithScannedCardIsDeclined() {
        login(1.8, "0");
        seed("Gil", "1986-12-05", 1);
        ActivityController<MainActivity> c = mainWithCards(1);
        MainActivity a = c.get();
        SwipeCardFragment f = cards(a);
        click(f, R.id.btnSuperLike);
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName()) != null);
        run(300);
        Fragment plan = f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName());
        click(plan, R.id.plan_12);
        click(plan, R.id.goPayment);
        // plan_12 and the payment button start card.io's CardIOActivity for a result; the test
        // takes that request and answers it.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        PaymentSpy spy = new PaymentSpy();
        // PaymentBus is reached through getInstance, so the spy is unregistered in finally and
        // can't collect posts from later tests.
        PaymentBus.getInstance().register(spy);
        try {
            Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                    new CreditCard("4111111111111111", 12, 2030, "123", null, "Me Tester"));
            shadowOf(a).receiveResult(scan, Activity.RESULT_OK, result);
            waitFor(() -> !spy.got.isEmpty());
        } finally {
            PaymentBus.getInstance().unregister(spy);
        }
        // Exactly one notification arrives, and it reports failure.
        assertEquals(Arrays.asList(false), spy.got);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("declined"));
        // Neither backend nor the session marks me as paid after the decline.
        assertFalse(me.paid);
        assertFalse(new SessionManager().getPaid());

        // The loader and the plans closed before the answer comes (the server answers later): the
        // decline is still told. (Billing always declines here, so the success path cannot run.)
        click(f, R.id.btnSuperLike);
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName()) != null);
        run(300);
        plan = f.getChildFragmentManager().findFragmentByTag(PlanFragment.class.getName());
        click(plan, R.id.goPayment);
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        // The count is taken before, so the wait below demands exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        // Under backend's lock, the scan result is delivered, the loader dialog is backed out and
        // the plans are closed, all before the server can answer.
        synchronized (backend) {
            shadowOf(a).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                    new CreditCard("4111111111111111", 12, 2030, "123", null, "Me Tester")));
            ShadowDialog.getLatestDialog().onBackPressed();
            click(plan, R.id.closePlanDialog);
        }
        // After the lock is released, the late decline must still produce one toast and leave the
        // session unpaid.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("declined"));
        assertFalse(new SessionManager().getPaid());
    }
}
