/*
 * Shows a stack of profile cards that the user flings left to dislike or right to like, queues
 * each choice as a UserSelection and sends the queue through CardsService before asking it for
 * cards near the device's location. A Timer ticks every 20 seconds, but a tick acts only when the
 * stack is empty and no request is running. The timer is stopped once the adapter holds more than
 * the fling view's minimum stack, then recreated when the stack is about to empty. Super likes
 * pass a payment check first and are recorded with their message. Match events from MatchBus drop
 * the matched card, and the queue is also flushed when the screen pauses.
 */
package fenverio.matchstars.Fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.squareup.otto.Subscribe
import com.squareup.picasso.Picasso

import fenverio.matchstars.R
import fenverio.matchstars.Activities.MainActivity
import fenverio.matchstars.Activities.ProfileFullScreenActivity
import fenverio.matchstars.Adapters.CardAdapter
import fenverio.matchstars.Adapters.DataDosCartoes
import fenverio.matchstars.SwipeLayout.SwipeFlingAdapterView
import fenverio.matchstars.Uteis.LocationHandler
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.MatchBus
import fenverio.matchstars.model.gson.UserSelection
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.CardsService
import fenverio.matchstars.servico.PaymentService
import fenverio.matchstars.servico.ServiceError

import java.io.Serializable
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class SwipeCardFragment : Fragment(), ProfileFullScreenFragment.ProfileFullScreenCallback {

    private lateinit var adapter: CardAdapter
    /**
     * Holds the last batch returned by getCards. The adapter is first built on this list, and
     * later batches are merged into it with addNewCardsAndUpdateDuplicates.
     */
    private var adapterData = mutableListOf<DataDosCartoes>()
    private var callback: SwipeCardFragmentListener? = null
    private lateinit var dislike: ImageButton
    private lateinit var flingContainer: SwipeFlingAdapterView
    private lateinit var fragmentView: View
    /**
     * True from onAnimationStart until a card's exit callback runs. The buttons and the
     * full-screen callbacks ignore taps while it is set, so a second fling cannot start
     * mid-animation.
     */
    private var isAnimating = false
    /**
     * Set by onSuperLike just before the right fling, so onRightCardExit skips its plain like
     * entry; the super like was already recorded with its message.
     */
    private var isSuperLike = false
    /**
     * Set when a card request starts and cleared when its answer arrives, so timer ticks do not
     * stack requests.
     */
    private var isTaskRunning = false
    private lateinit var layoutDosBotoes: LinearLayout
    private lateinit var like: ImageButton

    /**
     * Counts consecutive empty answers. At 4, pullCardsFromServer stops asking and the screen says
     * nobody is near. A non-empty answer or onResume sets it back to 0.
     */
    var pullCardsTries: Int = 0

    private lateinit var searchingForPeople: TextView
    internal lateinit var sessionManager: SessionManager
    private lateinit var superLike: ImageButton
    private var timer: Timer? = null
    private var userBirthDate: Date? = null

    private var userId = ""
    private var maxDistance = ""
    private var minStature = ""
    private var minAge= ""
    private var maxAge = ""

    /**
     * Selections waiting to be sent. Each entry pairs a card id with 'd' for dislike, 'l' for like
     * or 's' for super like.
     */
    private val userActions: MutableList<UserSelection> = ArrayList()

    /**
     * Snapshot of userActions taken before each send and appended back if the send fails, so no
     * selection is lost.
     */
    private var backupIfSomethingWrong: MutableList<UserSelection> = ArrayList()

    /**
     * The callback and sessionManager are set only when the host is MainActivity; onCreateView
     * then reads preferences through sessionManager.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is MainActivity) {
            callback = context
            sessionManager = SessionManager()
        }
    }

    override fun onResume() {
        super.onResume()
        pullCardsTries = 0
    }

    /**
     * The steps run in this order because the timer's first tick fires at once and reads the
     * adapter built by setUpSwipeCards. Any exception during setup recreates the host activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_swipe_card, container, false)
        try {
            setUpLayout(fragmentView)
            getUserPreferences()
            setUpSwipeCards()
            createTimer()
        } catch (ex: Exception) {
            activity?.recreate()
        }

        return fragmentView
    }

    /**
     * Ticks run on the timer's own thread, first at once and then every MIN_TIME_BETWEEN_SEARCHES
     * seconds (20 × 1000 = 20000 ms). An existing timer is reused and gets another task.
     */
    private fun createTimer() {
        if (timer == null)
            timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isTaskRunning) {
                    sendDataAndRefreshCards()
                }
            }
        }, 0, (MIN_TIME_BETWEEN_SEARCHES * 1000).toLong())
    }

    /**
     * Setting the field to null is what lets onAdapterAboutToEmpty tell that the search has
     * stopped and start it again.
     */
    private fun purgeTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    private fun setUpLayout(view: View) {
        layoutDosBotoes = view.findViewById(R.id.layoutDosBotoes)
        searchingForPeople = view.findViewById(R.id.textSearchingForPeople)
        flingContainer = view.findViewById(R.id.SwipeFlingAdapter)
        dislike = view.findViewById(R.id.btnDislike)
        like = view.findViewById(R.id.btnLike)
        superLike = view.findViewById(R.id.btnSuperLike)
        // Like and dislike act only when no fling is running and a card is shown. They trigger the
        // same fling a swipe would, so the exit callbacks record the choice.
        dislike.setOnClickListener {
            Log.d("isAnimating", isAnimating.toString())
            if (!isAnimating && adapter.count > 0) flingContainer.topCardListener.selectLeft()
        }
        like.setOnClickListener {
            if (!isAnimating && adapter.count > 0) flingContainer.topCardListener.selectRight()
        }
        superLike.setOnClickListener {
            superLikePerson()
        }
    }

    /**
     * Asks PaymentService whether the user has paid and copies a changed answer into UserLike and
     * sessionManager. Paid users get the super like dialog; others get the plan screen. On success
     * the plan screen calls paymentDone, which runs this check again instead of acting on the
     * purchase result directly.
     */
    private fun superLikePerson() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.show()

        PaymentService.paid { paid: Boolean, _: ServiceError? ->
            if (paid != sessionManager.paid) {
                UserLike.updatePayment(paid)
                sessionManager.updatePayment(paid)
            }
            progressDialog.dismiss()
            if (paid) {
                val superlikedialog = SuperLikeDialogFragment()

                superlikedialog.onSuperlike = { s -> onSuperLike(s) }

                superlikedialog.show(childFragmentManager, SuperLikeDialogFragment::class.java.name)
            } else {
                val planfragment = PlanFragment()
                planfragment.onPaymentDone = { planfragment.dismiss(); paymentDone(it) }
                planfragment.show(childFragmentManager, PlanFragment::class.java.name)
            }
        }
    }

    /**
     * The 's' entry is added for the top card before the right fling, and isSuperLike makes
     * onRightCardExit skip its 'l' entry, so the card is recorded once.
     */
    fun onSuperLike(superlikeText: String) {
        isSuperLike = true
        userActions.add(UserSelection(
                adapter.data[0].id, 's').apply { super_like_message = superlikeText })
        flingContainer.topCardListener.selectRight()
    }

    fun paymentDone(result: Boolean) {
        if (result)
            superLikePerson()
    }

    private fun getUserPreferences() {
        userId = sessionManager.getUserInfo(SessionManager.KEY_USER_ID)
        maxDistance = sessionManager.getUserInfo(SessionManager.KEY_MAX_DISTANCE)
        minAge = sessionManager.getUserInfo(SessionManager.KEY_MIN_AGE)
        maxAge = sessionManager.getUserInfo(SessionManager.KEY_MAX_AGE)
        minStature = sessionManager.getUserInfo(SessionManager.KEY_MIN_STATURE)
    }

    /**
     * After 4 consecutive empty answers this does nothing until pullCardsTries is reset. The label
     * update is posted to the UI thread because this is also reached from the timer thread; the
     * load animation starts only when no cards are left on screen.
     */
    private fun pullCardsFromServer() {
        if (pullCardsTries >= 4) {
            Log.d("pullCards", "Quantidade de tentativas (4) esgorado!")
        } else {
            val activity = activity
            if (activity != null) {
                Log.d("pullCards", "Pedi cartinha!")
                isTaskRunning = true
                activity.runOnUiThread {
                    searchingForPeople.text = getString(R.string.searching_for_people)
                    if (adapter.count == 0) {
                        callback?.startLoadAnimation()
                    }
                }
                LocationHandler.getLocation(activity) { latitude: Double, longitude: Double ->
                    getCards(latitude.toString(), longitude.toString())
                }
            }
        }
    }


    /**
     * The stature filter is sent as (minStature + 100) / 100, so a minStature of "70" gives 170 /
     * 100.0 and is sent as "1.7". minStature must therefore parse as an integer.
     */
    private fun getCards(latitude: String, longitude: String) {
        CardsService.getUniqueUsersWithinDistance(minAge, maxAge, maxDistance, latitude, longitude, ((minStature.toInt() + 100).toDouble() / 100).toString(), sessionManager.getCountriesList()) { list, e ->
            // An answer that comes after the screen has gone has nothing to show on.
            if (e == null && isAdded) {
                Log.d("pullCardsTries", pullCardsTries.toString())
                adapterData = list!!.toMutableList()
                flingContainer.removeAllViewsInLayout()
                adapter.addNewCardsAndUpdateDuplicates(adapterData)

                // The fling view shows at most 4 cards. With fewer, maxVisible equals the count,
                // so 2 cards gives 2. The views are dropped so the stack is rebuilt with the new
                // limit.
                if (adapter.count < 4) {
                    flingContainer.maxVisible = adapter.count
                    flingContainer.removeAllViewsInLayout()
                    adapter.notifyDataSetChanged()
                } else if (flingContainer.maxVisible < 4) {
                    flingContainer.maxVisible = 4
                    flingContainer.removeAllViewsInLayout()
                    adapter.notifyDataSetChanged()
                }
                // An empty answer counts a try and hides the stack. On the fourth try the text
                // changes to the nobody-near message and the load animation stops.
                if (adapter.count == 0) {
                    pullCardsTries++
                    hideLikeControls()
                    searchingForPeople.visibility = View.VISIBLE
                    if (pullCardsTries >= 4) {
                        searchingForPeople.text = getString(R.string.nobody_near_you)
                        callback?.stopLoadAnimation()
                    }
                } else {
                    pullCardsTries = 0
                    searchingForPeople.visibility = View.GONE
                    showLikeControls()
                    callback?.stopLoadAnimation()
                }
            }
            // These steps run even after an error or when detached, so a failed request does not
            // block later ticks. Once the adapter holds more than the fling view's minimum stack,
            // the timer stops; onAdapterAboutToEmpty restarts it.
            Log.d("DataDosCartoes", adapter.data.toString())
            isTaskRunning = false
            Log.d("Adapter count", adapter.count.toString())
            if (adapter.count > flingContainer.getMIN_ADAPTER_STACK())
                purgeTimer()
        }
    }

    private fun hideLikeControls() {
        flingContainer.visibility = View.GONE
        layoutDosBotoes.visibility = View.GONE
    }

    private fun showLikeControls() {
        layoutDosBotoes.visibility = View.VISIBLE
        flingContainer.visibility = View.VISIBLE
    }


    private fun setUpSwipeCards() {
        adapter = CardAdapter(adapterData, activity)
        flingContainer.adapter = adapter

        flingContainer.setFlingListener(object : SwipeFlingAdapterView.onFlingListener {
            // Called after the top card leaves. It removes that card from the adapter data and
            // shrinks maxVisible the same way getCards does. When the last card goes, the
            // searching text and load animation return while the timer fetches more.
            override fun removeFirstObjectInAdapter() {
                //Remove o primeiro objeto no layout
                Log.d("LIST", "removed object!")
                Log.d("Adapter count", adapter.count.toString())
                adapter.data.removeAt(0)
                if (adapter.count < 4) {
                    flingContainer.maxVisible = adapter.count
                    flingContainer.removeAllViewsInLayout()
                    if (adapter.count == 0) {
                        searchingForPeople.visibility = View.VISIBLE
                        callback?.startLoadAnimation()
                        hideLikeControls()
                    }
                } else if (flingContainer.maxVisible < 4) {
                    flingContainer.maxVisible = 4
                    flingContainer.removeAllViewsInLayout()
                }
                adapter.notifyDataSetChanged()
            }

            // The exit callbacks also clear isAnimating, which reopens the buttons.
            override fun onLeftCardExit(dataObject: Any) {
                Log.d("NÃO GOSTEI!", "ok")
                userActions.add(UserSelection(
                        (dataObject as DataDosCartoes).id, 'd'))
                isAnimating = false
            }

            override fun onRightCardExit(dataObject: Any) {
                Log.d("GOSTEI!", "ok")
                isAnimating = false
                if (!isSuperLike) {
                    userActions.add(UserSelection(
                            (dataObject as DataDosCartoes).id, 'l'))
                }else
                    // set the super like to false again
                    isSuperLike = false
            }

            override fun onAdapterAboutToEmpty(itemsInAdapter: Int) {
                // restart the periodic search if it was stopped
                Log.d("onAdapterAboutToEmpty", "entrei")
                if (timer == null) {
                    createTimer()
                }
            }

            // Fades the like or dislike badge on the top card with drag distance, capped at 0.7. A
            // progress of -0.9 gives dislike alpha 0.7, 0.3 gives like alpha 0.3, and exactly 0
            // hides both.
            override fun onScroll(scrollProgressPercent: Float) {
                if (scrollProgressPercent < 0) {
                    val capped = if (scrollProgressPercent < -0.7f) -0.7f else scrollProgressPercent
                    adapter.dislikeTop.alpha = Math.abs(capped)
                } else if (scrollProgressPercent > 0) {
                    val capped = if (scrollProgressPercent > 0.7f) 0.7f else scrollProgressPercent
                    adapter.likeTop.alpha = Math.abs(capped)
                } else {
                    adapter.dislikeTop.alpha = 0.0f
                    adapter.likeTop.alpha = 0.0f
                }
            }

            override fun onAnimationStart(duration: Long) {
                isAnimating = true
                Log.d("isAnimating", isAnimating.toString())
            }
        })


        // Tapping a card opens the full-screen profile as a dialog targeted at this fragment, so
        // its like, dislike, super like and picture callbacks come back here.
        flingContainer.setOnItemClickListener { _, _ ->
            openFullScreenProfileDialog()
        }
    }

    /**
     * Sends the top card as JSON, with the adapter's animation bundle, to
     * ProfileFullScreenActivity. The chosen picture comes back through onActivityResult under
     * SELECTED_PICTURE.
     */
    private fun openFullScreenProfile() {
        val intent = Intent(activity!!, ProfileFullScreenActivity::class.java)

        val perfilString = Gson().toJson(adapter.getItem(0) as DataDosCartoes)
        intent.putExtra("profile", perfilString)
        intent.putExtra("animation", adapter.bundleForAnimation as Serializable)

        startActivityForResult(intent, SELECTED_PICTURE)
        activity?.overridePendingTransition(0, 0)
    }

    private fun openFullScreenProfileDialog() {
        try {
            val fragment = ProfileFullScreenFragment.newInstance((adapter.getItem(0) as DataDosCartoes),adapter.bundleForAnimation)
            fragment.setTargetFragment(this, 0)
            fragment.show(fragmentManager, "PerfilFullScreen")
        } catch (e: Exception) {
            Log.e("SwipeCardFragment",e.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer's ticks touch this view; onCreateView starts a new one with the next view.
        purgeTimer()
    }

    /**
     * MatchBus delivers match events to matchReceived only between this registration and onStop.
     * Registration errors are swallowed.
     */
    override fun onStart() {
        super.onStart()
        try {
            MatchBus.getInstance().register(this)
        } catch (ignored: Exception) {
        }

    }

    override fun onPause() {
        // Pending selections are flushed when the screen pauses. The list is cleared as soon as
        // the send is issued and is refilled from the snapshot only if the service reports an
        // error.
        if (!userActions.isEmpty()) {
            backupIfSomethingWrong = ArrayList<UserSelection>(userActions)
            CardsService.sendUserReviews(userActions) { e ->
                if (e != null) {
                    userActions.addAll(backupIfSomethingWrong)
                }
            }
            userActions.clear()
        }

        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        try {
            MatchBus.getInstance().unregister(this)
        } catch (ignored: Exception) {
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("SwipeCardFragment", "onActivityResult entrou")
        // Only an OK result for SELECTED_PICTURE with extras is handled. The "URL" extra becomes
        // the top card's fotoAtiva and is loaded into the top image.
        if (requestCode == SELECTED_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.extras != null) {
                    val extras = data.extras
                    val photo = extras!!.getString("URL")
                    val topCard = adapter.getItem(0) as DataDosCartoes
                    topCard.fotoAtiva = photo
                    adapter.notifyDataSetChanged()
                    Picasso.with(activity).load(photo).into(adapter.getImageViewDoTopo())
                }
            }
        }
    }

    /**
     * Called on each timer tick; it acts only when no card is left to swipe.
     */
    private fun sendDataAndRefreshCards() {
        if (adapter.count == 0) {
            sendActionsToServer()
        }
    }

    /**
     * Pending selections are sent before new cards are requested, and only a successful send leads
     * to a pull. On failure the snapshot goes back into userActions, and the next tick tries
     * again.
     */
    private fun sendActionsToServer() {
        if (userActions.isEmpty()) {
            pullCardsFromServer()
        } else {
            backupIfSomethingWrong = ArrayList<UserSelection>(userActions)
            CardsService.sendUserReviews(userActions) { e ->
                if (e == null) {
                    pullCardsFromServer()
                } else {
                    userActions.addAll(backupIfSomethingWrong)
                }
            }
            userActions.clear()

        }
    }

    /**
     * Makes the same update as onActivityResult, for the picture chosen in the full-screen dialog.
     */
    override fun updateCardPicture(url: String) {
        val topCard = adapter.getItem(0) as DataDosCartoes
        topCard.fotoAtiva = url
        adapter.notifyDataSetChanged()
        Picasso.with(activity).load(url).into(adapter.getImageViewDoTopo())
    }

    /**
     * The dialog's like and dislike share the buttons' animation guard but not their empty-stack
     * check.
     */
    override fun likePerson() {
        if (!isAnimating)
            flingContainer.topCardListener.selectRight()
    }

    override fun dislikePerson() {
        if (!isAnimating)
            flingContainer.topCardListener.selectLeft()
    }

    override fun superLike() {
        if (!isAnimating)
            superLikePerson()
    }

    @Subscribe
    fun matchReceived(userMatch: UserMatch) {
        // Finds the first card whose id matches either user of the match. If the loop runs past
        // the end, as with 3 cards and no match ending at i = 3, i becomes -1 and nothing is
        // removed. A new pull is requested either way.
        var i = 0
        for (item in adapter.data) {
            if (item.id == userMatch.matchedUser.userId.toString()|| item.id == userMatch.appUser.userId.toString()) {
                break
            }
            i++
        }
        i = if (i == adapter.data.size) -1 else i
        if (i != -1) {
            adapter.data.removeAt(i)
            adapter.notifyDataSetChanged()
        }
        if (adapter.data.size == 0) {
            hideLikeControls()
            searchingForPeople.text = getString(R.string.searching_for_people)
            searchingForPeople.visibility = View.VISIBLE
        }
        pullCardsFromServer()
    }

    /**
     * Implemented by the host activity. This fragment calls only the startLoadAnimation and
     * stopLoadAnimation pair.
     */
    interface SwipeCardFragmentListener {
        fun disableViewPagerScroll()

        fun enableViewPagerScroll()

        fun startLoadAnimation()

        fun stopLoadAnimation()
    }

    companion object {
        /**
         * Request code that ties the profile activity's result to onActivityResult. The other
         * constant is the timer period in seconds.
         */
        private val SELECTED_PICTURE = 1
        private val MIN_TIME_BETWEEN_SEARCHES = 20
    }
}
