/*
 * Shows a grid of Facebook photos in a RecyclerView. Callers append FacebookPhoto items with
 * addData. Each bound cell builds a picture URL from the photo id and the access token captured at
 * construction, then loads it with Picasso while a progress bar covers the cell. The token is read
 * only once, and the list only ever grows.
 */
package fenverio.matchstars.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.model.gson.FacebookPhoto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    private static final String TAG = "fenverio.matchstars.Adapters.ImageGridAdapter";

    private Activity activity;
    /**
     * Starts empty and is only appended to, so it is never null here.
     */
    private List<FacebookPhoto> data = new ArrayList<FacebookPhoto>();
    private String accessToken;

    public ImageGridAdapter(Activity activity){
        this.activity = activity;
        // Read once, so a Facebook login must be active before construction: getCurrentAccessToken
        // returns null without one, and getToken would then fail.
        this.accessToken = AccessToken.getCurrentAccessToken().getToken();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder{

        protected ImageView imageView;
        protected ProgressBar loadingProgressBar;

        public ImageViewHolder(View itemView){
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageGridImageView);
            this.loadingProgressBar = itemView.findViewById(R.id.imageGridProgressBar);
        }
    }

    @Override
    public ImageGridAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_grid_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageGridAdapter.ImageViewHolder holder, int position){
        // Holders are recycled, so the spinner is shown again on every bind before the new image
        // arrives; only the success callback hides it.
        holder.loadingProgressBar.setVisibility(View.VISIBLE);

        FacebookPhoto photo = data.get(position);
        String url = FacebookUtil.getPictureWithId(FacebookUtil.ImageType.NORMAL, photo.getId(), accessToken);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.grid_image_size);

        // fit() waits until the ImageView is measured and resizes the image to it, and centerCrop
        // fills the cell without distorting the picture.
        Picasso.with(this.activity.getApplicationContext()).load(url).noFade().fit().centerCrop().into(holder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public int getItemCount() {

        if (this.data != null){
            return this.data.size();
        }

        return 0;
    }

    public void addData(FacebookPhoto[] photos){
        // Appends without notifying the RecyclerView, so the caller must call a notify method
        // afterwards for new cells to appear.
        this.data.addAll(Arrays.asList(photos));
    }

    public FacebookPhoto get(int position){
        // Uses the same index space as the grid; an index outside 0..size-1 throws from the list.
        return this.data.get(position);
    }
}
