/*
 * Lists the signed-in Facebook user's albums and, when one is tapped, opens SubFragmentActivity on
 * the AlbumImages screen for that album. onCreateView reads a photo id and slot position from the
 * hosting activity's intent, builds the adapter before any data exists, then starts an
 * asynchronous Graph API request for "/me/albums" while a progress dialog shows. The parsed
 * response replaces the albums array, which both the adapter and the tap handler read. The photo
 * id and position are passed unchanged to the next screen.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Adapters.FacebookAlbumAdapter;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.listener.RecyclerItemClickListener;
import fenverio.matchstars.model.gson.FacebookAlbumResponse;
import fenverio.matchstars.model.gson.FacebookResponse;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class UserAlbum extends Fragment {

    public static final String TAG = UserAlbum.class.getName();
    /**
     * Sent as the "fragmentId" extra when another screen asks SubFragmentActivity to show this
     * fragment.
     */
    public static final int ID = 65481;

    //Layout
    private RecyclerView recyclerView;
    private FacebookAlbumAdapter adapter;

    //Dialogs
    private ProgressDialog progressDialog;

    //Gson items
    private Gson gson;
    private Type gsonType;
    /**
     * Null until the Graph response is parsed, so the adapter is first built with null and is
     * given the parsed array later.
     */
    private FacebookAlbumResponse[] albums;

    /**
     * Both values come from the intent in onCreateView and are only forwarded in
     * showAlbumPictures.
     */
    private long photoId;
    private int photoPosition;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SubFragmentActivity)getActivity()).setMyFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_album, container, false);

        // Final, transient and static fields are skipped, and dates are read with a numeric zone
        // offset after the seconds.
        gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson fills the
        // response's data with FacebookAlbumResponse items.
        gsonType = new TypeToken<FacebookResponse<FacebookAlbumResponse>>(){}.getType();

        // The extras come from the hosting activity's intent, not from fragment arguments.
        Bundle bundle = getActivity().getIntent().getExtras();
        photoId = bundle.getLong("photoId");
        photoPosition = bundle.getInt("position");

        // Order matters: the dialog must exist before fetchAlbums shows it, and the adapter must
        // exist before the response callback calls setAlbums on it.
        createProgressDialog();
        setUpView(view);
        fetchAlbums();

        return view;
    }

    private void setUpView(View view){
        adapter = new FacebookAlbumAdapter(albums, getActivity());
        recyclerView = view.findViewById(R.id.userAlbumRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The tapped position indexes the same albums array the adapter was given, so row 2 opens
        // albums[2].
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (v, pos) -> {
            long albumId = albums[pos].getId();
            showAlbumPictures(AlbumImages.ID, getString(R.string.edit_profile), albumId);
        }));
    }

    private void createProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
    }

    private void fetchAlbums(){
        // executeAsync returns at once, so the dialog is shown after the request is queued and is
        // dismissed later in the callback.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/albums", null, HttpMethod.GET,
                response -> {
                    try{
                        // A failed request has no JSON object. The list keeps its previous
                        // contents, an error is shown and the dialog is still dismissed below.
                        FacebookResponse<FacebookAlbumResponse> albumResponse = gson.fromJson(response.getJSONObject().toString(), gsonType);
                        albums = albumResponse.getData();

                        adapter.setAlbums(albums);
                        adapter.notifyDataSetChanged();

                    }catch(Exception e){
                        // The application instance is used as the toast's context.
                        Toast.makeText(MatchStarsApplication.instance, R.string.errorConnection, Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();

                }).executeAsync();
        progressDialog.show();
    }

    /**
     * The next screen receives the chosen album id together with the photo id and slot position
     * this screen was opened with.
     */
    private void showAlbumPictures(int fragmentId, String activityTitle, long albumId){
        Intent subFragmentActivity = new Intent(getActivity(), SubFragmentActivity.class);
        Bundle params = new Bundle();
        params.putInt("fragmentId", fragmentId);
        params.putString("activityTitle", activityTitle);
        params.putLong("albumId", albumId);
        params.putLong("photoId", photoId);
        params.putInt("position", photoPosition);

        subFragmentActivity.putExtras(params);
        getActivity().startActivity(subFragmentActivity);
    }
}
