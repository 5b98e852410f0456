/*
 * Shows one photo, read from a URL in the host activity's intent extras, with the user's name, and
 * lets the user confirm it. Confirming sends the photo to PhotosAPI. It is sent as an update when
 * the extras carry a positive photo id and as a new photo otherwise. On success a new
 * SubFragmentActivity opens on the user's photo list in a cleared task.
 */
package fenverio.matchstars.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;

public class PhotoViewFragment extends Fragment {

    private SessionManager sessionManager;
    public static final String PHOTO_URL_PARAMETER = "photoUrl";
    public static final int ID  = 45215898;
    public static final String TAG = PhotoViewFragment.class.getName();

    private ImageView photo;
    private ProgressBar progressBar;
    /**
     * These three come from the host activity's intent extras, not from the fragment's arguments.
     */
    private String photoUrl;
    private long photoId;
    private int photoPosition;

    public PhotoViewFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SubFragmentActivity) getActivity()).setMyFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        Bundle bundle = getActivity().getIntent().getExtras();
        // The key equals PHOTO_URL_PARAMETER's value, written here as a literal.
        photoUrl = bundle.getString("photoUrl");
        // A missing id reads as 0, and sendPhotoToService then sends a new photo rather than an
        // update; a missing position likewise reads as 0.
        photoId = bundle.getLong("photoId");
        photoPosition = bundle.getInt("position");

        setUpView(view);
        return view;
    }

    private void setUpView(View view) {
        photo = view.findViewById(R.id.photoViewImage);
        progressBar = view.findViewById(R.id.photoViewProgressBar);
        TextView nameCard = view.findViewById(R.id.photoViewCardUserName);
        nameCard.setText(sessionManager.getUserInfo("userName"));
        // The progress bar is hidden on both success and failure; on failure the placeholder
        // person drawable replaces the image.
        Picasso.with(getActivity().getApplicationContext())
                .load(photoUrl).into(photo, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                photo.setImageResource(R.drawable.person);
            }
        });

        ImageButton confirmButton = view.findViewById(R.id.photoViewConfirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhotoToService();
            }
        });
    }

    private void sendPhotoToService() {
        Foto data = new Foto();
        data.setPosition(photoPosition);
        data.setUrl(String.valueOf(photoUrl));
        data.setUserId(sessionManager.getUserInfo("id"));

        boolean isUpdate = false;

        // Only a positive id marks an existing photo; then the id is attached and the request is
        // sent as an update.
        if (photoId > 0) {
            data.setPhotoId(photoId);
            isUpdate = true;
        }

        // The application instance is the context here and for the error toast, so neither depends
        // on this fragment's activity.
        PhotosAPI.enviarFoto(MatchStarsApplication.instance,
                data, isUpdate, sessionManager.getUserInfo("token"),
                new OnWebServiceCompleted() {
                    @Override
                    public void onError(ServiceDataReceived serviceRequest) {
                        // The user stays on this screen and is told the photo was not saved.
                        serviceRequest.getError().printStackTrace();
                        Toast.makeText(MatchStarsApplication.instance, R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish(ServiceDataReceived serviceRequest) {
                        // Position 0 is the profile photo, so a replaced one's link is stored
                        // once the server has it.
                        if (photoId > 0 && photoPosition == 0){
                            sessionManager.putKey("profilePhotoLink",
                                    String.valueOf(photoUrl));
                        }
                        // Opens the photo list with the edit-profile title in a new
                        // SubFragmentActivity, whose extras select which fragment it shows.
                        goToSelectPhoto(UserPhotosFragment.ID, getString(R.string.edit_profile));

                    }
                });
    }

    private void goToSelectPhoto(int fragmentId,String title) {
        Intent intent = new Intent(getActivity(), SubFragmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentId", fragmentId);
        bundle.putString("activityTitle", title);
        intent.putExtras(bundle);
        // NEW_TASK with CLEAR_TASK drops the current task, so Back does not return to this photo
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
    }

    public void setSessionManager(SessionManager sessionManager){
        this.sessionManager = sessionManager;
    }

    /**
     * The session manager is injected through a setter; setUpView and sendPhotoToService both read
     * it.
     */
    public static PhotoViewFragment newInstance(SessionManager sessionManager) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setSessionManager(sessionManager);
        return fragment;
    }
}
