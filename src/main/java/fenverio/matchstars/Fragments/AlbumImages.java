/*
 * Lists the photos of one Facebook album in a three-column grid and uploads the tapped photo's
 * source URL to the app's photo service. onCreateView reads the album, photo and slot from the
 * host activity's intent extras, builds the Gson parser and sends the first Graph API page
 * request. Scrolling to the last item requests the next page through the stored paging request.
 * isFetching, nextPage and photos are shared between the scroll listener and the asynchronous
 * callbacks. After a successful upload the task is rebuilt so the profile editor opens on top of
 * the main screen.
 */
package fenverio.matchstars.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Adapters.ImageGridAdapter;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.listener.RecyclerItemClickListener;
import fenverio.matchstars.model.gson.FacebookPhoto;
import fenverio.matchstars.model.gson.FacebookResponse;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;
import fenverio.matchstars.servico.PhotosAPI;
import fenverio.matchstars.servico.ServiceDataReceived;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class AlbumImages extends Fragment {

    /**
     * Set while a Graph request is in flight. It stays set once no next page exists, so the scroll
     * listener stops requesting pages.
     */
    private boolean isFetching = false;
    private long albumId;
    /**
     * A value above zero means the tapped photo replaces an existing photo, as handled in
     * sendPhotoToService.
     */
    private long photoId;
    /**
     * Slot the chosen photo goes to. Slot 0 also updates the cached profile photo link.
     */
    private int photoPosition;

    public static final String TAG = AlbumImages.class.getName();
    public static final int ID = 112584;
    public static final String ALBUM_ID_PARAMETER = "albumId";
    public static final String PHOTO_ID_PARAMETER = "photoId";
    public static final String POSITION_PARAMETER = "position";

    private ImageGridAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    /**
     * Holds only the most recent page parsed by getDataFromResponse. Each response overwrites it
     * before it is appended to the adapter.
     */
    private FacebookPhoto[] photos;
    /**
     * Graph paging request for the following page, or null when the last response had none.
     */
    private GraphRequest nextPage;

    private Gson gson;
    private Type gsonType;


    @Override
    public void onAttach(Context context) {
        // The host must be a SubFragmentActivity, because any other activity makes this cast
        // throw.
        super.onAttach(context);
        ((SubFragmentActivity) getActivity()).setMyFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_album, container, false);

        // Values come from the activity's intent rather than from fragment arguments.
        // Bundle.getLong and getInt return 0 for missing keys, so an absent photoId counts as no
        // existing photo.
        Bundle bundle = getActivity().getIntent().getExtras();

        this.albumId = bundle.getLong(ALBUM_ID_PARAMETER);
        this.photoId = bundle.getLong(PHOTO_ID_PARAMETER);
        this.photoPosition = bundle.getInt(POSITION_PARAMETER);

        GsonBuilder builder = new GsonBuilder();
        // Final, transient and static fields are skipped when mapping. Dates are parsed with a
        // numeric zone offset.
        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        gson = builder.create();
        // The anonymous TypeToken subclass keeps the generic type, so Gson can build a
        // FacebookResponse of FacebookPhoto.
        gsonType = new TypeToken<FacebookResponse<FacebookPhoto>>() {
        }.getType();

        // The adapter must exist before fetchPhotos runs, because its callback appends to it.
        setUpView(view);
        fetchPhotos();

        return view;
    }

    public void setUpView(View view) {
        adapter = new ImageGridAdapter(getActivity());
        recyclerView = view.findViewById(R.id.userAlbumRecyclerView);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // into that method we check if we are near the end of the items list and ask
                // the list (and the underlying data source that backs it)
                // to load some more items
                if (!isFetching && (gridLayoutManager.findLastCompletelyVisibleItemPosition() == gridLayoutManager.getItemCount() - 1)) {
                    // Example: with 30 loaded items, position 29 becoming fully visible triggers
                    // the next page. isFetching keeps repeated scroll events from sending it
                    // twice.
                    fetchMorePhotos();
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (v, position) -> {
            // A tap is resolved to its adapter position, and that photo's source URL is uploaded.
            sendPhotoToService(adapter.get(position).getSourceUrl());
        }));
    }

    private void fetchMorePhotos() {

        // When no next page is stored, isFetching is set without a request, so later scroll events
        // no longer call here.
        if (nextPage != null) {
            nextPage.setCallback(response -> {
                getDataFromResponse(response);
                adapter.addData(photos);
                adapter.notifyDataSetChanged();
                // The response itself yields the request for the following page, which is null
                // after the last page.
                nextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                isFetching = false;
            });

            nextPage.executeAsync();
            // Set right after executeAsync. The callback runs later and clears it.
            isFetching = true;
        } else isFetching = true;
    }

    private void getDataFromResponse(GraphResponse response) {
        // The whole response JSON is reparsed with Gson into the paged wrapper, and getData gives
        // that page's photos.
        FacebookResponse<FacebookPhoto> photosResponse = gson.fromJson(response.getJSONObject().toString(), gsonType);
        photos = photosResponse.getData();
    }


    public void fetchPhotos() {

        Bundle parameters = new Bundle();
        // Only name and source are requested. source is the URL later sent to the service.
        parameters.putString("fields", "name,source");

        /* make the API call */
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + albumId + "/photos", parameters, HttpMethod.GET, (response) -> {
            getDataFromResponse(response);
            adapter.addData(photos);
            adapter.notifyDataSetChanged();
            Log.d(TAG, String.valueOf(photos.length));
            // Stored for fetchMorePhotos, which handles all paging from here on.
            nextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            isFetching = false;
        }).executeAsync();
        isFetching = true;
    }

    /**
     * Método que envia a foto selecionada para o serviço
     *
     * @param photoUrl Url da foto selecionada
     */
    private void sendPhotoToService(String photoUrl) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Foto gets the position, URL and session user id. photoId is set only for an existing
        // photo.
        SessionManager sessionManager = new SessionManager();
        Foto foto = new Foto();
        foto.setPosition(photoPosition);
        foto.setUrl(String.valueOf(photoUrl));
        foto.setUserId(sessionManager.getUserInfo("id"));

        boolean isPhotoIdValid = false;
        if (photoId > 0) {
            isPhotoIdValid = true;
            foto.setPhotoId(photoId);
            if (photoPosition == 0) {
                // Cached before the upload finishes. Configuracoes reads this key to drop
                // Picasso's cached copy.
                sessionManager.putKey("profilePhotoLink", String.valueOf(photoUrl));
            }
        }

        // isPhotoIdValid tells enviarFoto whether foto carries a photoId. The session token is
        // passed along with it.
        PhotosAPI.enviarFoto(MatchStarsApplication.instance, foto, isPhotoIdValid, sessionManager.getUserInfo("token"), new OnWebServiceCompleted() {
            @Override
            public void onError(ServiceDataReceived serviceDataReceived) {
                serviceDataReceived.getError().printStackTrace();
                progressDialog.dismiss();

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.photo_upload_error)
                        .setPositiveButton("OK", null)
                        .show();
            }

            @Override
            public void onFinish(ServiceDataReceived serviceDataReceived) {
                progressDialog.dismiss();
                goToSelectPhoto(UserProfileFragment.ID, getString(R.string.edit_profile));
            }
        });
    }

    private void goToSelectPhoto(int fragmentID, String title) {
        // The upload callback can arrive after the fragment is detached, so nothing is started
        // without an activity.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one. The page extra selects 0.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("page", 0);

            Intent subFragmentIntent = new Intent(getActivity(), SubFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", fragmentID);
            bundle.putString("activityTitle", title);
            subFragmentIntent.putExtras(bundle);
            subFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivities places SubFragmentActivity above MainActivity, so Back from the
            // profile editor lands on the main screen. fragmentId and activityTitle are the same
            // extras Configuracoes uses for its sub screens.
            getActivity().startActivities(new Intent[]{intent, subFragmentIntent});
        }
    }

}
