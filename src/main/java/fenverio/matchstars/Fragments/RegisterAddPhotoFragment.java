/*
 * A registration step that lets the user pick a profile photo, previews it as a circle, and
 * uploads it or skips to the main screen. A tap on the add button, the image or the label starts
 * the picker. A successful pick stores its Uri, swaps the add button for the preview and enables
 * Next. Next encodes the image as base64 JPEG and sends it to PhotosAPI as a new photo. On success
 * it stores the returned URL as the profile photo link and opens MainActivity in a cleared task.
 * Skip opens MainActivity directly.
 */
package fenverio.matchstars.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.CircleTransform;
import fenverio.matchstars.Uteis.Geral;
import fenverio.matchstars.Uteis.ImagePicker;
import fenverio.matchstars.Uteis.ImageUteis;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegisterAddPhotoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterAddPhotoFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code tying the picker's result back to onActivityResult.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    String imageFilePath;
    private SessionManager sessionManager;


    private String mParam1;
    private String mParam2;
    private ImageView mProfileImg;
    private TextView mAddPhotoTx;
    private Button mSkipBtn;
    private Button mNextBtn;
    private ImageButton mButtonAddImage;


    public static RegisterAddPhotoFragment newInstance(String param1, String param2) {
        RegisterAddPhotoFragment fragment = new RegisterAddPhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an OK result for the picker request is handled; a cancelled pick leaves the screen
        // unchanged.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                setImage(intent, resultCode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set by setImage from the picker result; savePhoto does nothing while it is null.
     */
    private Uri uri;

    private void setImage(Intent intent, int resultCode) throws IOException {
        // The Uri comes from ImagePicker, which reads it from the result intent; a null Uri leaves
        // the preview, buttons and stored state as they were.
        uri = ImagePicker.getImageUriFromResult(getContext(), resultCode, intent);
        if (uri != null) {
            Picasso.with(getContext()).load(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerCrop()
                    .transform(new CircleTransform())
                    .into(mProfileImg);
            mProfileImg.setVisibility(View.VISIBLE);
            mButtonAddImage.setVisibility(View.GONE);
            mNextBtn.setEnabled(true);
        }
    }

    public RegisterAddPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session manager is created here, in onCreate, so savePhoto can read the user id and
        // token.
        sessionManager = new SessionManager();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_add_photo, container, false);
        initView(v);
        return v;
    }

    private void initView(@NonNull View v) {
        mProfileImg = v.findViewById(R.id.img_profile);
        mAddPhotoTx = v.findViewById(R.id.tx_add_photo);
        mSkipBtn = v.findViewById(R.id.btn_skip);
        mSkipBtn.setOnClickListener(this);
        mNextBtn = v.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        mButtonAddImage = v.findViewById(R.id.btn_addImage);
        mButtonAddImage.setOnClickListener(this);
        mProfileImg.setOnClickListener(this);
        mAddPhotoTx.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_addImage:
            case R.id.img_profile:
            case R.id.tx_add_photo:
                // All three views open the same picker intent under one request code.
                startActivityForResult(ImagePicker.getPhotoPickeIntent(getContext()), REQUEST_CAPTURE_IMAGE);
                break;
            case R.id.btn_skip:
                goToPrincipal();
                break;
            case R.id.btn_next:
                savePhoto();
            break;
        }
    }

    private void goToPrincipal() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Clearing the task removes the registration screens, so Back from the main screen does
        // not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void savePhoto() {
        if (uri != null) {
            // The dialog is indeterminate and not cancelable, so the user cannot dismiss it during
            // the upload.
            final ProgressDialog dialog = ProgressDialog.show(getContext(), "",
                    getResources().getString(R.string.message_processing), true, false);
            try {
                String imageBase64 = ImageUteis.getBase64ImageFromUri(
                        getActivity(), uri, Bitmap.CompressFormat.JPEG, 80, true);
                Foto data = new Foto("", 0);
                data.setUserId(sessionManager.getUserInfo("id"));
                data.setPhotoFile(imageBase64);
                // false marks a new photo rather than an update; the user id and token come from
                // the session.
                PhotosAPI.enviarFoto(getActivity(), data, false, sessionManager.getUserInfo("token"), new OnWebServiceCompleted() {
                    @Override
                    public void onError(ServiceDataReceived serviceRequest) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        // When the view is already gone, the error is dropped without a snackbar.
                        if (getView() != null)
                            Geral.showRequestErrorSnackBar(serviceRequest, getView().findViewById(R.id.parentView));
                    }

                    @Override
                    public void onFinish(ServiceDataReceived serviceRequest) {
                        dialog.dismiss();
                        try {
                            // The new photo's URL is read from the data object of the response. If
                            // parsing fails it is only logged, and the user still moves on to the
                            // main screen.
                            JSONObject jsonPhoto = new JSONObject(serviceRequest.getJson()).getJSONObject("data");
                            sessionManager.putKey("profilePhotoLink", jsonPhoto.getString("url"));
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        goToPrincipal();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Reading or encoding the image failed before any request was sent; the dialog is
                // closed and an alert keeps the user on this screen.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                new AlertDialog.Builder(getActivity())
                        .setMessage(getResources().getString(R.string.photo_upload_error)).show();
            }
        }
    }
}
