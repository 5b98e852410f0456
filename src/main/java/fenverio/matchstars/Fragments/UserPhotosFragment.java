/*
 * Shows the user's five profile photo slots plus a phrase and a stature field, and lets the user
 * replace, add or delete the photo in a slot. onCreateView builds the views, wires the slot taps,
 * then fetches the photo list; loadPhotos places each photo by its position and records in
 * hasImage and ids which slots hold a photo and its server id. Tapping a slot stores it in
 * selectedPos and shows a toolbar to pick from Facebook albums or the gallery, or to delete; each
 * of these paths reads selectedPos. A gallery pick is uploaded by UploadPhoto and the list is
 * fetched again. saveData checks the stature and sends the phrase and stature.
 */
package fenverio.matchstars.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.ImageUteis;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.StatureEditText;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.model.gson.matchapi.MatchApiResponseArray;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;
import fenverio.matchstars.servico.UserAPI;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Locale;

import kotlin.Unit;

public class UserPhotosFragment extends Fragment{

    public static final String TAG = UserPhotosFragment.class.getName();
    /**
     * Sent as the "fragmentId" extra when another screen asks SubFragmentActivity to show this
     * fragment.
     */
    public static final int ID = 6548213;

    /**
     * Matched in onActivityResult to recognise the gallery pick started by pickPothoFromGalery.
     */
    private static final int READ_PHOTO_FROM_GALERY__REQUEST_CODE = 4242;

    private SessionManager sessionManager;
    /**
     * imageViewPhotos, ids, hasImage and photosProgressBars are parallel arrays indexed by slot, 0
     * to 4, with slot 0 the main photo.
     */
    private ImageView[] imageViewPhotos;
    private long[] ids;
    private boolean hasImage[];
    private ProgressBar[] photosProgressBars;
    private View toolbar, toolbarButtons;
    private Button facebookButton, galleryButton, deleteButton;
    /**
     * -1 means no slot is selected; loadPhotos and deletePhoto set it back to -1 when they finish.
     */
    private int selectedPos = -1;
    private Context mContext;
    private StatureEditText editTextStature;
    private EditText txtEdit;
    private String phraseAtual;
    private String statureAtual;
    /**
     * Set only by the StatureEditText listener; saveData refuses to save while it is false.
     */
    private boolean validStature;
    /**
     * Read from the session before setUpView, which hides the Facebook section when this is false.
     */
    private boolean userFromFacebook;

    //Gson
    private Gson gson;
    private Type gsonType;
    /**
     * Kept after loading so deletePhoto can restore a slot and saveData can store the first
     * photo's link.
     */
    private Foto[] photos;


    /**
     * The session manager must be set here or through setSessionManager before onCreateView runs,
     * because onCreateView reads it straight away.
     */
    public static UserPhotosFragment newInstance(SessionManager sessionManager) {

        UserPhotosFragment userPhotosFragment = new UserPhotosFragment();
        userPhotosFragment.setSessionManager(sessionManager);
        return userPhotosFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SubFragmentActivity) getActivity()).setMyFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_photos, container, false);
        mContext = view.getContext();


        // Must run before setUpView, which decides from userFromFacebook whether the Facebook
        // section is shown.
        if(sessionManager.getUserInfo("fromFacebook")!=null){
            userFromFacebook = Boolean.parseBoolean(sessionManager.getUserInfo("fromFacebook"));
        }
        gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        gsonType = new TypeToken<MatchApiResponseArray<Foto>>(){}.getType();

        // setUpView creates the slot arrays that setUpSelection and loadPhotos index, so it must
        // come first.
        setUpView(view);
        setUpSelection();
        getUserPhotos();

        return view;
    }

    /**
     * The response JSON is parsed into MatchApiResponseArray<Foto> and handed to loadPhotos; on
     * error the exception is only printed.
     */
    private void getUserPhotos(){
        String userId = sessionManager.getUserInfo("id");
        String token = sessionManager.getUserInfo("token");
        PhotosAPI.obterFotos(getActivity().getApplicationContext(), userId, token,
                new OnWebServiceCompleted() {
                    @Override
                    public void onError(ServiceDataReceived result) {
                        result.getError().printStackTrace();
                    }

                    @Override
                    public void onFinish(ServiceDataReceived result) {
                        MatchApiResponseArray<Foto> array = gson.fromJson(result.getJson(), gsonType);
                        photos = array.getData();
                        loadPhotos();
                    }
                });
    }

    /**
     * The chosen image comes back through onActivityResult with
     * READ_PHOTO_FROM_GALERY__REQUEST_CODE.
     */
    private void pickPothoFromGalery() {
        Intent pickPhotoFromGalery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoFromGalery.setType("image/*");
        startActivityForResult(pickPhotoFromGalery, READ_PHOTO_FROM_GALERY__REQUEST_CODE);
    }

    /**
     * With selectedPos -1 every returned photo is loaded; otherwise only the one whose position
     * equals selectedPos is. Example: after an upload to slot 2, with photos at positions 0, 2 and
     * 3, only slot 2 is reloaded and slots 0 and 3 keep their images. Memory and network caches
     * are bypassed, so a replaced photo is fetched again even if its URL did not change.
     */
    private void loadPhotos(){
        int size = getActivity().getResources().getDimensionPixelSize(R.dimen.user_photo_main);
        for(int i=0; i < photos.length; i++) {
            if(selectedPos==-1 || selectedPos == photos[i].getPosition()) {
                photosProgressBars[photos[i].getPosition()].setVisibility(View.VISIBLE);
                // A copy of the loop index for the callback, which runs after the loop has moved
                // on.
                int index = i;
                Picasso.with(getActivity().getApplicationContext()).load(photos[i].getUrl()).
                        memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).
                        networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).
                        centerInside().resize(size, size).
                        into(imageViewPhotos[photos[i].getPosition()], new Callback() {
                            @Override
                            public void onSuccess() {
                                photosProgressBars[photos[index].getPosition()].setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                // The stored link is that of the first element the server returned.
                if(i==0){
                    sessionManager.putKey("profilePhotoLink", photos[i].getUrl());
                }
                // These flags and ids decide later whether delete is enabled, and whether an
                // upload or Facebook pick carries an existing photo id.
                hasImage[photos[i].getPosition()] = true;
                ids[photos[i].getPosition()] = photos[i].getPhotoId();
            }
        }
        // Runs after the loop so slots that got no photo show the add placeholder.
        setBlankPhotos();
        selectedPos=-1;
    }

    /**
     * Only slots with hasImage false are touched, so slots holding a photo keep their image and
     * progress bar.
     */
    private void setBlankPhotos(){
        for(int i=0; i< imageViewPhotos.length; i++){
            if(!hasImage[i]){
                imageViewPhotos[i].setImageResource(R.drawable.ic_library_add_white_36dp);
                photosProgressBars[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A tap moves the highlight from the previously selected slot to this one and then shows the
     * toolbar for it.
     */
    private void setUpSelection(){
        for(int i=0; i<imageViewPhotos.length; i++){
            int index = i;
            imageViewPhotos[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(selectedPos != -1)
                        imageViewPhotos[selectedPos].setBackgroundColor(Color.TRANSPARENT);
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_yellow));
                    selectedPos = index;
                    setUpToolBar(selectedPos);
                }
            });
        }
    }

    /**
     * photoId is the slot's server id, or -1 when the Facebook button is used on an empty slot.
     */
    private void goToSelectPhoto(int fragmentId, String activityTitle, long photoId){
        Intent subFragmentActivity = new Intent(getActivity(), SubFragmentActivity.class);
        Bundle params = new Bundle();
        params.putInt("fragmentId", fragmentId);
        params.putString("activityTitle", activityTitle);
        params.putInt("position", selectedPos);
        params.putLong("photoId", photoId);
        subFragmentActivity.putExtras(params);
        getActivity().startActivity(subFragmentActivity);
    }

    /**
     * Delete is enabled only for a slot that holds a photo and is not slot 0. Example: slot 3 with
     * a photo enables it, slot 3 empty or slot 0 with a photo disables it.
     */
    private void setUpToolBar(int selectedPosition){
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_up);

        toolbar.setVisibility(View.VISIBLE);
        toolbarButtons.startAnimation(animation);
        Log.d("SelectedPosition", String.valueOf(selectedPosition));
        if(hasImage[selectedPosition] && selectedPosition != 0){
            deleteButton.setEnabled(true);
        }else{
            deleteButton.setEnabled(false);
        }
    }

    private void setUpView(View view) {
        editTextStature = view.findViewById(R.id.editText_stature);

        imageViewPhotos = new ImageView[5];
        ids = new long[5];

        hasImage = new boolean[]{false, false, false, false, false};
        photosProgressBars = new ProgressBar[5];

        // Comments Edit...
        txtEdit = view.findViewById(R.id.txtPhrase);
        // Snapshot of the phrase; the focus listener below updates it when focus leaves with
        // changed text.
        phraseAtual = txtEdit.getText().toString();
        statureAtual = editTextStature.getText().toString();

        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && !phraseAtual.equals(txtEdit.getText().toString())) {
                    phraseAtual = txtEdit.getText().toString();
                }
            }
        });


        // Only the validity flag is kept; saveData reads the value from the field's text instead.
        editTextStature.setOnStatureChangeListener(new StatureEditText.OnStatureChangeListener() {
            @Override
            public void OnStatureChange(boolean stateValid, double stateValue) {
                validStature = stateValid;
            }
        });

        imageViewPhotos[0] =  view.findViewById(R.id.userPhotosMainPhoto);
        imageViewPhotos[1] =  view.findViewById(R.id.userPhoto2);
        imageViewPhotos[2] =  view.findViewById(R.id.userPhoto3);
        imageViewPhotos[3] =  view.findViewById(R.id.userPhoto4);
        imageViewPhotos[4] =  view.findViewById(R.id.userPhoto5);

        photosProgressBars[0] = view.findViewById(R.id.userMainPhotoProgressBar);
        photosProgressBars[1] = view.findViewById(R.id.userPhoto2ProgressBar);
        photosProgressBars[2] = view.findViewById(R.id.userPhoto3ProgressBar);
        photosProgressBars[3] = view.findViewById(R.id.userPhoto4ProgressBar);
        photosProgressBars[4] = view.findViewById(R.id.userPhoto5ProgressBar);

        toolbar = view.findViewById(R.id.userPhotosToolbar);
        toolbarButtons = view.findViewById(R.id.toolbarButtons);

        facebookButton = view.findViewById(R.id.userPhotosAddFacebookButton);
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the album screen with the selected slot's photo id, or -1 when
                        // that slot is empty.
                        goToSelectPhoto(UserAlbum.ID, getString(R.string.edit_profile), hasImage[selectedPos] ?
                                ids[selectedPos] : -1);
                    }
                });

        if(!userFromFacebook){
            view.findViewById(R.id.layout_from_facebook).setVisibility(View.GONE);
        }

        galleryButton = view.findViewById(R.id.userPhotosAddCameraRollButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPothoFromGalery();
            }
        });

        deleteButton = view.findViewById(R.id.userPhotosDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_photo)
                        .setMessage(R.string.delete_confirmation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deletePhoto picks its views by selectedPos, so this relies on
                                // selectedPos not changing while the dialog is open.
                                deletePhoto(selectedPos, ids[selectedPos]);
                            }

                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        Button cancelButton = view.findViewById(R.id.userPhotosCancelarButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePhotoOptions();
            }
        });

        // Any missing or unreadable session value leaves the field as the layout set it.
        try {
            String phrase = sessionManager.getUserInfo("phrase");
            if(phrase!=null && phrase.length()>0){
                txtEdit.setText(phrase);
            }
        } catch (Exception ex) { }

        try {
            String stature = sessionManager.getUserInfo("stature");
            if(stature!=null && stature.length()>0) {
                // Example: a stored "1.8" becomes "1.80"; Locale.US keeps a dot as the decimal
                // separator on any device locale.
                double statureValue = Double.parseDouble(stature);
                stature = String.format(Locale.US, "%.2f", statureValue);

                editTextStature.setText(stature);
            }
        } catch (Exception ex) { }
    }

    /**
     * The slot is cleared on screen before the server answers. If the delete fails, an error is
     * shown and the slot's photo is loaded again. The views are picked by selectedPos, so
     * selectedPos must still equal position when this is called.
     */
    private void deletePhoto(int position, long id) {

        // The slot is marked empty first so the toolbar and later loads treat it as free.
        hasImage[position]=false;
        imageViewPhotos[selectedPos].setBackgroundColor(Color.TRANSPARENT);
        imageViewPhotos[selectedPos].setImageResource(R.drawable.ic_library_add_white_36dp);
        selectedPos=-1;
        hidePhotoOptions();

        // The request runs asynchronously; the screen has already been cleared above.
        String token = sessionManager.getUserInfo("token");
        PhotosAPI.deletarFoto(getActivity().getApplicationContext(), id, token,
                new OnWebServiceCompleted() {
                    @Override
                    public void onError(ServiceDataReceived result) {
                        result.getError().printStackTrace();
                        // The photo is still on the server, so the slot shows it again.
                        Toast.makeText(mContext.getApplicationContext(), R.string.errorConnection, Toast.LENGTH_SHORT).show();
                        hasImage[position] = true;
                        // The slot's photo is found in the last fetched photos array by matching
                        // its position.
                        for (Foto foto : photos)
                            if (foto.getPosition() == position)
                                Picasso.with(mContext.getApplicationContext()).load(foto.getUrl()).into(imageViewPhotos[position]);
                    }

                    @Override
                    public void onFinish(ServiceDataReceived result) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.success, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Must be called before the fragment's view is created; newInstance does this.
     */
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick that returned data is handled.
        if (requestCode == READ_PHOTO_FROM_GALERY__REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri photoUri = data.getData();
            Log.i(TAG, "Uri: " + photoUri.toString());
            hidePhotoOptions();

            // The task uploads into selectedPos, which the slot tap set and which this path does
            // not reset.
            new UploadPhoto().execute(photoUri);
        }
    }

    /**
     * onPreExecute shows a blocking dialog on the main thread, doInBackground encodes the image
     * and starts the upload, and the upload's callbacks dismiss the dialog.
     */
    public class UploadPhoto extends AsyncTask<Uri, Void, Void>{

        boolean finalizado = false;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only while the fragment is attached, which is why every
            // dismissal checks it for null.
            if(getActivity() != null)
                dialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.message_processing), true, false);
        }

        @Override
        protected Void doInBackground(Uri... params) {

            try{
                // The picked image is read from the Uri, compressed to JPEG at quality 80 and
                // returned as a Base64 string.
                String photo = ImageUteis.getBase64ImageFromUri(getActivity(), params[0],
                        Bitmap.CompressFormat.JPEG,80, true);
                // The new photo is tagged with the selected slot as its position.
                Foto toSend = new Foto("", selectedPos);
                toSend.setUserId(sessionManager.getUserInfo("id"));
                toSend.setPhotoFile(photo);
                // When the slot already holds a photo, its server id goes along, and
                // hasImage[selectedPos] is also passed to enviarFoto.
                if(hasImage[selectedPos]){
                    toSend.setPhotoId(ids[selectedPos]);
                }
                PhotosAPI.enviarFoto(getActivity(), toSend, hasImage[selectedPos],
                        sessionManager.getUserInfo("token"), new OnWebServiceCompleted() {
                            @Override
                            public void onError(ServiceDataReceived result) {
                                if(dialog!=null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getResources().getString(R.string.photo_upload_error))
                                        .show();
                            }

                            @Override
                            public void onFinish(ServiceDataReceived result) {
                                // selectedPos is still the uploaded slot here, so getUserPhotos
                                // leads loadPhotos to refresh only that slot before resetting
                                // selectedPos.
                                hasImage[selectedPos]=true;
                                if(dialog!=null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                getUserPhotos();
                            }
                        });
            }catch(IOException exep){
                exep.printStackTrace();
                // Dialogs belong to the main thread, not to this worker.
                getActivity().runOnUiThread(() -> {
                    if(dialog!=null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getString(R.string.photo_upload_error))
                            .show();
                });
            }

            return null;
        }


    }

    /**
     * The toolbar is hidden only when the exit animation ends, so the buttons slide out first.
     */
    private void hidePhotoOptions(){
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_down);

        toolbarButtons.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Called by the host with a callback that gets onFinish or onError, each with null. When the
     * stature is invalid, only an alert is shown and the callback is never called.
     */
    public void saveData(OnWebServiceCompleted action){

        if(!validStature){

            new AlertDialog.Builder(getContext())
                .setMessage(R.string.value_stature_error)
                .setPositiveButton("OK", null)
                .show();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_processing));
        progressDialog.show();

        Usuario user = new Usuario();
        // The field's text is parsed directly; the validStature check above runs before this.
        user.setStature(Double.parseDouble(editTextStature.getText().toString()));
        user.setPhrase(txtEdit.getText().toString());

        UserAPI.INSTANCE.atualizarUsuario(user, exception -> {
            if (exception == null) {
                // The profile link is stored only when a first photo with a URL exists.
                if(photos != null && photos.length>0 && photos[0] != null && photos[0].getUrl() != null) {
                    sessionManager.putKey("profilePhotoLink", photos[0].getUrl());
                }
                sessionManager.putKey("stature", editTextStature.getText().toString());
                sessionManager.putKey("phrase", txtEdit.getText().toString());

                progressDialog.dismiss();
                action.onFinish(null);
            } else {
                progressDialog.dismiss();
                action.onError(null);
            }

            // The callback is a Kotlin function type, so the lambda must return Unit.
            return Unit.INSTANCE;
        });

    }
}
