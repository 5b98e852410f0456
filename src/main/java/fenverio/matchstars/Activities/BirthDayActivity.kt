/*
 * Collects birth date, height, gender and city for a user who signed in through Facebook, then
 * registers that user with the backend. onCreate binds the views, enables confirm only while the
 * 18+ box is checked and the height is valid, and then prefills name and photo from the current
 * Facebook profile. A Graph "me" request prefills birthday, gender, email and city, and GPS with
 * reverse geocoding supplies the city when Facebook has none. Confirm runs checkFieldsAndSave,
 * then saveUser, which signs up, uploads the Facebook picture, stores a local session and
 * registers the login before opening MainActivity. lat and lng stay empty until the GPS callback,
 * and saveUser will not proceed while either is empty.
 */
package fenverio.matchstars.Activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.bruce.pickerview.popwindow.DatePickerPopWin
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager

import fenverio.matchstars.R
import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.Uteis.FacebookUtil
import fenverio.matchstars.Uteis.Geral
import fenverio.matchstars.Uteis.LocationHandler
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.Uteis.StatureEditText
import fenverio.matchstars.model.gson.Foto
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.model.sqlite.BaseUser
import fenverio.matchstars.servico.AuthService
import fenverio.matchstars.servico.PhotosAPI
import fenverio.matchstars.servico.ServiceDataReceived
import fenverio.matchstars.servico.TokenService
import fenverio.matchstars.servico.UserAPI
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class BirthDayActivity : BaseActivity(), View.OnClickListener, DatePickerPopWin.OnDatePickedListener {

    private lateinit var frame: FrameLayout
    private lateinit var textConfirmPerfil : TextView
    private lateinit var whiteLine : LinearLayout
    private lateinit var imageFotoPerfil : ImageView
    /**
     * Nullable, unlike the other views; updateViews finds the same view again by id when it hides
     * the spinner.
     */
    private var progressbar : ProgressBar?= null
    private lateinit var textNomePessoa : TextView
    private lateinit var editTextDataNascimento : EditText
    private lateinit var editTextAltura : StatureEditText
    private lateinit var editTextCidade : EditText
    private lateinit var checkbox18Years : CheckBox
    private lateinit var tvTerms : TextView
    private lateinit var btnConfirmar : ImageButton
    private lateinit var parentView : RelativeLayout
    private lateinit var mRadioGroup : RadioGroup
    private lateinit var mFemaleTg : RadioButton
    private lateinit var mMaleTg : RadioButton
    private lateinit var mTransgenderTg : RadioButton
    private lateinit var mTvGenderTip : TextView
    /**
     * Created by showProgressDialog on first use and reused after that, so its message is only set
     * when it is first created.
     */
    internal var progressDialog : ProgressDialog?= null
    /**
     * Holds the profile's name as read in updateViews; it is passed as the name when the Usuario
     * is built.
     */
    private var facebookFirstName : String?= null
    private var facebookKey : String?= null
    /**
     * Facebook profile id, empty until updateViews reads it. It fills both id arguments of the
     * Usuario and owns the uploaded photo.
     */
    internal var fbId : String = ""
    /**
     * Birth date, set from the Graph birthday or the date picker. While it is null,
     * checkFieldsAndSave refuses to save.
     */
    private var date : Date?= null
    private lateinit var layoutCity : RelativeLayout
    /**
     * Both this flag and validStature must be true for btnConfirmar to be enabled.
     */
    private var checked18Years = false
    private var validStature = false
    private var progressCity: ProgressBar?= null
    internal var token : String? = null
    /**
     * Kept as strings; both stay empty until LocationHandler reports a position.
     */
    var lat : String = ""
    var lng : String = ""
    private var sessionManager : SessionManager? = null
    private var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager()

        // Locks the screen to portrait so it is not recreated on rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_birth_day)
        // initView must run first, because setUpViews and updateViews use the lateinit views it
        // assigns.
        initView()
        setUpViews()
        updateViews()
    }

    private fun initView()
    {
        textConfirmPerfil = findViewById(R.id.textConfirmPerfil)
        whiteLine = findViewById(R.id.whiteLine)
        imageFotoPerfil = findViewById(R.id.imageFotoPerfil)
        progressbar = findViewById(R.id.progressbar)
        frame = findViewById(R.id.frame)
        textNomePessoa = findViewById(R.id.textNomePessoa)
        editTextDataNascimento = findViewById(R.id.editTextDataNascimento)
        editTextDataNascimento.setOnClickListener(this)
        editTextAltura = findViewById(R.id.editTextAltura)
        editTextCidade = findViewById(R.id.editTextCidade)
        // The city can't be typed; it comes only from Facebook or from geocoding.
        editTextCidade.isEnabled = false
        progressCity = findViewById(R.id.progress_city)
        layoutCity = findViewById(R.id.layout_city)

        checkbox18Years = findViewById(R.id.checkbox_18_years)
        tvTerms = findViewById(R.id.tv_terms)
        tvTerms.movementMethod = LinkMovementMethod.getInstance()
        btnConfirmar = findViewById(R.id.btnConfirmar)
        btnConfirmar.setOnClickListener(this)
        // Starts disabled; the checkbox and stature listeners in setUpViews turn it on.
        btnConfirmar.isEnabled = false
        parentView = findViewById(R.id.parentView)
        mTvGenderTip = findViewById(R.id.tv_gender_tip)
        mFemaleTg = findViewById(R.id.tg_female)
        mMaleTg = findViewById(R.id.tg_male)
        mTransgenderTg = findViewById(R.id.tg_Transgender)
        mRadioGroup = findViewById(R.id.RadioGroup)
    }

    override fun onClick(v: View) {
        when(v.id)
        {
            R.id.editTextDataNascimento -> showDatePicker()
            R.id.btnConfirmar -> checkFieldsAndSave()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpViews() {
        // Touching the background hides the soft keyboard. Returning false lets the touch continue
        // to other handlers.
        parentView.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (currentFocus != null)
                {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                }
                return false
            }

        })

        checkbox18Years.setOnCheckedChangeListener { _, isChecked ->
            checked18Years = isChecked
            btnConfirmar.isEnabled = checked18Years && validStature
        }

        // The height field reports validity on each change, and the button state is recomputed
        // together with the checkbox flag.
        editTextAltura.setOnStatureChangeListener(object : StatureEditText.OnStatureChangeListener {
            override fun OnStatureChange(valid: Boolean, stature: Double) {
                validStature = valid
                btnConfirmar.isEnabled = checked18Years && validStature
            }
        })
        
    }

    /**
     * Shown by checkFieldsAndSave when the date is missing, the age is under 18, or the checks
     * throw.
     */
    private fun showBirthDateAlert()
    {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.now_allowed_for_under_18))
                .setNegativeButton("OK", null)
                .show()
    }

    /**
     * With a Facebook profile, this shows the name and loads a 600x600 profile picture
     * asynchronously. Without one, it logs out and goes back.
     */
    private fun updateViews()
    {
        val facebookProfile = Profile.getCurrentProfile()

        if (facebookProfile != null)
        {
            //Recupera o nome
            if (facebookProfile.name != null)
                textNomePessoa.text = facebookProfile.name

            //Recupera a imagem
            fbId = facebookProfile.id

            facebookFirstName = facebookProfile.name

            val uri: Uri = facebookProfile.getProfilePictureUri(600, 600)

            UserAPI.getFacebookImage(uri) { bitmap, readableError ->

                if (readableError == null)
                {
                    imageFotoPerfil.setImageBitmap(bitmap)
                    imageFotoPerfil.visibility = View.VISIBLE
                    // The spinner is hidden only when the image loads; on error only the stack
                    // trace is printed.
                    val progressBar = findViewById<View>(R.id.progressbar)
                    progressBar.visibility = View.GONE
                }

                if (readableError != null)
                {
                    readableError.error?.printStackTrace()
                }
            }
        }
        else
        {
            if (LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut()

            onBackPressed()
        }

        getFacebookData()
    }

    /**
     * Every back navigation signs out of Facebook before the default handling runs.
     */
    public override fun onBackPressed() {
        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut()

        super.onBackPressed()
    }

    /**
     * Builds an indeterminate, non-cancelable dialog once, then shows it on every call.
     */
    private fun showProgressDialog(message: String)
    {
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage(message)
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
        }

        progressDialog?.show()

    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    internal fun dismissProgressDialog()
    {
        if (progressDialog?.isShowing == true)
            progressDialog?.dismiss()
    }

    /**
     * Fetch Birthday, Sex and City from Facebook
     */
    private fun getFacebookData()
    {
        val request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken()) { `object`, response ->
            dismissProgressDialog()
            if(`object` != null){

                Log.d("object", `object`.toString() + " ")

                var birthday = `object`.getStringOrDefault("birthday", "")

                if (birthday.isNotBlank()) {
                    // A value such as "12/31/1990" becomes "12-31-1990", matching the MM-dd-yyyy
                    // pattern. It is then shown as a numeric date in the device locale. A birthday
                    // shown without its year ("12/31") or as the year alone does not parse, and
                    // the user picks the date.
                    birthday = birthday.replace('/', '-')
                    date = DateUtil.getDateFromString(birthday, "MM-dd-yyyy")
                    if (date != null) {
                        birthday = DateUtils.formatDateTime(this@BirthDayActivity, date!!.time,
                                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
                        editTextDataNascimento.setText(birthday)
                    }
                }

                // A missing gender defaults to male. A value other than "male" or "female" leaves
                // the radio group unchanged.
                val gender = `object`.getStringOrDefault("gender", "male")

                when(gender)
                {
                    "male" -> mRadioGroup.check(R.id.tg_male)
                    "female" -> mRadioGroup.check(R.id.tg_female)
                }

                this.email = `object`.getStringOrDefault("email", "")

                var city = ""

                try
                {
                    // Reads the "location" key inside the "location" object. Any failure, such as
                    // a missing key or a non-object value, leaves city empty, which leads to
                    // getCityByGPS.
                    city = (`object`["location"] as JSONObject).getStringOrDefault("location", "")
                } catch (e: Exception){}

                if(city.isNotEmpty())
                    editTextCidade.setText(city)
                else
                    getCityByGPS()

            } else {
                getCityByGPS()
            }
        }

        val parameters = Bundle()
        // Requests only these fields, with English locale so the gender strings match the checks
        // above.
        parameters.putString("fields", "id,birthday,location,gender,email")
        parameters.putString("locale", "en")

        request.parameters = parameters

        showProgressDialog(getString(R.string.recuperando_info_fb))

        request.executeAsync()
    }

    /**
     * Shows the city spinner, then stores the reported coordinates as strings before getCity reads
     * them.
     */
    private fun getCityByGPS() {

        runOnUiThread { progressCity?.visibility = View.VISIBLE }

        LocationHandler.getLocation(this) { lat, long ->
            this@BirthDayActivity.lat = lat.toString()
            this@BirthDayActivity.lng = long.toString()
            getCity()
        }
    }

    /**
     * Reverse geocodes lat/lng to a single address on the calling thread; only the view updates
     * are posted to the UI thread. It tries locality, then subAdminArea, then falls back to the
     * error string.
     */
    private fun getCity()
    {
        Log.d("Lat", lat)
        Log.d("Lng", lng)

        val geocoder: Geocoder?
        val addresses: List<Address>
        geocoder = Geocoder(this, Locale.getDefault())

        // Parses the strings that getCityByGPS set just before this call. Without a network or
        // a geocoder service the lookup throws, and the city is then not found.
        addresses = try {
            geocoder.getFromLocation(
                    lat.toDouble(),
                    lng.toDouble(),
                    1)
        } catch (e: IOException) {
            emptyList()
        }

        var strCidade: String?
        if (addresses.isNotEmpty()) {

            Log.d("Address", addresses[0].toString())
            strCidade = addresses[0].locality

            if(strCidade == null)
                strCidade = addresses[0].subAdminArea

            if(strCidade == null)
                strCidade = getString(R.string.erro_finding_city)
        } else {
            strCidade = getString(R.string.erro_finding_city)
        }

        // Also dismisses the progress dialog and hides the city spinner, whichever lookup path led
        // here.
        runOnUiThread(Runnable {
            try{
                Log.d("strCidade UIThread", strCidade + " ")
                editTextCidade.setText(strCidade)
                dismissProgressDialog()
                progressCity?.visibility = View.GONE
            }catch (ex: Exception){
                ex.printStackTrace()
            }
        })
    }

    /**
     * Runs after checkFieldsAndSave has passed. Without coordinates it offers a retry that clicks
     * confirm, which runs all the checks again.
     */
    private fun saveUser()
    {
        val facebookToken = AccessToken.getCurrentAccessToken()
        facebookKey = facebookToken.token

        if (lat == "" || lng == "") {
            Snackbar.make(findViewById<View>(R.id.parentView), R.string.gps_fail_location, Snackbar.LENGTH_LONG)
                    .setAction(R.string.try_again) { btnConfirmar.performClick() }
                    .show()
        }
        else {

            // Maps the checked button to a one-letter code; with no button checked the code is
            // blank and the gender tip is shown.
            val sexo = when (mRadioGroup.checkedRadioButtonId) {
                R.id.tg_female -> "f"
                R.id.tg_male -> "m"
                R.id.tg_Transgender -> "t"
                else -> ""
            }

            if (sexo.isBlank()) {
                mTvGenderTip.visibility = View.VISIBLE
                return
            }

            showProgressDialog(getString(R.string.cadastrando_usuario))

            //Cria o usuário
            val usuario = Usuario(fbId, fbId, facebookFirstName, 0, Usuario.getGenderFromString(sexo), facebookKey,
                    lat, lng, DateUtil.getDateAsString(date, "yyyy-MM-dd"), null, null, false, "",
                    editTextAltura.text.toString().toDouble())


            usuario.email = email

            // Errors, or a null user, dismiss the dialog and show a snackbar. On success the
            // Facebook picture is uploaded with the token of the returned user.
            AuthService.signUpFromFacebook(usuario) { loggedUser, readableError ->
                if (readableError != null || loggedUser == null) {
                    dismissProgressDialog()
                    Geral.showServiceErrorSnackBar(readableError, findViewById(R.id.parentView))
                    return@signUpFromFacebook
                }
                //salva a foto do facebook no servidor
                val imagem = Foto(FacebookUtil.getProfilePictureURLFromID(fbId, true))
                imagem.setUserId(fbId)

                PhotosAPI.enviarFoto(this@BirthDayActivity, imagem, false, loggedUser.token, object : OnWebServiceCompleted {
                    // The account exists either way, so a failed upload also goes on to the local
                    // login and the login registration after printing the stack trace.
                    override fun onFinish(receivedData: ServiceDataReceived) {
                        //Faz loggin localmente
                        loginUser(loggedUser)
                        registyUserLogin()
                    }

                    override fun onError(receivedData: ServiceDataReceived) {
                        receivedData.error.printStackTrace()
                        loginUser(loggedUser)
                        registyUserLogin()
                    }
                })
            }
        }
    }

    /**
     * Dismisses the dialog and opens MainActivity whether or not saving succeeded; only the log
     * message differs.
     */
    internal fun registyUserLogin()
    {
        AuthService.saveUserLogin { readableError ->

            Log.e(javaClass.simpleName, if(readableError == null) "UserLogin saved" else "ERROR saving UserLogin")

            dismissProgressDialog()
            goToNextActivity()
        }
    }

    /**
     * Adds the height from the field and the Facebook fields to the server's user, and sets hidden
     * to "NO" when it is null. It then stores the session and the local record, and registers the
     * GCM token while ignoring the result.
     */
    internal fun loginUser(loggedUser: Usuario)
    {
        loggedUser.stature = editTextAltura.text.toString().toDouble()
        loggedUser.isFrom_facebook = true
        loggedUser.facebookId = fbId
        loggedUser.hidden = loggedUser.hidden ?: "NO"
        sessionManager?.createLoginSession(loggedUser)
        BaseUser.createIfNotExist(loggedUser)

        TokenService.registrarTokenGCM(loggedUser.id) { _ -> }
    }

    private fun goToNextActivity()
    {
        // Clearing the task means back cannot return to this sign-up screen.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Years start at 1900. The pt_br locale gets day-month-year order. An existing date is
     * preselected in yyyy-MM-dd form.
     */
    private fun showDatePicker()
    {
        // Hide the keyboard if a view has focus
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        val datePicker = DatePickerPopWin.Builder(this, this)
                .textCancel(getString(R.string.cancel))
                .textConfirm("Ok")
                .btnTextSize(16)
                .colorConfirm(ContextCompat.getColor(this, R.color.black))
                .minYear(1900)
                .viewTextSize(16)

        if(Locale.getDefault().toString().equals("pt_br", ignoreCase = true))
            datePicker.showDayMonthYear(true)

        if(date != null)
            datePicker.dateChose(SimpleDateFormat("yyyy-MM-dd").format(date))

        datePicker.build().showPopWin(this)
    }

    /**
     * The picker's month is 1-based and Calendar's is 0-based, so (1990, 3, 15) becomes set(1990,
     * 2, 15), which is 15 March. Seconds and milliseconds keep the current time's values.
     */
    override fun onDatePickCompleted(year: Int, month: Int, day: Int, dateDesc: String) {
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, day, 0, 0)
        date = cal.time

        // Shown in the locale's short date format, which can differ from the format used for the
        // Facebook birthday.
        val dateTxt = DateFormat.getDateInstance(DateFormat.SHORT).format(cal.time)
        editTextDataNascimento.setText(dateTxt)
    }

    /**
     * Requires non-blank date and height text and a checked gender. It then requires a date at
     * least 18 years old; an exception during the check is also treated as underage.
     */
    private fun checkFieldsAndSave() {
        mTvGenderTip.visibility = View.GONE
        val requiredFields = arrayOf(
                editTextDataNascimento,
                editTextAltura
        )

        // Only checks for non-blank text; the height's numeric parse happens later in saveUser.
        val allFilled = requiredFields.all { it.text != null && !it.text!!.isBlank() }

        val genderButtons = arrayOf(
            mFemaleTg,
            mMaleTg,
            mTransgenderTg
        )

        val genderChecked = genderButtons.any { it.isChecked }

        if (genderChecked && allFilled) {
            try {
                if (date == null || DateUtil.getAge(date!!) < 18) {
                    editTextDataNascimento.error = getString(R.string.you_must_be_18_years_old)
                    showBirthDateAlert()
                    return
                }

                saveUser()
            } catch (ex: Exception) {
                editTextDataNascimento.error = getString(R.string.you_must_be_18_years_old)
                showBirthDateAlert()
                return
            }
        } else {
            if (!genderChecked)
                mTvGenderTip.visibility = View.VISIBLE
            AlertDialog.Builder(this)
                    .setMessage(R.string.all_fields_required)
                    .setPositiveButton("OK", null)
                    .show()
        }
    }

    /**
     * A missing key makes getString throw, and that case, like a blank value, returns the default.
     */
    private fun JSONObject.getStringOrDefault(name: String, default: String) : String
    {
        return try {
            val value = this.getString(name)
            if (value == null || value.isBlank())
                default
            else value
        } catch (e: Exception){default}
    }
}
