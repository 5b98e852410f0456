package fenverio.matchstars.jobs;

import static fenverio.matchstars.jobs.LikesPushJobsTest.frames;
import static fenverio.matchstars.jobs.LikesPushJobsTest.main;
import static fenverio.matchstars.jobs.LikesPushJobsTest.push;
import static fenverio.matchstars.jobs.LikesPushJobsTest.row;
import static fenverio.matchstars.jobs.LikesPushJobsTest.serverMatch;
import static fenverio.matchstars.jobs.LikesPushJobsTest.serverMatched;
import static fenverio.matchstars.jobs.LikesPushJobsTest.serverMessage;
import static fenverio.matchstars.jobs.LikesPushJobsTest.serverUser;
import static fenverio.matchstars.jobs.LikesPushJobsTest.shown;
import static fenverio.matchstars.jobs.LikesPushJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn.Message;
import backend.BackendStandIn.User;
import fenverio.matchstars.Activities.ChatActivity;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.ProfileFullScreenActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Fragments.ChatListFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.bus.ChatBus;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.ChatMessage;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.fcm.FCMMessageListener;

/** Jobs 17-18: the chat list and the chat. */
public class ChatJobsTest extends AppTest {

    /** A match the app stored earlier (the chat list keeps them). */
    static void storedMatch(User me, User other) {
        // The birth date is parsed from the server user's yyyy-MM-dd string, and the current time
        // is passed as the Date argument.
        UserMatch.saveIfNotExists(me.id, other.id, other.name, DateUtil.getDateFromString(other.date_birth, "yyyy-MM-dd"),
                new Date(), null, null, 0, false, null);
    }

    static ActivityController<ChatActivity> chat(User other) {
        // The partner goes in the long extra "userId", the same extra the chat list sets when it
        // opens a chat. setup() runs the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", other.id);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** Picks an item of the chat's popup menu as a tap on it would. */
    static void menu(ChatActivity chat, int itemId) {
        // The popup's content is nested, so the loop descends through first children until it
        // reaches the ListView. It throws ClassCastException if a non-ListView leaf comes first.
        // Every item with a matching id is clicked, and the loop does not stop at the first match.
        chat.findViewById(R.id.btnCheckPerfil).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(content instanceof ListView))
            content = ((ViewGroup) content).getChildAt(0);
        ListView items = (ListView) content;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
                items.performItemClick(null, i, i);
    }

    /**
     * The latest dialog may be a framework or a support AlertDialog, so both casts are handled.
     * Any other dialog type fails with ClassCastException.
     */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatListShowsNewMatchesAndConversationsWithoutUnmatchedUsers() {
        // Jo is matched with no messages, Kim is matched and has written one message, and Lia
        // exists only as a local match, not on the server.
        User me = serverUser("Ines", "1990-03-03"), jo = serverUser("Jo", "1988-08-08"), kim = serverUser("Kim", "1994-04-04"),
                lia = serverUser("Lia", "1992-02-02");
        signIn(me);
        serverMatch(me, jo);
        serverMatch(me, kim);
        serverMessage(kim, me, "hi Ines", System.currentTimeMillis() - 60000);
        storedMatch(me, lia);
        ActivityController<MainActivity> c = main(MainActivity.PAGE_CHAT);
        View v = shown(c.get(), ChatListFragment.class).getView();
        RecyclerView strip = v.findViewById(R.id.recyclerViewNewMatches), list = v.findViewById(R.id.recyclerViewChat);
        // The list is ready only once Lia's stale local match has been removed, Kim's message has
        // been stored and the conversation list has exactly one row, Kim's.
        waitFor(() -> UserMatch.findUniqueMatch(me.id, lia.id) == null && ChatMessage.hasMessages(me.id, kim.id)
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The new-match strip holds one user, Jo. Kim, who already has a conversation, is not
        // counted there.
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals("Jo", UserMatch.findNewMatches().get(0).getMatchedUser().getName());

        // Tapping Kim's conversation must start ChatActivity with her id as the long "userId"
        // extra.
        row(list, 0).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(kim.id, next.getLongExtra("userId", 0));

        // The activity ends while the page is shown: the page leaves the buses with it.
        ChatListFragment page = shown(c.get(), ChatListFragment.class);
        // The assertion relies on ChatBus.unregister throwing IllegalArgumentException for a
        // subscriber that is not registered. The throw shows that destroying the activity already
        // took the page off the bus.
        c.pause().stop().destroy();
        assertThrows(IllegalArgumentException.class, () -> ChatBus.getInstance().unregister(page));
    }

    @Test
    public void chatSendsFetchesPagesAndUnmatches() {
        User me = serverUser("Mia", "1991-05-05"), ned = serverUser("Ned", "1986-06-16");
        signIn(me);
        serverMatch(me, ned);
        // 26 messages from Ned, one minute apart, starting an hour ago. For example, message 25 is
        // stamped start plus 1,500,000 ms.
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 26; i++)
            serverMessage(ned, me, "old " + i, start + i * 60000);
        storedMatch(me, ned);
        ActivityController<ChatActivity> c = chat(ned);
        // The first opening fetches all 26 messages into local storage, and then this chat is
        // destroyed.
        waitFor(() -> ChatMessage.getAll().size() == 26);
        c.pause().stop().destroy();
        // This list belongs to the destroyed chat. It is kept so the test can later check that a
        // push does not reach a closed screen.
        RecyclerView closed = c.get().findViewById(R.id.chatActivityRecyclerView);

        c = chat(ned);
        ChatActivity chat = c.get();
        RecyclerView list = chat.findViewById(R.id.chatActivityRecyclerView);
        // The reopened chat shows 25 of the 26 stored messages plus one extra row at position 25.
        // Clicking that row brings the count to 26 + 1, so the extra row loads the rest.
        assertEquals(25 + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(25);
        row(list, 25).performClick();
        assertEquals(26 + 1, list.getAdapter().getItemCount());
        frames(100);
        // After 100 frames, the first visible position must be past 0, so the list is not left at
        // its top after the load.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        ((EditText) chat.findViewById(R.id.chatActivityTextBox)).setText("hello Ned");
        chat.findViewById(R.id.chatActivitySendButton).performClick();
        // The send counts as done only when the backend holds a message from Mia to Ned with this
        // exact text.
        waitFor(() -> {
            synchronized (backend) {
                return backend.messages.stream().anyMatch(m -> m.from == me.id && m.to == ned.id && m.text.equals("hello Ned"));
            }
        });
        // 27 = the 26 fetched messages plus the one just sent, stored locally as well.
        assertEquals(27, ChatMessage.getAll().size());
        // Ned's reply is stamped a minute in the future. Pausing and resuming the chat must fetch
        // it, giving 28 stored messages and 28 + 1 rows.
        serverMessage(ned, me, "hi again", System.currentTimeMillis() + 60000);
        c.pause().resume();
        waitFor(() -> ChatMessage.getAll().size() == 28);
        assertEquals(28 + 1, list.getAdapter().getItemCount());
        // the push of the message just fetched: shown once, and not by the closed chat
        Message again;
        synchronized (backend) {
            // The last backend message is the reply just fetched. Its id and timestamp go into the
            // push, so the app sees a message it already has.
            again = backend.messages.get(backend.messages.size() - 1);
        }
        Robolectric.setupService(FCMMessageListener.class).onMessageReceived(push("message", "{\"id\":" + again.id
                + ",\"from_user\":\"" + ned.id + "\",\"to_user\":\"" + me.id + "\",\"timestamp\":\""
                + DateUtil.getDateAsString(again.timestamp, "yyyy-MM-dd'T'HH:mm:ssZ") + "\",\"text\":\"hi again\"}"));
        frames(50);
        // The duplicate push must add nothing: the open chat stays at 29 rows and the destroyed
        // chat's list stays at 27.
        assertEquals(28 + 1, list.getAdapter().getItemCount());
        assertEquals(26 + 1, closed.getAdapter().getItemCount());

        menu(chat, R.id.see_profile);
        // waitFor is used because the profile screen is started only after the chat's own request
        // completes, not at the menu tap.
        waitFor(() -> {
            Intent next = shadowOf(chat).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ProfileFullScreenActivity.class.getName());
        });
        // Unmatching must finish the chat, delete the match on the server and locally, and clear
        // every stored chat message.
        menu(chat, R.id.unmatch);
        confirm();
        waitFor(chat::isFinishing);
        assertTrue(!serverMatched(me, ned));
        assertNull(UserMatch.findUniqueMatch(me.id, ned.id));
        assertEquals(0, ChatMessage.getAll().size());
    }

    /** The partner's account is gone (photos 404) and the chat list has dropped the match row. */
    @Test
    public void chatWithoutMatchRowSendsAndReportsBeforeTheProfileLoads() {
        // Sam exists only as a local BaseUser built from his server fields. He is then removed
        // from the backend's users, and no match is stored for him.
        User me = serverUser("Rita", "1990-10-10"), sam = serverUser("Sam", "1987-07-07");
        signIn(me);
        BaseUser.createIfNotExist(new Usuario(String.valueOf(sam.id), sam.name, sam.email, null, sam.date_birth, sam.gender, sam.stature, null, null));
        synchronized (backend) {
            backend.users.remove(sam.id);
        }
        ChatActivity chat = chat(sam).get();
        ((EditText) chat.findViewById(R.id.chatActivityTextBox)).setText("still there?");
        chat.findViewById(R.id.chatActivitySendButton).performClick();
        // 1 + 1: the one sent message plus the chat's extra row.
        assertEquals(1 + 1, ((RecyclerView) chat.findViewById(R.id.chatActivityRecyclerView)).getAdapter().getItemCount());

        menu(chat, R.id.report);
        // The report dialog must name Sam, whose name can only come from the local BaseUser
        // because his profile was never loaded.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.block_report) + " Sam"));
    }

    @Test
    public void reportFromChatBlocksTheUser() {
        User me = serverUser("Olga", "1989-01-01"), pia = serverUser("Pia", "1990-02-02");
        signIn(me);
        serverMatch(me, pia);
        storedMatch(me, pia);
        ActivityController<ChatActivity> c = chat(pia);
        // The profile is opened and its screen start is awaited before reporting, so the report
        // runs after the profile has loaded.
        menu(c.get(), R.id.see_profile);
        waitFor(() -> shadowOf(c.get()).getNextStartedActivity() != null);
        menu(c.get(), R.id.report);
        confirm();
        // Reporting must create a block from Olga to Pia on the server, then drop the local match
        // and the server match.
        waitFor(() -> {
            synchronized (backend) {
                return backend.blocks.stream().anyMatch(b -> b.from == me.id && b.to == pia.id);
            }
        });
        waitFor(() -> UserMatch.findUniqueMatch(me.id, pia.id) == null);
        assertTrue(!serverMatched(me, pia));
    }
}
