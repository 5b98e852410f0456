/*
 * Runs the login screen: a Facebook login or a hand-off to phone login leads to an account check
 * on the backend, then a local session, the user's matches and the main screen. onCreate first
 * passes any notification payload to the message processor. On API levels above 22 it asks for
 * permissions, and initApp runs only once they are all granted or the request returns. initApp
 * wires a ProfileTracker whose events drive checkIfUserExistsInService, then getUserMatches, then
 * registyUserLogin, then goToPrincipal; a 404 goes to the birthday screen instead. fbId guards
 * against repeated checks, and taskAtual lets the progress dialog's cancel abort the running
 * request.
 */
package fenverio.matchstars.Activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.gson.GsonBuilder

import fenverio.matchstars.R
import fenverio.matchstars.Adapters.ChatMessageTypeAdapter
import fenverio.matchstars.Uteis.Geral
import fenverio.matchstars.Uteis.NavigationBarSize
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.Uteis.Singleton
import fenverio.matchstars.model.sqlite.BaseUser
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.servico.AuthService
import fenverio.matchstars.servico.Exceptions.Error404
import fenverio.matchstars.servico.MatchesService
import fenverio.matchstars.servico.TokenService
import fenverio.matchstars.servico.fcm.FCMMessageListener

import java.util.ArrayList

class LoginActivity : BaseActivity() {
    private var callbackManager: CallbackManager? = null
    internal var loginButton: LoginButton? = null
    private var loginPhoneButton: Button? = null
    private var checkBox: CheckBox? = null
    private var fbId: String? = null
    private var loading: ProgressBar? = null
    private var layoutButtons: LinearLayout? = null
    private val sessionManager = SessionManager()
    private var progressDialog: ProgressDialog? = null
    private var facebookFirstName: String? = null
    private var taskAtual: AsyncTask<*, *, *>? = null
    private var profileTracker: ProfileTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        val bundle = intent.extras

        // The notification payload is handled before the permission check, so it is processed even
        // when initApp is deferred.
        if (bundle != null && bundle.containsKey("message"))
            handleNotificationMessage(bundle.getString("message"))

        // Runtime permissions exist only from API 23. On older levels initApp starts at once.
        if (Build.VERSION.SDK_INT > 22) {
            // When a permission is missing, initApp is not run here; it runs from
            // onRequestPermissionsResult instead.
            if (checkOrRequestPermissions())
                initApp()
        } else
            initApp()

    }

    private fun handleNotificationMessage(jsonMessage: String?) {
        // Custom exclusion replaces Gson's default, so final fields are skipped along with
        // transient and static ones. Dates are read as year-month-day.
        val gson = GsonBuilder().registerTypeAdapter(ChatMessage::class.java, ChatMessageTypeAdapter())
            .excludeFieldsWithModifiers(java.lang.reflect.Modifier.FINAL, java.lang.reflect.Modifier.TRANSIENT, java.lang.reflect.Modifier.STATIC)
            .setDateFormat("yyyy-MM-dd")
            .create()

        FCMMessageListener.processMessage(jsonMessage, gson, false, this)
    }

    private fun initApp() {
        Singleton.getSingleton(baseContext)
        this.createProgressDialog()
        // Starts the service login once a Facebook profile becomes available. Tracking stops in
        // onDestroy.
        profileTracker = object : ProfileTracker() {
            override fun onCurrentProfileChanged(oldProfile: Profile?, newProfile: Profile?) {
                Log.d("onProfileChanged", "Entrei aqui!")
                // When the old and new profiles share an id, the event stops here if there is no
                // access token or fbId is already non-blank. Example: both ids "A", token present,
                // fbId "A" gives an early return; with fbId null the event falls through to the
                // check below.
                if (oldProfile != null && oldProfile.id == (if (newProfile != null) newProfile.id else null)) {
                    if (AccessToken.getCurrentAccessToken() == null) return

                    if (fbId != null && !fbId.isNullOrBlank()) return
                }
                val profileId = Profile.getCurrentProfile()?.id

                // Runs the check only for a non-blank id that differs from fbId. Example: fbId "A"
                // and current id "A" does nothing; a current id "B" sets fbId to "B" and starts
                // one check.
                if (!profileId.isNullOrBlank() && (fbId == null || (fbId != profileId))) {
                    fbId = profileId
                    // The !! relies on the profile read just above still being current.
                    facebookFirstName = Profile.getCurrentProfile()!!.name
                    checkIfUserExistsInService()
                }
            }
        }

        // Views must exist before checkIfAlreadyLoggedIn, because showHideLoading and the session
        // path read these fields.
        this.setUpViews()

        this.checkIfAlreadyLoggedIn()

        animateLogoAndButton()
    }

    /**
     * Returns true only if both fine location and camera are already granted. Otherwise it
     * requests just the missing ones under code 11 and returns false.
     */
    private fun checkOrRequestPermissions(): Boolean {


        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val accessLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()

        if (accessLocationPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)


        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA)

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true

    }

    override fun onDestroy() {
        // Stops profile events from reaching this activity after it is destroyed.
        profileTracker?.stopTracking()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // grantResults is not read, so initApp runs whether the user granted or denied.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS)
            initApp()
    }

    private fun checkIfUserExistsInService() {
        this.showHideLoading(true)

        // Needs a current access token, since !! throws without one. The returned task is kept so
        // that cancelling the dialog can stop it.
        this.taskAtual = AuthService.checkIfUserExists(fbId ?: "", AccessToken.getCurrentAccessToken()!!.token) { usuario, serviceError ->
            if (serviceError == null) {
                // A missing hidden flag defaults to "NO". The user is then tagged with fbId as a
                // Facebook user, stored locally if absent and put into the session before the
                // matches are fetched.
                if (usuario?.hidden == null && usuario != null)
                    usuario.hidden = "NO"
                usuario?.facebookId = fbId
                usuario?.isFrom_facebook = true

                BaseUser.createIfNotExist(usuario)

                sessionManager.createLoginSession(usuario)

                getUserMatches()

            } else {
                showHideLoading(false)

                // fbId is cleared so a later profile event can run the check again. Only a 404
                // means the account is unknown and goes to the birthday step. Other errors just
                // bring the buttons back.
                fbId = null
                if (serviceError.error is Error404) {
                    this@LoginActivity.goToBirthDayActivity()
                }
            }
        }
    }

    private fun registyUserLogin() {
        // The callback's error is not read: loading is hidden and the main screen opens in every
        // case.
        AuthService.saveUserLogin { error ->
            this.showHideLoading(false)
            this.goToPrincipal()
        }
    }

    private fun createProgressDialog() {
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.loading))
        // Cancelling cancels the pending task with interruption, logs out of Facebook and clears
        // the app session, which leaves the user signed out.
        progressDialog?.setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                if (this@LoginActivity.taskAtual != null)
                    this@LoginActivity.taskAtual?.cancel(true)

                if (LoginManager.getInstance() != null)
                    LoginManager.getInstance().logOut()

                this@LoginActivity.sessionManager.logoutUser(this@LoginActivity)
            }
        })

    }

    private fun setUpViews() {
        findViewById<TextView>(R.id.tv_terms).movementMethod = LinkMovementMethod.getInstance()

        callbackManager = CallbackManager.Factory.create()

        loginButton = findViewById<LoginButton>(R.id.facebook_login)

        loginPhoneButton = findViewById(R.id.phone_login)

        checkBox = findViewById(R.id.checkbox_18_years)

        loading = findViewById(R.id.loading)

        layoutButtons = findViewById(R.id.layout_buttons)

        // These are the Facebook read permissions the login dialog asks the user to grant.
        loginButton?.setReadPermissions("user_friends", "user_birthday", "user_location", "user_photos", "user_gender", "email")

        // The age checkbox gates both login paths. The phone button turns dark grey when enabled
        // and light grey when disabled.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            loginButton?.isEnabled = isChecked

            if (isChecked)
                loginPhoneButton?.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, R.color.dark_grey))
            else
                loginPhoneButton?.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, R.color.light_grey))

            loginPhoneButton?.isEnabled = isChecked
        }

        loginPhoneButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                this@LoginActivity.startActivity(Intent(this@LoginActivity, LoginWithPhoneActivity::class.java))
            }
        })

        loginButton?.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // Left empty; the next step starts from the profile tracker in initApp when the
            // current profile changes.
            override fun onSuccess(loginResult: LoginResult) {

            }

            override fun onCancel() {
                Snackbar.make(findViewById<View>(R.id.parentView), R.string.need_login_to_continue, Snackbar.LENGTH_LONG)
                    .setAction(R.string.try_login, object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The retry action clicks the Facebook button again to reopen the
                            // login flow.
                            loginButton?.performClick()
                        }
                    })
                    .show()
            }

            override fun onError(exception: FacebookException) {
                Snackbar.make(findViewById<View>(R.id.parentView), R.string.something_wrong, Snackbar.LENGTH_LONG)
                    .setAction(R.string.try_again) { }
                    .show()
                exception.printStackTrace()
            }
        })

        NavigationBarSize(this).adjustBottomPadding(findViewById(R.id.tv_inform), R.dimen.default_navigation_bar_height)

    }


    private fun goToBirthDayActivity() {
        startActivity(Intent(this, BirthDayActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards results to the Facebook callback manager, so the registered callbacks fire. It
        // stays null until setUpViews has run.
        if (callbackManager != null)
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * An existing session skips Facebook and goes straight to the main screen. Otherwise any
     * Facebook login is cleared and the buttons are shown. initApp ignores the returned flag.
     */
    private fun checkIfAlreadyLoggedIn(): Boolean {

        if (sessionManager.isLoggedIn) {
            upgradeUserDatabaseInfo()
            registyUserLogin()

            return true
        } else {
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut()

            showHideLoading(false)

            return false
        }
    }

    /**
     * Runs only after an app update. It copies the session user's stored id into facebookId and
     * marks the user as from Facebook.
     */
    private fun upgradeUserDatabaseInfo() {
        if (Geral.isAppUpdated(this)) {
            // A user id with no matching local row leaves the data unchanged.
            val user = BaseUser.find(sessionManager.getUserInfo(SessionManager.KEY_USER_ID))

            if (user != null) {
                user.setFacebookId(user.getUserId())
                user.setFromFacebook(true)
                user.save()
            }
        }
    }


    /**
     * true shows only the spinner; false hides it and brings back the button layout, the Facebook
     * button and the checkbox.
     */
    private fun showHideLoading(canShow: Boolean) {
        loading?.visibility = if (canShow) View.VISIBLE else View.GONE
        layoutButtons?.visibility = if (canShow) View.GONE else View.VISIBLE
        loginButton?.visibility = if (canShow) View.GONE else View.VISIBLE
        checkBox?.visibility = if (canShow) View.GONE else View.VISIBLE
    }

    private fun goToPrincipal() {
        // Registers the push token under the session user id, or under "" when none is stored; the
        // result is ignored.
        TokenService.registrarTokenGCM(sessionManager.getUserInfo(SessionManager.KEY_USER_ID) ?: "") {}

        val gotoIntent = Intent(this, MainActivity::class.java)

        // Finishing first keeps the login screen out of the back stack once the main screen opens.
        finish()

        startActivity(gotoIntent)
    }

    private fun animateLogoAndButton() {
        val img = findViewById<ImageView>(R.id.imageLogo)

        // Starting state: invisible and at 70% size, so the animation grows and fades the logo in.
        img.alpha = 0f
        img.scaleX = 0.7f
        img.scaleY = 0.7f

        // Waits for layout, so img.y holds the laid-out position. The logo is then moved to y =
        // -700 and slides back to that position over 1850 ms while scaling to full size and fading
        // in.
        img.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                var imgLocation = img.y

                img.y = -700f

                img.animate()
                        .setDuration(1850)
                        .y(imgLocation)
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setInterpolator(DecelerateInterpolator())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)

                                // The Facebook button becomes visible only after the logo
                                // animation ends.
                                loginButton?.visibility = View.VISIBLE
                            }
                        })

                // The listener is removed after its first call, so later layouts do not restart
                // the animation. The method was renamed at API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    img.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    img.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    private fun getUserMatches() {
        // Success finishes the login through registyUserLogin. Failure ends the session, shows the
        // service message in a snackbar and brings the buttons back.
        MatchesService.obterMatchesUsuario(sessionManager.getUserInfo(SessionManager.KEY_USER_ID)) { matchs, serviceError ->

            if (this@LoginActivity.progressDialog  != null)
                this@LoginActivity.progressDialog?.dismiss()

            if (serviceError == null) {
                this@LoginActivity.registyUserLogin()

            } else {
                this@LoginActivity.sessionManager.logoutUser(this@LoginActivity)
                if (this@LoginActivity.progressDialog != null)
                    this@LoginActivity.progressDialog?.dismiss()

                Snackbar.make(this@LoginActivity.findViewById<View>(R.id.parentView), serviceError.message ?: "", Snackbar.LENGTH_LONG).show()

                showHideLoading(false)
            }
        }

    }

    companion object {
        /**
         * Request code shared by checkOrRequestPermissions and onRequestPermissionsResult to match
         * the permission reply.
         */
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 11
    }
}
