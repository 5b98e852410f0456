/*
 * Shows the signed-in user's matches in two lists: a chat list for matches with messages and a
 * new-matches list for those without any. refreshList loads the matches from MatchesService and
 * checks each one's local conversation. For a match with no local messages, it asks ChatService
 * for messages before choosing the list. The isSearching flag and a pending counter keep only one
 * fetch running at a time. Match, unmatch and new-message events from the buses cause refreshes or
 * in-place updates, while registration follows visibility and pause through isRegistered.
 */
package fenverio.matchstars.Fragments

import android.os.Bundle
import android.content.Intent
import android.support.annotation.UiThread
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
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
import fenverio.matchstars.servico.ServiceError

class ChatListFragment2: Fragment() {

    /**
     * Holds matches that have at least one message; its data list is cleared and rebuilt by every
     * completed refresh.
     */
    private var adapter: ChatListAdapter? = null
    private var recyclerView: RecyclerViewEmptySupport? = null

    /**
     * Holds matches with no messages yet, rebuilt alongside the chat list.
     */
    private var adapterMatches: ChatListMatchesAdapter? = null
    private var recyclerViewMatches: RecyclerViewEmptySupport? = null

    /**
     * True while a refreshList fetch has per-match steps outstanding.
     */
    private var isSearching = false

    /**
     * Tracks bus registration so register and unregister calls stay paired across
     * setUserVisibleHint, onResume and onPause.
     */
    private var isRegistered = false

    companion object {
        const val PARAMETER_NAME = "userId"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_list, container, false)
        setUpViews(view)
        setUpRecyclerView()
        refreshList()
        (activity?.application as MatchStarsApplication).setActiveChatFbId(1)
        return view
    }

    fun setUpViews(v: View){
        recyclerView = v.findViewById(R.id.recyclerViewChat)
        recyclerView?.setEmptyView(v.findViewById(R.id.tv_empty_chat))
        recyclerViewMatches = v.findViewById(R.id.recyclerViewNewMatches)
        recyclerViewMatches?.setEmptyView(v.findViewById(R.id.tv_empty_matches))
    }

    private fun setUpRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.isNestedScrollingEnabled = false
        recyclerViewMatches?.isNestedScrollingEnabled = false
    }

    /**
     * A null id is ignored; otherwise the id travels to ChatActivity under PARAMETER_NAME.
     */
    private fun goToChatActivity(userId: Long?){
        if(userId!=null){
            val intent = Intent(activity, ChatActivity::class.java)
            val bundle = Bundle()
            bundle.putLong(PARAMETER_NAME, userId)
            intent.putExtras(bundle)
            startActivityForResult(intent, 1)
        }
    }

    fun refreshList() {
        // Blocks a second fetch while one is running. The flag is cleared when the match list is
        // empty or missing, or when every per-match step has completed.
        if(!isSearching) {
            isSearching = true
            if (adapter == null) {
                // The adapters are built once, and later calls only notify them; both row clicks
                // open the chat with the matched user's id.
                adapter = ChatListAdapter {
                    goToChatActivity(it.matchedUser.userId)
                }
                recyclerView?.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }
            if(adapterMatches==null) {
                adapterMatches = ChatListMatchesAdapter {
                    goToChatActivity(it.matchedUser.userId)
                }
                recyclerViewMatches?.adapter = adapterMatches
            }
            val userIdString = SessionManager().getUserInfo("id")
            val user = BaseUser.find(userIdString)
            MatchesService.obterMatchesUsuario(userIdString) { matchs, serviceError: ServiceError? ->

                adapter?.data?.clear()
                adapterMatches?.userList?.clear()
                if(matchs == null || matchs.size==0) {
                    isSearching = false
                    adapterMatches?.notifyDataSetChanged()
                    adapter?.notifyDataSetChanged()
                } else {
                    // Counts the matches still to be handled; each path decrements it once, so
                    // with 3 matches the third completion takes it to 0 and clears isSearching.
                    var pending = matchs.size
                    matchs.forEach { match ->
                        val matchUser = BaseUser.load(BaseUser::class.java, match.id)
                        val conversation = ChatMessage.getConversationWithUser(user, matchUser)
                        val chatMessages = conversation?.size ?: 0
                        // The session id must parse as a Long; the !! throws when it is missing.
                        val userMatch = UserMatch.findUniqueMatch(userIdString!!.toLong(), matchUser.userId)
                        if (chatMessages == 0) {
                            // No local conversation yet: fetch messages to decide whether it is a new match or a chat
                            val lastMessage = ChatMessage.getLastSentMessageWithUser(user, matchUser)
                            // Falls back to 0 when no sent message exists locally.
                            val timestamp: Long = lastMessage?.timestamp?.time ?: 0
                            ChatService.getMessages(matchUser.userId!!.toString(), timestamp) { list: List<ChatMessage>?, serviceError: ServiceError? ->

                                if (serviceError == null) {
                                    // A null list does not equal 0 here, so it goes to the else
                                    // branch and the match lands in the chat list.
                                    if (list?.size == 0) {
                                        adapterMatches?.userList?.add(userMatch)
                                    } else {
                                        // Once messages exist, the match stops being new, and that
                                        // is persisted so later refreshes see it.
                                        if (userMatch.isNewMatch) {
                                            userMatch.isNewMatch = false
                                            userMatch.save()
                                        }
                                        if (list != null) {
                                            list.forEach { message ->
                                                message.saveIfNotExist()
                                            }
                                        }
                                        adapter?.data?.add(userMatch)
                                    }
                                }
                                adapterMatches?.notifyDataSetChanged()
                                adapter?.notifyDataSetChanged()
                                // Runs even when serviceError is set, in which case the match is
                                // put in neither list but still counts as done.
                                isSearching = --pending > 0
                            }
                        } else {
                            // A local conversation is enough to place the match in the chat list
                            // without a network call.
                            adapter?.data?.add(userMatch)
                            adapterMatches?.notifyDataSetChanged()
                            adapter?.notifyDataSetChanged()
                            isSearching = --pending > 0
                        }
                    }
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Replays onResume when the fragment becomes visible after already being resumed, so the
        // refresh and badge reset happen on each visibility change.
        if (isVisibleToUser && isResumed) {
            onResume()
        }
        if (isVisibleToUser) {
            if (!isRegistered) {
                MatchBus.getInstance().register(this)
                ChatBus.getInstance().register(this)
                UnmatchBus.getInstance().register(this)
                isRegistered = true
            }
        } else {
            if (isRegistered) {
                MatchBus.getInstance().unregister(this)
                ChatBus.getInstance().unregister(this)
                UnmatchBus.getInstance().unregister(this)
                isRegistered = false
            }
        }
    }

    /**
     * Drops bus subscriptions while paused; onResume or setUserVisibleHint registers them again.
     */
    override fun onPause() {
        super.onPause()
        if (isRegistered) {
           MatchBus.getInstance().unregister(this)
            ChatBus.getInstance().unregister(this)
            UnmatchBus.getInstance().unregister(this)
            isRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()

        Log.d("ChatListFragment", "onResume")

        // An invisible page neither refreshes nor subscribes to the buses.
        if (!userVisibleHint) {
            return
        }
        // If a fetch from onCreateView is still running, isSearching makes this call return
        // without starting another.
        cleanAndRefresh()

        (activity?.application as MatchStarsApplication).setActiveChatFbId(1)
        (activity?.application as MatchStarsApplication).setBadgeCounter(0)

        if (!isRegistered) {
            MatchBus.getInstance().register(this);
            ChatBus.getInstance().register(this)
            UnmatchBus.getInstance().register(this)
            isRegistered = !isRegistered
        }

    }

    /**
     * For each id reported as unmatched, clears that user's local match data and then refreshes;
     * an error or a null array does nothing.
     */
    fun searchForUnmatch(){
        val user = BaseUser.find(SessionManager().getUserInfo("id"))
        MatchesService.getUmatchedUser{ matchs: Array<String>?, serviceError: ServiceError? ->
            if(serviceError == null && matchs != null)
                for (value in matchs) {
                    val matchUser = BaseUser.find(value)
                    UnmatchNotificationHandler.cleanMatchUser(user, matchUser) {
                        cleanAndRefresh()
                    }
                }
        }
    }

    fun cleanAndRefresh(){
        refreshList()
    }

    @UiThread
    protected fun dataSetChanged () {
        adapter?.notifyDataSetChanged()
    }

    @Subscribe
    fun matchReceived(userMatch: UserMatch){
        cleanAndRefresh()
    }

    @Subscribe
    fun unmatchReceived(unmatchNotification: UnmatchNotification){
        cleanAndRefresh()
    }

    // Marks the matching conversation as unread in place; otherwise reloads the whole list
    @Subscribe fun handleNewMessageReceived(chatMessage: ChatMessage) {
        if(!isSearching) {
            var pair: Pair<Int, UserMatch>? = null
            // When the adapter or its data is null, the range is 0..-1 and the loop does not run.
            for (i in 0..(adapter?.data?.size ?: 0)-1) {
                try {
                    val match = adapter?.data?.get(i)
                    // A message in either direction counts, so both received and sent messages
                    // mark the conversation.
                    if (match != null && (match.matchedUser?.id == chatMessage.toUser.id || match.matchedUser.id == chatMessage.fromUser.id)) {
                        match.isNewMatch = false
                        match.unread = true
                        match.save()
                        pair = Pair(i, match)
                        break
                    }
                } catch (e: Exception) {}
            }

            if (pair!=null){
                adapter?.data?.set(pair.first, pair.second)
                // Only the changed row is redrawn; no match leads to a full reload instead.
                adapter?.notifyItemChanged(pair.first)
            } else {
                cleanAndRefresh()
            }
        } else {
            cleanAndRefresh()
        }
    }
}
