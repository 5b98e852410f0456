/*
 * Lists Facebook photo albums in a RecyclerView, one row per element of the response array,
 * showing the album name, creation time and a thumbnail. Each bind shows a spinner and fills in
 * the text. It then builds the thumbnail URL from the current access token and the album id and
 * lets Picasso load it, hiding the spinner on success.
 */
package fenverio.matchstars.Adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.model.gson.FacebookAlbumResponse;

public class FacebookAlbumAdapter extends
        RecyclerView.Adapter<FacebookAlbumAdapter.FacebookAlbumVH> {
    private FacebookAlbumResponse[] albums;
    private Activity activity;

    public FacebookAlbumAdapter(FacebookAlbumResponse[] albums, Activity activity) {
        this.albums = albums;
        this.activity = activity;
    }

    @Override
    public FacebookAlbumVH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_facebook_album, viewGroup, false);
        return new FacebookAlbumVH(view);
    }

    @Override
    public void onBindViewHolder(final FacebookAlbumVH viewHolder, int position) {
        // The spinner is reset to visible on each bind because a recycled row may have hidden it
        // for a previous album.
        viewHolder.loadingProgressBar.setVisibility(View.VISIBLE);
        final FacebookAlbumResponse currentAlbum = albums[position];
        String absoluteURL;
        try{
            viewHolder.name.setText(currentAlbum.getName());
            viewHolder.timestamp.setText(DateUtil.getDateAsString(currentAlbum.getCreatedTime()));
            Resources resources = activity.getResources();
            int profileRoundedImageSize = resources.getDimensionPixelSize
                    (R.dimen.profile_rounded_image_size);
            // Needs a current access token; if there is none, the resulting NullPointerException
            // is caught below.
            absoluteURL = FacebookUtil.getAlbumThumbnailURL(
                    AccessToken.getCurrentAccessToken().getToken(),
                    currentAlbum.getId(), true);
            // do the picasso thing
            Picasso.with(activity.getApplicationContext())
                    .load(absoluteURL)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(viewHolder.thumbNail, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.loadingProgressBar.setVisibility(View.GONE);
                        }

                        // Nothing is done on error, so the spinner stays visible.
                        @Override
                        public void onError() {

                        }
                    });
        }catch (NullPointerException exception){
            // A NullPointerException anywhere in the block is only printed. Views set before it
            // keep their new values, and the spinner stays visible.
            exception.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // A null array shows an empty list.
        if (albums != null)
            return albums.length;
        return 0;
    }

    /**
     * Only swaps the array; the caller must call notifyDataSetChanged for the rows to rebind.
     */
    public void setAlbums(FacebookAlbumResponse[] albums) {
        this.albums = albums;
    }

    public static class FacebookAlbumVH extends RecyclerView.ViewHolder {
        protected ImageView thumbNail;
        protected TextView name;
        protected TextView timestamp;
        protected ProgressBar loadingProgressBar;

        public FacebookAlbumVH(View view) {
            super(view);
            this.thumbNail = view.findViewById(R.id.fbAlbumThumbnail);
            this.name = view.findViewById(R.id.fbAlbumName);
            this.timestamp = view.findViewById(R.id.fbAlbumTimeStamp);
            this.loadingProgressBar = view.findViewById(R.id.fbAlbumProgressBar);
        }
    }
}
