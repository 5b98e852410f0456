/*
 * Shows the signed-in user's new matches and their conversations in two lists, both filled from
 * locally stored UserMatch records. When the view is created, it asks MatchesService for the
 * user's matches. Its callback then reloads both lists, cleans up users who have unmatched and
 * fetches messages for each new match. While the page is visible, the fragment is registered on
 * three Otto buses whose match, unmatch and message events reload list data. Tapping an item in
 * either list opens ChatActivity with the matched user's id.
 */
package fenverio.matchstars.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.UiThread
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.otto.Subscribe

import fenverio.matchstars.R
import fenverio.matchstars.Activities.ChatActivity
import fenverio.matchstars.Adapters.ChatListAdapter
import fenverio.matchstars.Adapters.ChatListMatchesAdapter
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.RecyclerViewEmptySupport
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.ChatBus
import fenverio.matchstars.bus.MatchBus
import fenverio.matchstars.bus.UnmatchBus
import fenverio.matchstars.handlers.UnmatchNotificationHandler
import fenverio.matchstars.model.UnmatchNotification
import fenverio.matchstars.model.sqlite.BaseUser
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.ChatService
import fenverio.matchstars.servico.MatchesService

class ChatListFragment: Fragment() {

    companion object {
        /**
         * Bundle key under which goToChatActivity passes the matched user's id to ChatActivity.
         */
        const val PARAMETER_NAME = "userId"
    }

    private var recyclerView: RecyclerViewEmptySupport? = null
    private var recyclerViewMatches: RecyclerViewEmptySupport? = null
    private var adapter: ChatListAdapter? = null
    private var adapterMatches: ChatListMatchesAdapter? = null
    /**
     * Records whether this fragment is on the three buses, so that visibility changes register it
     * once and unregister it once.
     */
    private var isRegistered: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_chat_list, container, false);
        setUpViews(v);
        setUpRecyclerView();
        // The adapters are created only inside refreshList, which runs from the service callback
        // or from onResume, so both lists stay without adapters until one of those runs.
        setUpChatList();
        (activity?.application as MatchStarsApplication)?.setActiveChatFbId(1);
        return v;
    }

    fun setUpViews(v: View) {
        recyclerView = v.findViewById(R.id.recyclerViewChat)
        recyclerView?.setEmptyView(v.findViewById(R.id.tv_empty_chat))
        recyclerViewMatches = v.findViewById(R.id.recyclerViewNewMatches)
        recyclerViewMatches?.setEmptyView(v.findViewById(R.id.tv_empty_matches))
    }

    private fun setUpRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(activity);
        recyclerView?.setHasFixedSize(true);
        recyclerView?.setNestedScrollingEnabled(false);
        recyclerViewMatches?.setNestedScrollingEnabled(false);
    }

    /**
     * A null id returns without opening anything.
     */
    private fun goToChatActivity(userId: Long?) {

        if (userId == null)
            return;

        val intent = Intent(activity, ChatActivity::class.java);
        val bundle = Bundle();
        bundle.putLong(PARAMETER_NAME, userId);
        intent.putExtras(bundle); //Put your id to your next Intent
        startActivityForResult(intent, 1);
    }

    fun setUpChatList() {
        val sessionManager: SessionManager = SessionManager();
        // The callback ignores both the result and the error. It runs refreshList first so that
        // adapterMatches already holds the new matches when searchForOldChat reads its userList.
        MatchesService.obterMatchesUsuario(sessionManager.getUserInfo(SessionManager.KEY_USER_ID)) { matchs, error ->
            refreshList();
            searchForUnmatch();
            searchForOldChat();
        }


    }

    /**
     * Creates each adapter once, with a click handler that opens the chat. It then replaces the
     * new-matches data and the user's full match list from the database. A null query result keeps
     * the data from the previous call.
     */
    fun refreshList() {
        val sessionManager: SessionManager = SessionManager();

        if (adapter == null) {
            adapter = ChatListAdapter() { match ->
                goToChatActivity(match.matchedUser.userId);
            }
            recyclerView?.setAdapter(adapter);
        }

        if (adapterMatches == null) {
            adapterMatches = ChatListMatchesAdapter() { userMatch ->
                goToChatActivity(userMatch.matchedUser.userId);
            }
            recyclerViewMatches?.setAdapter(adapterMatches);
        }

        var userMatches = UserMatch.findNewMatches()
        userMatches?.let{
            adapterMatches?.userList = it;
        }

        userMatches = UserMatch.getUserMatches(sessionManager.getUserInfo(SessionManager.KEY_USER_ID));
        userMatches?.let {
            adapter?.data = it;
        }

        adapter?.notifyDataSetChanged();
        adapterMatches?.notifyDataSetChanged();

    }

    /**
     * Pager-style visibility hint. When the page becomes visible while the fragment is already
     * resumed, onResume is called by hand so the lists reload.
     */
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible && isResumed()) {
            // Only manually call onResume if fragment is already visible
            // Otherwise allow natural fragment lifecycle to call onResume
            onResume();
        }

        if (visible) {
            if(!isRegistered) {
                MatchBus.getInstance().register(this);
                ChatBus.getInstance().register(this);
                UnmatchBus.getInstance().register(this);
                isRegistered = !isRegistered

            }
        }
        else {
            if(isRegistered){
                MatchBus.getInstance().unregister(this);
                ChatBus.getInstance().unregister(this);
                UnmatchBus.getInstance().unregister(this);
                isRegistered = !isRegistered

            }
        }
    }

    override fun onResume() {
        super.onResume()
        android.util.Log.d("ChatListFragment", "onResume");

        // Hidden pages neither reload nor reset the active chat and badge counter.
        if(!userVisibleHint) {
            return;
        }
        refreshList();
        (activity?.application as MatchStarsApplication)?.setActiveChatFbId(1);
        (activity?.application as MatchStarsApplication)?.setBadgeCounter(0);
    }

    override fun onDestroy() {
        super.onDestroy()
        // A page destroyed while shown never gets a false visibility hint, so it is given one here
        // and leaves the buses.
        setUserVisibleHint(false)
    }

    /**
     * Fetches the ids of users who unmatched and cleans up each one against the app user. Every
     * finished cleanup reloads the lists, so three ids cause three reloads. A service error ends
     * the call with nothing changed.
     */
    fun searchForUnmatch() {
        val appUser = BaseUser.find(SessionManager().getUserInfo(SessionManager.KEY_USER_ID));

        MatchesService.getUmatchedUser { result, error ->

            if (error != null)
                return@getUmatchedUser;

            result?.let {

                for (id in result) {
                    val matchUser = BaseUser.find(id);
                    UnmatchNotificationHandler.cleanMatchUser(appUser, matchUser) {
                        refreshList();
                    }
                }
            }
        }
    }

    private fun searchForOldChat() {

        // Iterates over a copy, because each handled message runs refreshList, which replaces
        // userList during the loop.
        adapterMatches?.userList?.toList()?.forEach {match ->

            var timestamp: Long = 0
            // The last sent message sets the lower bound for the fetch. For example, a message
            // sent at time 1500 gives getMessages(id, 1500). With no such message, or one without
            // a timestamp, the bound is 0.
            var message = ChatMessage.getLastSentMessageWithUser(match.appUser, match.matchedUser)
            message?.let {
                timestamp = it.timestamp?.time ?: 0
            }

            ChatService.getMessages(match.matchedUser.userId.toString(), timestamp) { result, error ->
                result?.forEach { message ->
                    message.save()
                    // Each fetched message is saved and then handled as if it had arrived on the
                    // bus, which can clear the new-match flag.
                    handleNewMessageReceived(message)
                }
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    /**
     * Notifies only the conversations adapter, not the new-matches one.
     */
    @UiThread
    protected fun dataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Reloads only the new-matches list; the conversations list is left as it is.
     */
    @Subscribe
    fun matchReceived(userMatch: UserMatch) {

        // NOTA: A lista deve ser reassimilada com os do bd e no dataset do adapter
        // dar o notifyItemRangeInserted ao inves de notifyDataSetChanged()
        // por enquanto vai recriar tudo
        UserMatch.findNewMatches()?.let {
            adapterMatches?.userList = it
            adapterMatches?.notifyDataSetChanged()
        }
    }

    @Subscribe
    fun unmatchReceived(unmatchNotification: UnmatchNotification) {
        // An unmatch event reloads both lists from the database.
        refreshList()
    }

    @Subscribe
    fun handleNewMessageReceived(chatMessage: ChatMessage) {

        val list =
            adapterMatches?.userList?.filter {
                // Keeps new matches whose matched user is either the sender or the receiver of the
                // message.
                it.isNewMatch && (it.matchedUser.id == chatMessage.toUser.id || it.matchedUser.id == chatMessage.fromUser.id) }
        if (!list.isNullOrEmpty()){
            // Only the first matching entry is changed. It is saved so that the next reload from
            // the database reads the flag as cleared.
            list[0].isNewMatch = false
            list[0].save()
        }
        // Runs on every message, even when no new match was changed.
        refreshList();
    }

}
