/*
 * End-to-end tests of likes received, push messages and the match dialog, run against the backend
 * held by AppTest. Static helpers write server data under a lock on backend (users, likes,
 * matches, messages), sign a user in the way an e-mail login does, and build push payloads as JSON
 * strings. Each test then drives MainActivity or FCMMessageListener and checks the screen, the
 * local tables and the backend. Waiting goes through waitFor or frames, which runs the main looper
 * for a given time, so lists bind and delayed steps finish before the asserts.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn.Match;
import backend.BackendStandIn.Message;
import backend.BackendStandIn.Review;
import backend.BackendStandIn.User;
import fenverio.matchstars.Activities.ChatActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Fragments.ChatListFragment;
import fenverio.matchstars.Fragments.LikesFragment;
import fenverio.matchstars.Fragments.MatchFragmentDialog;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.LikesService;
import fenverio.matchstars.servico.fcm.FCMMessageListener;

/** Jobs 14-16: likes received, push messages, the match dialog. */
public class LikesPushJobsTest extends AppTest {

    /**
     * A time-based start times 100 keeps ids made here apart from ids already in the backend.
     * Users, server messages and pushed message ids all draw from this one counter, which only
     * grows.
     */
    private static long lastId = System.currentTimeMillis() * 100;

    /** A user on the server (server data). */
    static User serverUser(String name, String birth) {
        // The app's request threads read the backend while the test writes it, so every change
        // here holds its lock.
        synchronized (backend) {
            User u = new User(++lastId);
            u.name = name;
            u.date_birth = birth;
            u.gender = "f";
            u.stature = 1.7;
            u.email = "u" + u.id + "@mail.example";
            backend.users.put(u.id, u);
            return u;
        }
    }

    /** The session an e-mail login leaves behind (LoginWithEmailFragment does these two calls). */
    static void signIn(User u) {
        // The token is registered in backend.sessions so the server accepts requests the app signs
        // with it.
        String token = "tok" + u.id;
        synchronized (backend) {
            backend.sessions.put(token, u.id);
        }
        Usuario me = new Usuario(String.valueOf(u.id), u.name, u.email, null, u.date_birth, u.gender, u.stature, null, null);
        me.setToken(token);
        new SessionManager().createLoginSession(me);
        BaseUser.createIfNotExist(me);
    }

    static void like(User from, User to) {
        synchronized (backend) {
            Review r = new Review();
            r.from = from.id;
            r.to = to.id;
            // 'l' marks a like; the dislike test later expects 'd' on the reverse review.
            r.action = 'l';
            // Reviews are keyed by sender, then receiver, so a second review between the same pair
            // replaces the first.
            backend.reviews.computeIfAbsent(from.id, k -> new HashMap<>()).put(to.id, r);
        }
    }

    static void serverMatch(User a, User b) {
        synchronized (backend) {
            Match m = new Match();
            // b is stored as userOne and a as userTwo, the reverse of the argument order.
            m.userOne = b.id;
            m.userTwo = a.id;
            backend.matches.add(m);
        }
    }

    static boolean serverMatched(User a, User b) {
        synchronized (backend) {
            return backend.matches.stream().anyMatch(m -> m.has(a.id, b.id));
        }
    }

    static void serverMessage(User from, User to, String text, long at) {
        synchronized (backend) {
            Message m = new Message();
            // Raises the shared counter by two, so the id is above every id handed out so far.
            m.id = (lastId += 2);
            m.from = from.id;
            m.to = to.id;
            m.text = text;
            m.timestamp = new Date(at);
            backend.messages.add(m);
        }
    }

    static ActivityController<MainActivity> main(int page) {
        // The PAGE extra picks the tab MainActivity opens on, such as PAGE_MATCHES or PAGE_CHAT.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.PAGE, page);
        // setup() takes the activity through create, start, resume and its first layout.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Returns the first attached fragment of the type, or null. The dialog test asserts null to
     * show the dialog was dismissed.
     */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Lets frames run so lists bind their rows and delayed animations end. */
    static void frames(long ms) {
        // Advances the main looper's clock by ms and runs each task that falls due within it,
        // including delayed animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View row(RecyclerView list, int position) {
        // Rows are bound only on a layout pass, and findViewHolderForAdapterPosition returns null
        // for an unbound position, so frames run first.
        frames(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String baseUser(User u) {
        // Names and dates go in unescaped, so they must hold no quote or backslash. The phrase is
        // the name plus " here", which the push test reads back.
        return "{\"id\":" + u.id + ",\"name\":\"" + u.name + "\",\"date_birth\":\"" + u.date_birth + "\",\"phrase\":\"" + u.name + " here\"}";
    }

    static RemoteMessage push(String key, String json) {
        // The data map has one entry. Its key, "notification" or "message", selects how
        // FCMMessageListener reads the JSON.
        return new RemoteMessage(Collections.singletonMap(key, json));
    }

    static RemoteMessage matchPush(User one, User two) {
        // userOne and userTwo carry full user objects, so the app can store both users from the
        // push alone.
        return push("notification", "{\"type\":\"match\",\"userOne\":" + baseUser(one) + ",\"userTwo\":" + baseUser(two)
                + ",\"timeStamp\":\"2026-12-01\"}");
    }

    static boolean notified(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every notification posted so far, not just the latest. String.valueOf turns a
        // missing text into "null" instead of throwing.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                return true;
        return false;
    }

    @Test
    public void likesReceivedShowOneActiveLikeAndTheAnswerReachesTheServer() {
        User me = serverUser("Ana", "1990-05-21");
        signIn(me);
        ActivityController<MainActivity> c = main(MainActivity.PAGE_MATCHES);
        View v = shown(c.get(), LikesFragment.class).getView();
        // Waiting for the empty view first ensures the fragment's initial load has finished before
        // any like exists on the server.
        waitFor(() -> v.findViewById(R.id.empty_likes_list).getVisibility() == View.VISIBLE);

        User bea = serverUser("Bea", "1988-02-03"), cris = serverUser("Cris", "1992-11-30");
        like(bea, me);
        like(cris, me);
        // Asks the service to fetch likes; the header turning visible is the sign that the result
        // reached the fragment.
        LikesService.INSTANCE.searchLikes();
        View header = v.findViewById(R.id.likeHeader);
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        // An unpaid user gets both likes stored but only one active. The other stays inactive, and
        // the list shows a single row.
        assertEquals(2, UserLike.findAll().size());
        assertEquals(1, UserLike.findAllInactive().size());
        // Which like is active depends on the app's order, so the expected name is taken from the
        // stored first active like.
        User first = UserLike.getFirstActive().getUser().getUserId() == bea.id ? bea : cris;
        assertEquals(first.name, ((TextView) v.findViewById(R.id.likeUserName)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.likeSuperLikeMessage).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.empty_likes_list).getVisibility());
        assertEquals(1, ((RecyclerView) v.findViewById(R.id.likesActivityRecyclerView)).getAdapter().getItemCount());

        v.findViewById(R.id.btnLike).performClick();
        // Liking back makes the server record a match between the two users.
        waitFor(() -> serverMatched(me, first));
        // With no active like left, the header hides.
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void paidUserSeesEveryLikeAndADislikeRemovesIt() {
        User me = serverUser("Gil", "1987-12-12"), hope = serverUser("Hope", "1991-06-06"), ivy = serverUser("Ivy", "1993-03-03");
        synchronized (backend) {
            // Set on the server record before sign-in, so the app treats the user as paid when it
            // loads likes.
            backend.users.get(me.id).paid = true;
        }
        signIn(me);
        like(hope, me);
        like(ivy, me);
        ActivityController<MainActivity> c = main(MainActivity.PAGE_MATCHES);
        View v = shown(c.get(), LikesFragment.class).getView();
        RecyclerView list = v.findViewById(R.id.likesActivityRecyclerView);
        // For a paid user both likes become active, so none stays inactive and both rows show.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && UserLike.findAllInactive().isEmpty());
        assertEquals(View.GONE, v.findViewById(R.id.likeHeader).getVisibility());
        // The plan button stays hidden for a paid user.
        assertEquals(View.GONE, v.findViewById(R.id.LayoutButtonPlan).getVisibility());

        // Row 0 is expected to be Hope, the first like made.
        row(list, 0).findViewById(R.id.btnDislike).performClick();
        waitFor(() -> UserLike.find(hope.id) == null);
        synchronized (backend) {
            // The dislike is sent as a review from me to Hope with action 'd'.
            assertEquals('d', backend.reviews.get(me.id).get(hope.id).action);
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pushMessagesAreStoredNotifiedAndPassedOn() {
        User me = serverUser("Dora", "1991-07-14"), eva = serverUser("Eva", "1989-09-09"), fay = serverUser("Fay", "1993-01-20");
        signIn(me);
        ActivityController<MainActivity> c = main(MainActivity.PAGE_CHAT);
        View chats = shown(c.get(), ChatListFragment.class).getView();
        RecyclerView strip = chats.findViewById(R.id.recyclerViewNewMatches), list = chats.findViewById(R.id.recyclerViewChat);
        waitFor(() -> strip.getAdapter() != null);
        // Paused, not destroyed, so the chat list stays attached and its adapters can still be
        // checked after the pushes.
        c.pause();
        // The match exists on the server before the push, so the later unmatch has something to
        // remove.
        serverMatch(me, eva);
        FCMMessageListener fcm = Robolectric.setupService(FCMMessageListener.class);

        // A match push stores the match, saves Eva with the phrase from the push, and posts a
        // notification naming her.
        fcm.onMessageReceived(matchPush(eva, me));
        assertNotNull(UserMatch.findUniqueMatch(me.id, eva.id));
        assertEquals("Eva here", BaseUser.find(String.valueOf(eva.id)).getPhrase());
        assertTrue(notified("Eva"));
        frames(50);
        // Eva appears in the new-matches strip while no message exists yet.
        assertEquals(1, strip.getAdapter().getItemCount());

        // A message push from Eva. Afterwards she leaves the strip and moves into the chat list.
        fcm.onMessageReceived(push("message", "{\"id\":" + (++lastId) + ",\"from_user\":\"" + eva.id + "\",\"to_user\":\"" + me.id
                + "\",\"timestamp\":\"2026-12-17T09:00:00+0000\",\"text\":\"hola\"}"));
        assertEquals("hola", ChatMessage.getLastMessageWithUser(BaseUser.find(String.valueOf(me.id)), BaseUser.find(String.valueOf(eva.id))).getMessageText());
        assertTrue(notified("Eva: hola"));
        frames(50);
        assertEquals(0, strip.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemCount());

        like(fay, me);
        // A like push carries no user, so the app fetches likes from the server, and Fay shows up
        // only after that request.
        fcm.onMessageReceived(push("notification", "{\"type\":\"like\"}"));
        assertTrue(notified(RuntimeEnvironment.getApplication().getString(R.string.new_like)));
        waitFor(() -> UserLike.find(fay.id) != null);

        // Unmatch removes the match on the server and locally, and deletes the chat messages with
        // Eva.
        fcm.onMessageReceived(push("notification", "{\"type\":\"unmatch\",\"userOne\":" + baseUser(eva) + ",\"userTwo\":" + baseUser(me) + "}"));
        waitFor(() -> !serverMatched(me, eva) && UserMatch.findUniqueMatch(me.id, eva.id) == null);
        assertEquals(0, ChatMessage.getAll().size());
        frames(50);
        assertEquals(0, list.getAdapter().getItemCount());

        // A refreshed push token is sent to the server and stored among the user's gcmTokens.
        fcm.onNewToken("push-token-" + me.id);
        waitFor(() -> {
            synchronized (backend) {
                return backend.users.get(me.id).gcmTokens.contains("push-token-" + me.id);
            }
        });
    }

    @Test
    public void matchDialogContinuesOrOpensTheChat() {
        User me = serverUser("Jade", "1990-10-10"), kai = serverUser("Kai", "1989-04-04"), leo = serverUser("Leo", "1992-08-08");
        signIn(me);
        ActivityController<MainActivity> c = main(MainActivity.PAGE_CARDS);
        FCMMessageListener fcm = Robolectric.setupService(FCMMessageListener.class);

        // A match push while the app is in front opens the match dialog; a second of frames lets
        // its opening animation finish.
        fcm.onMessageReceived(matchPush(me, kai));
        frames(1000);
        MatchFragmentDialog dialog = shown(c.get(), MatchFragmentDialog.class);
        assertEquals("Kai", ((TextView) dialog.getView().findViewById(R.id.textOtherUser)).getText().toString());
        // Continue in app closes the dialog without starting another screen.
        dialog.getView().findViewById(R.id.textMatchdialogContinueInApp).performClick();
        frames(50);
        assertNull(shown(c.get(), MatchFragmentDialog.class));

        fcm.onMessageReceived(matchPush(me, leo));
        frames(1000);
        shown(c.get(), MatchFragmentDialog.class).getView().findViewById(R.id.btnMatchDialogSendMsg).performClick();
        // Send message starts ChatActivity with the matched user's id as the userId extra, then
        // closes the dialog.
        Intent chat = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(leo.id, chat.getLongExtra("userId", 0));
        frames(50);
        assertNull(shown(c.get(), MatchFragmentDialog.class));

        // Closed with Back before its animation ends: the steps left do not run on the closed dialog.
        fcm.onMessageReceived(matchPush(me, serverUser("Max", "1991-01-01")));
        // Only 50 ms, so the opening animation is still running when Back is pressed.
        frames(50);
        shown(c.get(), MatchFragmentDialog.class).getDialog().onBackPressed();
        // A full second lets every delayed step fall due before the check that no dialog remains.
        frames(1000);
        assertNull(shown(c.get(), MatchFragmentDialog.class));
    }
}
