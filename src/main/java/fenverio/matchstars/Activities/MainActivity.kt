/*
 * Hosts the app's main screen: a ViewPager of fragments with four top tab buttons that slide and
 * fade as the pager scrolls. If the stored stature is missing or zero, it shows only two pages:
 * settings and a stature form. Otherwise it shows four: settings, swipe cards, likes and chat.
 * Each tab's starting X is recorded after the first layout pass, and the scroll animation waits
 * until all four are known. Between onStart and onStop it listens on the match and like buses. A
 * match shows a dialog while the activity is in front, or a system notification after onPause.
 */
package fenverio.matchstars.Activities

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.squareup.otto.Subscribe

import fenverio.matchstars.R
import fenverio.matchstars.Adapters.PagerAdapter
import fenverio.matchstars.Fragments.ChatListFragment
import fenverio.matchstars.Fragments.Configuracoes
import fenverio.matchstars.Fragments.LikesFragment
import fenverio.matchstars.Fragments.MatchFragmentDialog
import fenverio.matchstars.Fragments.StatureInputFragment
import fenverio.matchstars.Fragments.SwipeCardFragment
import fenverio.matchstars.Interfaces.ActivityFragmentCallback
import fenverio.matchstars.Interfaces.SessionManagerInterface
import fenverio.matchstars.Uteis.ImageViewTransition
import fenverio.matchstars.Uteis.LocationHandler
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.LikeBus
import fenverio.matchstars.bus.MatchBus
import fenverio.matchstars.model.LikeNotification
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.LikesService
import fenverio.matchstars.servico.TokenService
import fenverio.matchstars.servico.UserAPI
import fenverio.matchstars.servico.fcm.FCMMessageListener

/**
 * Implements the callback interfaces of the fragments, SessionManager users and LikesService, so
 * each of them calls back into this activity.
 */
class MainActivity : BaseActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        ActivityFragmentCallback,
        SwipeCardFragment.SwipeCardFragmentListener,
        SessionManagerInterface,LikesService.LikeListener,LikesFragment.LikesCountListener {

    /**
     * PAGE is the Intent extra key for the page to open. The other constants are indexes into the
     * fragment list built in setUpPagerAdapter: settings 0, cards 1, likes 2, chat 3.
     */
    companion object {
        const val PAGE = "page"
        const val PAGE_CONFIG = 0
        const val PAGE_CARDS = 1
        const val PAGE_CHAT = 3
        const val PAGE_MATCHES = 2

        /**
         * Every match notification is posted with this same id.
         */
        private const val MATCH_NOTIFICATION_ID = 1
    }

    /**
     * Each startX field stays 0 until getInitialX reports the button's laid-out position.
     */
    private lateinit var btnTab1: ImageButton
    private var btnTab1StartX: Float = 0f
    private lateinit var btnTab2: ImageButton
    private var btnTab2StartX: Float = 0f
    private lateinit var btnTab3: ImageButton
    private var btnTab3StartX: Float = 0f
    private lateinit var btnTab4: ImageButton
    private var btnTab4StartX: Float = 0f
    /**
     * Keeps bus register and unregister calls paired, because onStart and onStop can run many
     * times.
     */
    private var busRegistered = false
    private var haveSearchLikes = false
    private lateinit var imageViewTransition: ImageViewTransition
    /**
     * Set in onPause and cleared in onResume. matchReceived uses it to choose between a
     * notification and a dialog.
     */
    private var isPaused = false
    /**
     * One flag per tab button, in btnTab1..btnTab4 order. animateTopButtons does nothing until all
     * four are true.
     */
    private var buttonsReady = Array(4, { _ -> false })

    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var viewPager: ViewPager

    /**
     * setupViews must run before anything that touches the buttons or the pager. sessionManager
     * must exist before checkStatureNotInformed, which dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sessionManager = SessionManager()
        setupViews()
        if (checkStatureNotInformed()) {
            // When the stature form completes, the activity finishes and restarts with the same
            // intent, so onCreate runs again and can take the four-page branch.
            val fragment = StatureInputFragment.newInstanse(object : StatureInputFragment.OnCompleteListener {
                override fun onComplete() {
                    finish()
                    startActivity(intent)
                }
            })
            setupActivityForIncompleteProfile(fragment)
        } else {
            setUpButtons()
            setUpLoadAnimation()
            setUpPagerAdapter()
            setUpViewPager()
            if (intent.extras != null) {
                val extras = intent.extras!!
                // This null check matters because getInt returns 0 for a missing key, which would
                // open the settings page instead of the cards page.
                if (extras.get(PAGE) != null) {
                    val page = extras.getInt(PAGE)
                    viewPager.currentItem = page
                }
            }
        }
        // These run in both branches, so the email lookup and token registration happen even while
        // stature is missing.
        checkEmailNotInformed()
        val userId = SessionManager().getUserInfo(SessionManager.KEY_USER_ID)
        TokenService.registrarTokenGCM(userId){}

    }

    private fun setupViews() {
        btnTab1 = findViewById(R.id.btnTab1)
        btnTab2 = findViewById(R.id.btnTab2)
        btnTab3 = findViewById(R.id.btnTab3)
        btnTab4 = findViewById(R.id.btnTab4)
        viewPager = findViewById(R.id.viewPager)
        imageViewTransition = findViewById(R.id.animationImageLoader)
    }

    /**
     * Builds the two-page layout: settings at index 0 and the given stature fragment at index 1.
     * Only tabs 1 and 2 are measured. Tabs 3 and 4 are hidden and their ready flags are forced
     * true, so the all-ready check in animateTopButtons can pass.
     */
    public fun setupActivityForIncompleteProfile(statureFragment: Fragment) {
        val fragList = ArrayList<Fragment>(2)
        fragList.add(Configuracoes())
        fragList.add(statureFragment)
        pagerAdapter = PagerAdapter(supportFragmentManager, fragList)
        viewPager.adapter = pagerAdapter
        viewPager.setCurrentItem(1, false)
        buttonsReady[2] = true
        buttonsReady[3] = true
        getInitialX(btnTab1, { x ->
            btnTab1StartX = x
            buttonsReady[0] = true
        })
        getInitialX(btnTab2, { x ->
            btnTab2StartX = x
            buttonsReady[1] = true
        })
        btnTab3.visibility = View.GONE
        btnTab4.visibility = View.GONE
        setUpLoadAnimation()
        setUpViewPager()
    }

    private fun checkStatureNotInformed(): Boolean {
        var enableDialogMessage = true
        try {
            val userStature = sessionManager!!.getUserInfo("stature")
            if (userStature == null || userStature.isEmpty()
                    || userStature.equals("null", ignoreCase = true)) {

            } else {
                val stature: Double = sessionManager!!.getUserInfo("stature").toDouble()
                if (stature != 0.0) {
                    enableDialogMessage = false
                }
            }

        } catch (e: Exception) {
            enableDialogMessage = false
        }
        return enableDialogMessage
    }


    /**
     * Asks the Graph API for the user's email only when the session has none. An exception while
     * reading the session leaves getMail false, so no request is made. The callback runs
     * asynchronously. It sends a non-blank email to UserAPI and saves it locally only when the
     * update reports no error.
     */
    private fun checkEmailNotInformed() {
        var getMail = false
        var mail = ""
        try {
            if (sessionManager!!.getUserInfo("email").isNullOrEmpty()) {
                getMail = true
            }
        } catch (e: Exception) {
        }
        if (getMail) {
            val request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken()
            ) { `object`, _ ->
                try {
                    mail = `object`.getString("email")
                    if (mail.isBlank()) mail = ""
                } catch (e: Exception) {
                    mail = ""
                }
                if (!mail.isBlank()) {
                    val usuario = Usuario()
                    usuario.email = mail
                    UserAPI.atualizarUsuario(usuario, { error ->
                        if (error == null) {
                            sessionManager?.putKey("email", mail)
                        }
                    })

                }
            }

            val parameters = Bundle()
            // Limits the Graph response to the email field.
            parameters.putString("fields", "email")
            request.parameters = parameters
            request.executeAsync()
        }
    }


    /**
     * Loads the six animation frames in shuffled order and loops them until stopLoadAnimation.
     */
    private fun setUpLoadAnimation() {
        val frames = arrayOf(R.drawable.bg_signos_animation_1,
                R.drawable.bg_signos_animation_2,
                R.drawable.bg_signos_animation_3,
                R.drawable.bg_signos_animation_4,
                R.drawable.bg_signos_animation_5,
                R.drawable.bg_signos_animation_6)

        imageViewTransition.setFrames(frames)
        imageViewTransition.shuffleImages()
        imageViewTransition.isShouldRepeat = true
        imageViewTransition.startAnimation()
    }

    /**
     * The order of adds defines the page indexes used by the PAGE_ constants.
     */
    private fun setUpPagerAdapter() {
        val configuracoesFragment = Configuracoes()
        val mainFragment = SwipeCardFragment()
        val chatFrag = ChatListFragment()
        val likesFragment = LikesFragment()
        val fragList = ArrayList<Fragment>(4)
        fragList.add(configuracoesFragment)
        fragList.add(mainFragment)
        fragList.add(likesFragment)
        fragList.add(chatFrag)

        pagerAdapter = PagerAdapter(supportFragmentManager, fragList)
    }

    private fun setUpViewPager() {
        // With a limit of 4, every page of a four-page adapter stays within range of any other
        // page, so their fragments are kept alive.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = pagerAdapter
        viewPager.setCurrentItem(1, false)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                animateTopButtons(position, positionOffset)
            }

            // Refreshes the newly selected page, but only if its fragment is attached. Returning
            // to the cards page resets its pull-retry counter.
            override fun onPageSelected(position: Int) {
                var frag = pagerAdapter.getItem(position)
                if (frag.isAdded) {
                    when (frag) {
                        is SwipeCardFragment -> {
                            frag.pullCardsTries = 0
                        }
                        is LikesFragment -> {
                            frag.reloadDataList()
                        }
                        is ChatListFragment -> {
                            frag.setUpChatList()
                        }
                    }
                }
            }

        })
    }

  /**
   * Off the cards page, Back jumps to cards without animation. On the cards page it does nothing,
   * since super is never called, so Back never closes the activity.
   */
  override fun onBackPressed() {
       if(viewPager.currentItem != PAGE_CARDS) {
           viewPager.setCurrentItem(PAGE_CARDS,false)
       }
    }

    // Moves and fades the top tab buttons while the pager scrolls, once all start positions are known
    private fun animateTopButtons(position: Int, positionOffset: Float) {
        if (buttonsReady.all { it }) {
            // position is the left page of the scroll and positionOffset runs from 0 to 1 toward
            // the next page. In case 0, offsetCenter is 1 - positionOffset. At offset 1, case 0
            // gives btnTab1 alpha 1 at its own start and btnTab2 alpha 0, so it meets case 1 at
            // offset 0 with no jump. For case 1 at offset 0.4: btnTab1.alpha = 1 - 0.92 = 0.08 and
            // btnTab1.x = start - 80. Alpha values below 0 from the 2.5 and 2.3 factors keep a
            // button fully invisible for the rest of the swipe.
            when (position) {
                0 -> {
                    val offsetCenter = 1 - positionOffset
                    btnTab3.alpha = 1 - (offsetCenter * 2.5f)
                    btnTab3.x = btnTab3StartX + (offsetCenter * 200)
                    btnTab2.x = (btnTab2StartX * positionOffset) + (btnTab3StartX * offsetCenter)
                    btnTab1.x = (btnTab2StartX * offsetCenter) + (btnTab1StartX * positionOffset)
                    btnTab1.alpha = positionOffset
                    btnTab2.alpha = offsetCenter
                    btnTab4.alpha = positionOffset
                    haveSearchLikes = false
                }
                1 -> {
                    btnTab1.alpha = 1 - (positionOffset * 2.3f)
                    btnTab1.x = btnTab1StartX - (positionOffset * 200)
                    btnTab3.x = (btnTab2StartX * positionOffset) + (btnTab3StartX * (1 - positionOffset))
                    btnTab2.x = (btnTab2StartX * (1 - positionOffset)) + (btnTab1StartX * positionOffset)
                    btnTab3.alpha = 1 - positionOffset
                    btnTab2.alpha = positionOffset
                    btnTab4.alpha = 1 - positionOffset
                    if (!haveSearchLikes) {
                        haveSearchLikes = true
                    }
                }
                2 -> {
                    btnTab1.alpha = 0f
                    btnTab4.alpha = 1f
                    btnTab3.alpha = positionOffset
                    btnTab3.x = (btnTab3StartX * (1 - positionOffset)) + (btnTab2StartX * positionOffset)
                    // For any offset, this blend reduces to btnTab1StartX.
                    btnTab2.x = (btnTab1StartX * (1 - positionOffset)) + (btnTab1StartX * positionOffset)
                    btnTab2.alpha = 1f
                    haveSearchLikes = false
                }
                // Position 3 is the last page, so it is only reported with offset 0.
                3 -> {
                    btnTab1.alpha = 0f
                    btnTab3.alpha = 1f
                    btnTab3.x = (btnTab3StartX * positionOffset) + (btnTab2StartX * (1 - positionOffset))
                    btnTab2.x = (btnTab1StartX * (1 - positionOffset)) + (btnTab1StartX * positionOffset)
                    btnTab4.alpha = 1f
                    btnTab2.alpha = 1f
                    haveSearchLikes = false
                }
            }
        }
    }

    /**
     * Tab 2 starts invisible because the pager opens on the cards page, matching case 1 at offset
     * 0 in animateTopButtons.
     */
    private fun setUpButtons() {

        btnTab1.setOnClickListener {
            viewPager.setCurrentItem(PAGE_CONFIG, true)
        }
        btnTab2.setOnClickListener {
            viewPager.setCurrentItem(PAGE_CARDS, true)
        }
        btnTab3.setOnClickListener {
            viewPager.setCurrentItem(PAGE_MATCHES, true)
        }
        btnTab4.setOnClickListener {
            viewPager.setCurrentItem(PAGE_CHAT, true)
        }

        getInitialX(btnTab1, { x ->
            btnTab1StartX = x
            buttonsReady[0] = true
        })
        getInitialX(btnTab2, { x ->
            btnTab2StartX = x
            buttonsReady[1] = true
        })
        getInitialX(btnTab3, { x ->
            btnTab3StartX = x
            buttonsReady[2] = true
        })
        getInitialX(btnTab4, { x ->
            btnTab4StartX = x
            buttonsReady[3] = true
        })
        btnTab2.alpha = 0f
    }

    /**
     * Fragments call this when done, to return to the cards page without animation.
     */
    override fun onFragmentDone() {
        viewPager.setCurrentItem(PAGE_CARDS, false)
    }

    override fun enableViewPagerScroll() {
        viewPager.isEnabled = true
    }

    override fun disableViewPagerScroll() {
        viewPager.isEnabled = false
    }

    /**
     * Returns false, so no navigation item is shown as selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return false
    }

    override fun startLoadAnimation() {
        imageViewTransition.isShouldRepeat = true
        imageViewTransition.startAnimation()
    }

    override fun stopLoadAnimation() {
        imageViewTransition.stopAnimation()
    }

    /**
     * Delivered by MatchBus, which is registered only between onStart and onStop. Between onPause
     * and onStop, isPaused routes the match to a notification instead of a dialog.
     */
    @Subscribe
    fun matchReceived(userMatch: UserMatch) {
        if (isPaused) {
            showNotification(userMatch)
        } else {
            showMatchDialog(userMatch)
        }
    }
    /**
     * Lights the likes icon immediately, then asks LikesService for a fresh search.
     */
    @Subscribe
    fun likeReceived (likeNotification: LikeNotification) {
        onHasLikes(true)
        LikesService.searchLikes()
    }

    /**
     * Tapping the notification reopens MainActivity with PAGE set to the likes page. With request
     * code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent has its extras replaced.
     * The text reads: you_and, the matched user's name, then have_matched.
     */
    private fun showNotification(userMatch: UserMatch) {
        Log.d("showChatNotification", "entrei")
        updateLikeTable(userMatch)
        val context = this@MainActivity
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt(MainActivity.PAGE, PAGE_MATCHES)
        intent.putExtras(bundle)
        val pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        FCMMessageListener.showNotification(applicationContext, MATCH_NOTIFICATION_ID,
                getString(R.string.new_match),
                getString(R.string.you_and) + " " + userMatch.matchedUser.name
                + " " + getString(R.string.have_matched),
                getString(R.string.channel_match_id),
                pendingIntent)
    }

    private fun showMatchDialog(userMatch: UserMatch) {
        updateLikeTable(userMatch)
        val alertDialog = MatchFragmentDialog.createMatchFragment(userMatch.appUser.userId, userMatch.matchedUser.userId, userMatch.appUser.name, userMatch.matchedUser.name)
        alertDialog.show(supportFragmentManager, "MatchFragmentDialog")
    }

    /**
     * Removes the matched user from the local likes table, then recomputes the icon state. A null
     * result from findAll counts as no likes.
     */
    private fun updateLikeTable(userMatch: UserMatch) {
        Log.d("USERLIKE DESTROY","VAI DESTRUIR O USUARIO")
        UserLike.deleteUser(userMatch.matchedUser.userId)
        val list = UserLike.findAll()
        onHasLikes((list?.size ?: 0) > 0)
    }

    /**
     * The page extra is reapplied only when sessionManager is null. isPaused is cleared after
     * super.onResume.
     */
    override fun onResume() {
        if(sessionManager == null) {
            sessionManager = SessionManager()
            if (intent.extras != null) {
                val extras = intent.extras!!
                if (extras.get(PAGE) != null) {
                    val page = extras.getInt(PAGE)
                    viewPager.currentItem = page
                }
            }
        }
        super.onResume()
        isPaused = false
    }

    /**
     * The listener is set before start, so results from the first search reach this activity.
     */
    override fun onStart() {
        super.onStart()
        LikesService.setLikeListener(this)
        LikesService.start()
        if (!busRegistered) {
            MatchBus.getInstance().register(this)
            LikeBus.getInstance().register(this)
            busRegistered = true
        }
        LocationHandler.initSearch(this)
    }

    override fun onStop() {

        super.onStop()
        if (busRegistered) {
            MatchBus.getInstance().unregister(this)
            LikeBus.getInstance().unregister(this)
            busRegistered = false
        }
        LocationHandler.stopSearch(this)
    }

    /**
     * isPaused is set before super.onPause, so a match arriving during the pause shows a
     * notification.
     */
    override fun onPause() {
        isPaused = true
        super.onPause()
        LikesService.dismiss()
    }

    /**
     * LikesService is also dismissed here, in addition to onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        LikesService.dismiss()
    }

    /**
     * Created in onCreate and exposed through getSessionManager for SessionManagerInterface
     * callers.
     */
    private var sessionManager: SessionManager? = null

    @Subscribe
    public fun onPayment(paid: Boolean) {

    }


    override fun getSessionManager(): SessionManager? {
        return sessionManager
    }

    /**
     * The count > 2 check limits the refresh to the four-page adapter, where index 2 is the
     * LikesFragment. In the two-page layout only the icon changes.
     */
    override fun onHasLikes(hasLikes: Boolean) {
        changeMatchIcon(hasLikes)
        if(pagerAdapter.count >2) {
            var frag = pagerAdapter.getItem(PAGE_MATCHES)
            if (frag.isAdded && frag is LikesFragment) {
                frag.setUpList()
            }
        }
    }

    override fun onLikesCountChanged(count: Int) {
        changeMatchIcon(count > 0)
    }

    private fun changeMatchIcon(hasLikes : Boolean){
        if (hasLikes) {
            btnTab3.setImageResource(R.drawable.like_notification)
        } else {
            btnTab3.setImageResource(R.drawable.like_notification_disable)
        }
    }

    /**
     * Adds a global layout listener to the view's tree. On the first layout pass it reports the
     * view's x, then removes itself, so onReady runs once. Inside the listener, x and
     * viewTreeObserver resolve to the view through with(view). Removal looks up viewTreeObserver
     * again instead of reusing the captured observer. Below Jelly Bean, the older removal method
     * name is used. crossinline is required because onReady is called from inside the anonymous
     * object.
     */
    private inline fun getInitialX(view: View, crossinline onReady: (Float) -> Unit) = with(view) {
        val observer = viewTreeObserver
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                onReady(x)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }
}
