/*
 * Tests the rules that the screen jobs rest on. It checks the local ActiveAndroid models (chat
 * paging, one stored instance per match, like expiry and paid activation), how service calls turn
 * HTTP status codes into ServiceError and exception classes, and the teardown after an
 * unauthorized call while logged in. Local rows use small fixed ids, while backend users get ids
 * from lastId. One test answers chosen status codes from a local HttpServer. Asynchronous
 * callbacks store their result in an AtomicReference, and await polls until it is non-null, with
 * NOTHING standing for a successful null error.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import com.activeandroid.ActiveAndroid;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Match;
import fenverio.matchstars.model.gson.UserSelection;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.AuthService;
import fenverio.matchstars.servico.CardsService;
import fenverio.matchstars.servico.MatchesService;
import fenverio.matchstars.servico.ServiceDataReceived;
import fenverio.matchstars.servico.ServiceError;
import fenverio.matchstars.servico.ServiceInformation;
import fenverio.matchstars.servico.ServiceTask;
import fenverio.matchstars.servico.Exceptions.Error400;
import fenverio.matchstars.servico.Exceptions.Error404;
import fenverio.matchstars.servico.Exceptions.Error409;
import fenverio.matchstars.servico.Exceptions.Error500;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import kotlin.Unit;

/** The rules the jobs rest on: the ORM's queries, the likes' expiry, the status codes, matches. */
public class RulesTest extends AppTest {

    /**
     * Seeded from the clock times 100 and incremented for each Facebook sign-up, so sign-up ids do
     * not repeat within a run.
     */
    private static long lastId = System.currentTimeMillis() * 100;

    private static Date day(String yyyyMMdd) {
        return DateUtil.getDateFromString(yyyyMMdd);
    }

    /**
     * Saves a local user with the given id and a fixed birth date.
     */
    private static BaseUser localUser(long id) {
        BaseUser u = new BaseUser(id, "U" + id, day("1990-03-25"));
        u.save();
        return u;
    }

    // ---- ORM (the ActiveAndroid stand-in) through the app's models

    @Test
    public void chatPagesNewestFirstWithThePairOnly() {
        // Thirty messages alternate: even i goes from a to b with the flag true, odd i from b to
        // a. They are one minute apart, starting at t0.
        BaseUser a = localUser(1), b = localUser(2), c = localUser(3);
        long t0 = day("2020-05-01").getTime() + 1000;
        for (int i = 0; i < 30; i++)
            new ChatMessage(i % 2 == 0 ? a : b, i % 2 == 0 ? b : a, new Date(t0 + i * 60000L), "m" + i, i % 2 == 0).save();
        // These two messages involve c, so they are outside the a–b conversation.
        new ChatMessage(b, c, new Date(t0 + 3600000), "to c", false).save();
        new ChatMessage(c, a, new Date(t0 + 3600001), "from c", false).save();
        // Same sender, receiver and time as m0, so saveIfNotExist adds nothing and the
        // conversation stays at 30.
        new ChatMessage(a, b, new Date(t0), "same time", true).saveIfNotExist();

        // Pages hold 25 messages, newest first: page 0 runs m29 down to m5, page 1 runs m4 to m0,
        // and page 2 is empty. The order of the two users does not matter.
        List<ChatMessage> page0 = ChatMessage.getConversationWithUser(a, b, 0);
        List<ChatMessage> page1 = ChatMessage.getConversationWithUser(b, a, 1);
        assertEquals(25, page0.size());
        assertEquals("m29", page0.get(0).getMessageText());
        assertEquals("m5", page0.get(24).getMessageText());
        // m29 is odd, so it comes from b, and lookups return the very instance that was saved.
        assertSame(b, page0.get(0).getFromUser());
        assertEquals(Arrays.asList("m4", "m3", "m2", "m1", "m0"), texts(page1));
        assertTrue(ChatMessage.getConversationWithUser(a, b, 2).isEmpty());
        assertEquals(30, ChatMessage.getConversationWithUser(a, b).size());
        assertEquals("m29", ChatMessage.getLastMessageWithUser(b, a).getMessageText());
        // c wrote to a, so the pair (3, 1) has messages; user 4 has none.
        assertTrue(ChatMessage.hasMessages(3, 1));
        assertFalse(ChatMessage.hasMessages(1, 4));
    }

    private static List<String> texts(List<ChatMessage> messages) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : messages)
            out.add(m.getMessageText());
        return out;
    }

    @Test
    public void matchesFoundEitherWayStoredOnceAsOneInstance() {
        BaseUser me = localUser(1);
        // Match between users 1 and 2 with distance "5" and the new-match flag set.
        UserMatch m = UserMatch.saveIfNotExists(1L, 2L, "Bia", day("1992-08-10"), new Date(), "hi", "5", 1.6, true, "msg");
        // A message to user 3 makes the 1–3 match the only one that getUserMatches("1") returns.
        new ChatMessage(me, new BaseUser(3L, "C", null), new Date(), "hello", true).save();
        UserMatch withMessages = UserMatch.saveIfNotExists(1L, 3L, "Cid", day("1986-05-06"), new Date(), null, null, 0, false, null);

        // A reversed lookup or a reversed saveIfNotExists returns the existing instance rather
        // than a second row.
        assertSame(m, UserMatch.findUniqueMatch(2L, 1L));
        assertSame(m, UserMatch.saveIfNotExists(2L, 1L, "Me", null, new Date(), null, null, 0, false, null));
        assertSame(me, m.getAppUser());
        assertSame(BaseUser.find("2"), m.getMatchedUser());
        assertEquals("5", m.getMatchedUser().getDistance());
        assertTrue(m.isNewMatch());
        assertEquals(Arrays.asList(m), UserMatch.findNewMatches());
        assertEquals(Arrays.asList(withMessages), UserMatch.getUserMatches("1"));
        assertNull(UserMatch.findUniqueMatch(2L, 3L));
    }

    // ---- UserLike.setUsers: 7-day expiry, one active like when unpaid

    private static Match[] likes(String json) {
        return new Gson().fromJson(json, Match[].class);
    }

    private static List<Long> ids(List<UserLike> list) {
        List<Long> out = new ArrayList<>();
        for (UserLike l : list)
            out.add(l.getUser().getUserId());
        return out;
    }

    private static List<UserLike> active() {
        List<UserLike> out = new ArrayList<>();
        for (UserLike l : UserLike.findAll())
            if (l.getActive())
                out.add(l);
        return out;
    }

    @Test
    public void likesExpireAfterAWeekAndOneStaysActiveWhenUnpaid() {
        localUser(1);
        // User 13 is already matched, so the like from 13 is not stored.
        UserMatch.saveIfNotExists(1L, 13L, "Matched", day("1990-01-01"), new Date(), null, null, 0, false, null);
        long now = System.currentTimeMillis();
        // The arguments are the incoming likes, the user id "1", unpaid, and the user's birth
        // date.
        UserLike.setUsers(likes("[{id:11,name:'A',date_birth:'1992-08-10'},{id:12,name:'B',date_birth:'1995-01-15'},"
                + "{id:13,name:'M',date_birth:'1990-01-01'}]"), "1", false, "1990-03-25");

        List<UserLike> all = UserLike.findAll();
        // Rows come back ordered by score, highest first: 12 with 47, then 11 with 23.
        assertEquals(Arrays.asList(12L, 11L), ids(all));
        assertEquals(Arrays.asList(47, 23), Arrays.asList(all.get(0).getScore(), all.get(1).getScore()));
        long week = 7 * 24 * 3600 * 1000L;
        // The expiry is about now plus 604,800,000 ms, within one minute.
        assertTrue(Math.abs(all.get(0).getExpire().getTime() - now - week) < 60000);
        // While unpaid, only one like is active.
        assertEquals(1, active().size());
        UserLike first = active().get(0);

        // Not expired: nothing cleaned, the new like comes in inactive, no repeat of 11.
        UserLike.setUsers(likes("[{id:14,name:'C',date_birth:'1986-05-06'},{id:11,name:'A',date_birth:'1992-08-10'}]"),
                "1", false, "1990-03-25");
        // The new like from 14 is stored, and 11 is not stored twice. The active like stays the
        // same.
        assertEquals(Arrays.asList(12L, 14L, 11L), ids(UserLike.findAll()));
        assertEquals(Arrays.asList(first), active());

        // Expired: the inactive likes go, the active one stays the active one.
        ActiveAndroid.getDatabase().execSQL("UPDATE \"like\" SET expire = ?", new Object[]{"2000-01-01"});
        // Expired inactive likes are removed while the active one stays, and 15 is added, leaving
        // two rows.
        UserLike.setUsers(likes("[{id:15,name:'D',date_birth:'1991-11-02'}]"), "1", false, "1990-03-25");
        List<Long> left = ids(UserLike.findAll());
        assertEquals(2, left.size());
        assertTrue(left.contains(15L) && left.contains(first.getUser().getUserId()));
        assertEquals(Arrays.asList(first), active());

        // Paying activates every stored like; unpaying leaves one active again.
        UserLike.updatePayment(true);
        assertEquals(2, active().size());
        UserLike.updatePayment(false);
        assertEquals(1, active().size());
    }

    // ---- Service: status codes

    private static final List<Object> NOTHING = new ArrayList<>();

    private static <T> T await(AtomicReference<T> ref) {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * Registers a fresh Facebook user under token "fb-<id>" and returns a sign-up body that
     * carries that token as its facebook_key.
     */
    private static Usuario facebookSignUpBody(String name, String birth) {
        String id = String.valueOf(++lastId);
        backend.putFacebookUser("fb-" + id, id, name, null, null, null);
        Usuario u = new Usuario(id, name, null, null, birth, "f", 1.65, null, null);
        u.setFacebook_key("fb-" + id);
        return u;
    }

    /** Signs up through the app's Facebook sign-up call; returns the user, or the ServiceError. */
    private static Object signUp(Usuario body) {
        AtomicReference<Object> out = new AtomicReference<>();
        AuthService.INSTANCE.signUpFromFacebook(body, (user, error) -> {
            // Stores the user on success, otherwise the error, so signUp returns one or the other.
            out.set(user != null ? user : error);
            return Unit.INSTANCE;
        });
        return await(out);
    }

    @Test
    public void backendErrorsReachTheCallerWithCodeAndMessage() {
        // The first sign-up succeeds. Sending the same body again is answered with 409 and
        // Error409.
        Usuario body = facebookSignUpBody("Ana", "1990-03-25");
        assertTrue(signUp(body) instanceof Usuario);

        ServiceError taken = (ServiceError) signUp(body);
        assertEquals(409, taken.getCode());
        assertTrue(taken.getError() instanceof Error409);
        assertEquals("This Facebook user is already registered", taken.getMessage());

        // A body without gender gets 400, with "gender" listed in the validation array.
        Usuario noGender = facebookSignUpBody("Bia", "1992-08-10");
        noGender.setGender(null);
        ServiceError missing = (ServiceError) signUp(noGender);
        assertEquals(400, missing.getCode());
        assertTrue(missing.getError() instanceof Error400);
        assertEquals("[\"gender\"]", missing.getData().optJSONArray("validation").toString());

        AtomicReference<ServiceError> wrong = new AtomicReference<>();
        // An unknown e-mail gets 404 with Error404.
        AuthService.INSTANCE.login("nobody" + lastId + "@mail.example", "pw", (user, error) -> {
            wrong.set(error);
            return Unit.INSTANCE;
        });
        assertEquals(404, await(wrong).getCode());
        assertTrue(wrong.get().getError() instanceof Error404);
        assertEquals("Wrong e-mail or password", wrong.get().getError().getMessage());
    }

    @Test
    public void unauthorizedWhenLoggedInEndsTheSessionAndWipesTheTables() {
        // Logs in user 5 with a token the backend does not know, and stores local users, a match
        // and a like.
        Usuario me = new Usuario("5", "Eva", null, null, "1990-03-25", "f", 1.6, null, null);
        me.setToken("expired-token");
        new SessionManager().createLoginSession(me);
        BaseUser other = localUser(6);
        localUser(5);
        UserMatch.saveIfNotExists(5L, 6L, "Bia", null, new Date(), null, null, 0, false, null);
        new UserLike(other, true, new Date(), null).save();
        AtomicReference<Object> called = new AtomicReference<>();

        AuthService.INSTANCE.saveUserLogin(error -> {
            called.set(error == null ? NOTHING : error);
            return Unit.INSTANCE;
        });

        // After the rejected call, the session is ended, the token is cleared, the like, match and
        // user tables are emptied, and LoginActivity is started. The callback has not run by then.
        waitFor(() -> !new SessionManager().isLoggedIn());
        assertNull(SessionManager.getToken());
        assertTrue(UserLike.findAll().isEmpty() && UserMatch.findAll().isEmpty() && BaseUser.findAll().isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(called.get());
    }

    /** One call through ServiceTask: [callback, data], or nulls when dropped. */
    private static Object[] call(HttpServer server, int code) {
        Object[] out = new Object[2];
        // Sends a GET to "/<code>" on the local server. waitFor returns once the task is FINISHED,
        // and out stays null if neither callback ran.
        AsyncTask<?, ?, ?> task = new ServiceTask(MatchStarsApplication.instance,
                new ServiceInformation("http://127.0.0.1:" + server.getAddress().getPort() + "/" + code), "GET", 1,
                new OnWebServiceCompleted() {
                    public void onFinish(ServiceDataReceived d) { out[0] = "finish"; out[1] = d; }
                    public void onError(ServiceDataReceived d) { out[0] = "error"; out[1] = d; }
                }).execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return out;
    }

    /** 500, 511, an unlisted code and 204 with no body, which the backend stand-in never answers (logged out here). */
    @Test
    public void serverErrorMappedOtherCodesSucceedAnd511DroppedWhenLoggedOut() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String code = ex.getRequestURI().getPath().substring(1);
            // 204 is answered with no body; every other code gets JSON with message and
            // detailMessage.
            byte[] body = code.equals("204") ? new byte[0] : ("{\"message\":\"m" + code + "\",\"detailMessage\":\"d" + code + "\"}").getBytes();
            // A length of -1 tells HttpExchange that no body follows.
            ex.sendResponseHeaders(Integer.parseInt(code), body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // 500 goes to onError as Error500, carrying the body's message, and ServiceError
            // parses the same message.
            Object[] serverError = call(server, 500);
            ServiceDataReceived d = (ServiceDataReceived) serverError[1];
            assertEquals("error", serverError[0]);
            assertTrue(d.getError() instanceof Error500);
            assertEquals("m500", d.getError().getMessage());
            assertEquals("m500", ServiceError.Companion.parseServiceDataReceived(d).getMessage());

            // 403 goes to onFinish with no error and the raw code kept. 204 also finishes, with ""
            // as its JSON.
            Object[] forbidden = call(server, 403);
            assertEquals("finish", forbidden[0]);
            assertNull(((ServiceDataReceived) forbidden[1]).getError());
            assertEquals(403, ((ServiceDataReceived) forbidden[1]).getResponseCode());

            Object[] noContent = call(server, 204);
            assertEquals("finish", noContent[0]);
            assertEquals("", ((ServiceDataReceived) noContent[1]).getJson());

            // While logged out, 511 reaches neither callback.
            assertNull(call(server, 511)[0]);
        } finally {
            server.stop(0);
        }
    }

    // ---- The backend stand-in's match rule, as the app sees it

    private static Usuario signIn(Usuario user) {
        // Logs the user in and stores them locally, so the next service call runs as them.
        new SessionManager().createLoginSession(user);
        BaseUser.createIfNotExist(user);
        return user;
    }

    private static void review(Usuario from, Usuario to, char action, String message) {
        signIn(from);
        UserSelection s = new UserSelection(to.getId(), action);
        s.setSuper_like_message(message);
        AtomicReference<Object> done = new AtomicReference<>();
        CardsService.INSTANCE.sendUserReviews(Arrays.asList(s), error -> {
            done.set(error == null ? NOTHING : error);
            return Unit.INSTANCE;
        });
        // Success is required: an error stored instead of NOTHING fails the assertSame.
        assertSame(NOTHING, await(done));
    }

    private static List<Long> matchesSeenBy(Usuario user) {
        signIn(user);
        AtomicReference<Match[]> out = new AtomicReference<>();
        MatchesService.INSTANCE.obterMatchesUsuario(user.getId(), (matches, error) -> {
            out.set(matches);
            return Unit.INSTANCE;
        });
        List<Long> ids = new ArrayList<>();
        for (Match m : await(out))
            ids.add(m.getId());
        return ids;
    }

    @Test
    public void likingEachOtherMakesAMatchBothSee() {
        Usuario a = (Usuario) signUp(facebookSignUpBody("Ana", "1990-03-25"));
        Usuario b = (Usuario) signUp(facebookSignUpBody("Bia", "1992-08-10"));
        Usuario c = (Usuario) signUp(facebookSignUpBody("Cid", "1986-05-06"));
        review(a, b, UserSelection.ACTION_LIKE, null);
        review(a, c, UserSelection.ACTION_DESLIKE, null);
        review(c, a, UserSelection.ACTION_LIKE, null);
        review(b, a, UserSelection.ACTION_SUPERLIKE, "hello");

        assertEquals(Arrays.asList(Long.parseLong(b.getId())), matchesSeenBy(a));
        UserMatch stored = UserMatch.findUniqueMatch(Long.parseLong(a.getId()), Long.parseLong(b.getId()));
        assertTrue(stored.isSuperLike());
        assertEquals("hello", stored.getSuperLikeMessage());
        assertEquals(Arrays.asList(Long.parseLong(a.getId())), matchesSeenBy(b));
        assertTrue(matchesSeenBy(c).isEmpty());
        assertEquals(1, UserMatch.findAll().size());
    }
}
