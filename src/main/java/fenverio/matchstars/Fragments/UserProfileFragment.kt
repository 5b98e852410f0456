/*
 * Lets the signed-in user edit their profile (gender, height, phrase, hidden flag) and manage five
 * photo slots. On view creation it reads the user id from the session, wires each slot view to
 * open an action sheet, and fills the form and slots from the session and the photo service.
 * Saving validates the form, sends it through UserAPI, copies the values into the session and
 * returns to MainActivity. Photo actions record the target slot in selectedPos before leaving the
 * fragment. The gallery result, the upload callback and the delete callback read that slot back
 * and reset it to -1.
 */
package fenverio.matchstars.Fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import fenverio.matchstars.R
import fenverio.matchstars.Activities.MainActivity
import fenverio.matchstars.Activities.SubFragmentActivity
import fenverio.matchstars.Uteis.ImagePicker
import fenverio.matchstars.Uteis.ImageWithProgress
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.Foto
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted
import fenverio.matchstars.servico.PhotosAPI
import fenverio.matchstars.servico.ServiceDataReceived
import fenverio.matchstars.servico.UploadPhoto
import fenverio.matchstars.servico.UserAPI

import kotlinx.android.synthetic.main.fragment_user_profile.*
import kotlinx.android.synthetic.main.fragment_user_profile.view.*

import java.io.IOException

class UserProfileFragment : Fragment() {

    companion object {
        val TAG = UserProfileFragment::class.java.name
        const val ID = 66548213
        /**
         * Matched in onActivityResult to tell the gallery pick apart from other results.
         */
        private const val READ_PHOTO_FROM_GALERY__REQUEST_CODE = 4242
    }

    /**
     * Read from the session in onViewCreated, so it must be set before getUserPhotos uses it.
     */
    private lateinit var userId : String
    /**
     * The five slot views, where list index equals a photo's server position.
     */
    private lateinit var photos :List<ImageWithProgress>
    /**
     * Slot index waiting on a pick, upload or delete, or -1 when none is pending.
     */
    var selectedPos = -1
    /**
     * Maps slot index to the stored Foto, and a missing key means the slot is empty. It decides
     * whether Delete is shown and which photoId is passed on.
     */
    val userPhotos = HashMap<Int, Foto>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_user_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userId = SessionManager().getUserInfo("id")
        // Must be filled before getUserPhotos runs, because that callback indexes this list.
        photos = listOf(view.photo1, view.photo2, view.photo3, view.photo4, view.photo5)
        photos.forEachIndexed { i, photo ->
            photo.setOnClickListener {changePhoto(i)}
        }
        getUserPhotos()
        getUserData()
        view.buttonConfirm.setOnClickListener { saveUserData() }

    }

    private fun saveUserData() {
        var gender = ""
        // RadioGroup is the synthetic view reference, and gender stays blank when no button is
        // checked.
        when (RadioGroup.checkedRadioButtonId) {
            R.id.radioFemale -> gender = "f"
            R.id.radioMale -> gender = "m"
            R.id.radioTransgender -> gender = "t"
        }
        val strHeigh = editHeight.text.toString()
        val phrase = editPhrase.text.toString()
        // Stored as "yes"/"no" text, the same values getUserData compares against when restoring
        // the switch.
        val hidden = if (switchHiddenProfile.isChecked) "yes" else "no"


        // error if nothing is selected
        if (gender.isBlank()) {
            textViewGenderError.visibility = View.VISIBLE
            return
        }
        //in case we are editing we dont allow empty stature
        else if (strHeigh.isBlank()) {
            inputHeigh.isErrorEnabled = true
            inputHeigh.error=  getString(R.string.this_field_requires)
            return
        }
        // Unparsable text such as "1,75" becomes 0.0, which falls outside the range below and is
        // rejected.
        val heighValue = strHeigh.toDoubleOrNull() ?: 0.0
        // Height is taken in metres, so "1.8" passes while "0.9" or "180" are refused.
        if (heighValue !in 1.0..3.0){
            inputHeigh.error =  getString(R.string.value_stature_error)
            return
        }

        val dialog = ProgressDialog(activity)
        dialog.setMessage(getString(R.string.message_processing))
        dialog.show()

        val usuario = Usuario()
        usuario.apply {
            this.gender = gender
            this.hidden = hidden
            this.phrase = phrase
            this.stature = strHeigh.toDouble()
        }

        // A null callback argument is treated as success. The session is updated and MainActivity
        // opened only then, while the progress dialog is dismissed in every case.
        UserAPI.atualizarUsuario(usuario) {
            if(it == null && MatchStarsApplication.instance != null){
                val session = SessionManager()
                session.putKey("hiddenProfile",hidden)
                session.putKey("stature",strHeigh)
                session.putKey("gender",gender)
                session.putKey("phrase",phrase)
                // Starting Main Activity
                val mainIntent = Intent(this.activity, MainActivity::class.java)
                // Brings an existing MainActivity to the front and clears the activities above it,
                // instead of stacking a new copy.
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(mainIntent)
            }
            dialog.dismiss()
        }
    }

    /**
     * Restores the form from values saved in the session by saveUserData. Each key that is absent
     * leaves its field untouched.
     */
    private fun getUserData() {
        if(MatchStarsApplication.instance != null){
            // Get User info from session
            val session = SessionManager()
            val phrase = session.getUserInfo("phrase")
            if (phrase != null) editPhrase.setText(phrase)
            val stature = session.getUserInfo("stature")
            if (stature != null) editHeight.setText(stature)
            val hiddenProfile = session.getUserInfo("hiddenProfile")
            // Any stored value other than "yes" leaves the switch off.
            if (hiddenProfile != null) switchHiddenProfile.isChecked = hiddenProfile == "yes"
            val gender = session.getUserInfo("gender")
            if (gender != null) {
                // Unknown gender codes leave every radio button unchecked.
                when(gender){
                    "f" -> radioFemale.isChecked = true
                    "m" -> radioMale.isChecked = true
                    "t" -> radioTransgender.isChecked = true
                }
            }
        }
    }

    private fun getUserPhotos() {
        // The lambda's photos parameter shadows the field, hence this.photos below. On error
        // nothing is shown.
        UserAPI.getUserPhotos(userId){photos, error ->
            if(error== null){
                photos?.forEach{photo->
                    userPhotos[photo.position] = photo
                    // Each position is used directly as an index into the five views, so it must
                    // lie in 0..4.
                    this.photos[photo.position].setImage(photo.url)
                }
            }
        }
    }

    internal fun changePhoto(index: Int) {
        // Returns without showing anything when the fragment has no activity.
        val bottomSheet = activity?.let { BottomSheetDialog(it) } ?: return
        val view = this.activity!!.layoutInflater.inflate(R.layout.select_photo_botton_sheet, null)
        bottomSheet.setContentView(view)
        bottomSheet.show()
        val buttonFacebook = view.findViewById<RelativeLayout>(R.id.userPhotosAddFacebookButton)
        val buttonCameraRoll = view.findViewById<RelativeLayout>(R.id.userPhotosAddCameraRollButton)
        val buttonDelete = view.findViewById<RelativeLayout>(R.id.userPhotosDeleteButton)
        val textViewCancelar = view.findViewById<TextView>(R.id.userPhotosCancelarTextView)


        val foto = userPhotos[index]

        // An empty slot has nothing to delete, so only the add options remain.
        if (foto == null)
            buttonDelete.visibility = View.GONE

        val fromFacebook = SessionManager().getUserInfo("fromFacebook")
        // Facebook is hidden only when the flag is stored and is not "true" (case-insensitive).
        // When no flag is stored the button stays visible.
        if (fromFacebook != null && !fromFacebook.toBoolean()) {
            buttonFacebook.visibility = View.GONE
        }

        buttonFacebook.setOnClickListener {
            bottomSheet.dismiss()
            val fragmentTitle = getString(R.string.edit_profile)
            // An empty slot passes photoId -1.
            goToSelectPhoto(UserAlbum.ID, fragmentTitle, foto?.photoId ?: -1, index)
        }
        buttonCameraRoll.setOnClickListener {
            bottomSheet.dismiss()
            pickPothoFromGalery(index)
        }
        buttonDelete.setOnClickListener {
                // Deletion runs only after the user confirms, and the sheet closes then.
                AlertDialog.Builder(activity).apply {
                setIcon(android.R.drawable.ic_dialog_alert)
                setTitle(R.string.delete_photo)
                setMessage(R.string.delete_confirmation)
                setPositiveButton(R.string.yes) { _, _ ->
                    bottomSheet.dismiss()
                    deletePhoto(index)
                }
                setNegativeButton(R.string.no, null)
            }.show()
        }
        textViewCancelar.setOnClickListener {
            bottomSheet.dismiss()
        }
    }

    /**
     * Stores the slot first so the upload that follows the gallery result knows where the image
     * goes.
     */
    internal fun pickPothoFromGalery(index: Int) {
        selectedPos = index
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, READ_PHOTO_FROM_GALERY__REQUEST_CODE)
    }

    /**
     * Passes the target slot and the current photoId to SubFragmentActivity. It is started without
     * a result request, so nothing returns through onActivityResult here.
     */
    internal fun goToSelectPhoto(fragmentId: Int, fragmentTitle: String, photoId: Long, index: Int) {
        selectedPos = index
        val intent = Intent(activity, SubFragmentActivity::class.java)
        val extras = Bundle().apply {
            putInt("fragmentId", fragmentId)
            putString("activityTitle", fragmentTitle)
            putInt("position", index)
            putLong("photoId", photoId)
        }
        intent.putExtras(extras)
        activity!!.startActivity(intent)
    }

    /**
     * When the slot holds no Foto, no request is sent.
     */
    internal fun deletePhoto(position: Int) {
        selectedPos = position
        val foto = userPhotos[position]
        if (foto != null) {
            val photoId = foto.photoId
            val token = SessionManager().getUserInfo("token")

            PhotosAPI.deletarFoto(activity!!.applicationContext, photoId, token, object : OnWebServiceCompleted{
                override fun onError(dataReceived: ServiceDataReceived) {
                    dataReceived.error.printStackTrace()
                    Toast.makeText(MatchStarsApplication.instance, R.string.errorConnection, Toast.LENGTH_SHORT).show()
                    // On failure the map and view are kept, and the pending slot is released only
                    // if no other action has claimed it.
                    if (selectedPos == position) selectedPos = -1
                }
                override fun onFinish(dataReceived: ServiceDataReceived) {
                    Toast.makeText(activity!!.applicationContext, R.string.success, Toast.LENGTH_SHORT).show()
                    // Clears the deleted slot; selectedPos may meanwhile belong to another pick.
                    userPhotos.remove(position)
                    photos[position].removeImage()
                    if (selectedPos == position) selectedPos = -1
                }
            })
        }
    }

    /**
     * Only an OK result for the gallery request is handled. An IOException while reading it is
     * printed and dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == READ_PHOTO_FROM_GALERY__REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    setImage(data, resultCode)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun setImage(data: Intent?, resultCode: Int) {
        // When no URI can be resolved, nothing is uploaded.
        val uri = ImagePicker.getImageUriFromResult(context, resultCode, data)
        if (uri != null) {
            // UploadPhoto receives the slot index as it stands when the upload starts.
            val upload = UploadPhoto(activity, selectedPos, object : UploadPhoto.OnPhotoUploadComplete {
                override fun onComplete(e: Exception?) {
                    if(e== null) {
                        // Refetches every photo but updates only the slot still pending, then
                        // clears selectedPos so no later entry matches. For example, with
                        // selectedPos 2 and positions 0, 2 and 4 returned, only slot 2 changes.
                        UserAPI.getUserPhotos(userId){photos, error ->
                            photos?.forEach {photo ->
                                if (selectedPos != -1 && selectedPos == photo.position) {
                                    userPhotos[photo.position] = photo
                                    this@UserProfileFragment.photos[photo.position].setImage(photo.url)
                                    selectedPos = -1
                                }
                            }
                        }
                    } else {
                        // Releases the slot on failure so a later callback cannot fill it.
                        selectedPos = -1
                        AlertDialog.Builder(activity)
                            .setMessage(resources.getString(R.string.photo_upload_error))
                            .show()
                    }
                }
            })
            upload.execute(uri)
        }
    }
}
