/*
 * Lists the likes the app user received, kept in a SortedList ordered by the liking user's name,
 * whose callback forwards every insert, removal, move and change to the RecyclerView
 * notifications. An active like's row shows name, age, sign text, photo and like and dislike
 * buttons, and tapping the photo opens the full-screen profile. An inactive like's row shows a
 * blurred photo, a hidden name and disabled buttons. The buttons hand the shared SortedList to
 * LikeUtil, so any change made to that list reaches the view through the same callback.
 */
package fenverio.matchstars.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pkmmte.view.CircularImageView;

import fenverio.matchstars.Activities.ProfileFullScreenActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.LikeUtil;
import fenverio.matchstars.Uteis.SignMessages;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.servico.PhotosAPI;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class LikeAdapter extends RecyclerView.Adapter{
    /**
     * Kept sorted by the callback below; add and clear go through it, and that callback is what
     * notifies the RecyclerView.
     */
    private SortedList<UserLike> data;
    private Context context;
    private BaseUser appUser;

    public LikeAdapter(List<UserLike> userLikes, BaseUser appUser, Context context) {

        data = new SortedList<UserLike>(UserLike.class, new SortedList.Callback<UserLike>() {
            @Override
            public int compare(UserLike o1, UserLike o2) {
                // Likes with a missing user compare as equal to anything, so their place among
                // named rows is left to SortedList. Names compare case-sensitively via
                // String.compareTo, so "Zoe" sorts before "ana".
                if (o1.getUser() != null && o2.getUser() != null){
                    return (o1.getUser().getName().compareTo(o2.getUser().getName()));
                }
                return 0;
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(UserLike oldItem, UserLike newItem) {
                // Contents count as unchanged when both likes point to the same user id, so
                // onChanged fires only when the user behind a like differs.
                return oldItem.getUser().getId().equals(newItem.getUser().getId());
            }

            @Override
            public boolean areItemsTheSame(UserLike item1, UserLike item2) {
                // Identity is the like's own id, so a like whose id matches one at the same sort
                // position replaces it rather than adding a second row.
                return item1.getId().equals(item2.getId());
            }
        });

        // Runs before context and appUser are assigned; binding happens later, but setData itself
        // must not rely on them.
        setData(userLikes);
        this.context = context;
        this.appUser = appUser;

    }


    public void setData(List<UserLike> likes){

        // Adds one item at a time so each insertion is notified through the callback. Existing
        // rows are kept, so call clearData first to replace the list.
        for(UserLike like : likes){
            data.add(like);
        }
    }

    public void clearData(){
        data.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_like_item, parent, false);
        return new ContentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        if(holder instanceof ContentViewHolder){
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            final UserLike ul = data.get(position);

            // Active likes get the full row. The else branch undoes every per-row setting because
            // a recycled holder keeps the previous row's listeners, background and enabled state.
            if(ul.getActive()){
                contentViewHolder.userName.setText(ul.getUser().getName());
                // Removes the placeholder background an inactive row may have left on this
                // recycled view.
                contentViewHolder.userName.setBackgroundResource(0);

                // Time difference starts with the number of days; converted to years
                Integer age =
                        (int) Math.floor(
                                Integer.valueOf(
                                        DateUtil.getTimeDifference(ul.getUser().getDateBirth(), this.context.getApplicationContext()).split("\\s+")[0]
                                ) / 365);

                // Built from the liking user's birth date and the app user's; the sign getters
                // below are read only after calculate has run, so keep that order.
                DateRelationCalculator calculator = new DateRelationCalculator(ul.getUser().getDateBirth(), this.appUser.getDateBirth());
                calculator.calculate();

                // Builds the sign text from four sign values taken from the calculator; the text
                // is stored in the card data sent to the profile screen.
                String signo = SignMessages.getTextForSign(
                        calculator.getSignoSolData2(),
                        calculator.getSignoJupiterData2(),
                        calculator.getSignoMarteData2(),
                        calculator.getSignoVenusData2(),
                        this.context);

                PhotosAPI.loadProfilePictureWithPicasso(this.context, contentViewHolder.userImage, ul.getUser().getUserId());

                contentViewHolder.like.setEnabled(true);
                // Like and dislike pass the adapter's own SortedList and this row's like to the
                // same helper, differing only in the last flag: true for like, false for dislike.
                contentViewHolder.like.setOnClickListener(v -> {
                    LikeUtil.INSTANCE.removeUserFromList(this.context, data, ul, true);
                });

                contentViewHolder.dislike.setEnabled(true);
                contentViewHolder.dislike.setOnClickListener(v -> {
                    LikeUtil.INSTANCE.removeUserFromList(this.context, data, ul, false);
                });

                // Captures the row's values at bind time, and the photo click below serialises
                // this object. Null and an empty list fill the slots this adapter has no data for.
                DataDosCartoes cardData = new DataDosCartoes(
                        ul.getUser().getName(),
                        age,
                        String.valueOf(ul.getUser().getUserId()),
                        ul.getUser().getDistance(),
                        null,
                        ul.getScore().intValue(),
                        new ArrayList<>(),
                        signo,
                        ul.getUser().getPhrase(),
                        calculator,
                        null,
                        ul.getUser().getStature()
                );

                contentViewHolder.userImage.setOnClickListener(v -> {
                    Intent intent = new Intent(this.context, ProfileFullScreenActivity.class);
                    // Final, transient and static fields are left out of the JSON, and dates use
                    // the ISO format, so the receiving side must parse with that format.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    java.lang.reflect.Modifier.FINAL,
                                    java.lang.reflect.Modifier.TRANSIENT,
                                    java.lang.reflect.Modifier.STATIC)
                            .setDateFormat(DateUtil.ISO_FORMAT)
                            .create();

                    // Sent as a JSON string under the "profile" extra key.
                    intent.putExtra("profile", gson.toJson(cardData));
                    this.context.startActivity(intent);
                });
            }else {
                contentViewHolder.userName.setText("");
                // Hides the name behind a drawable instead of showing text.
                contentViewHolder.userName.setBackgroundResource(R.drawable.text_obfuscated);

                // Shows the liking user's photo blurred, with radius and sampling both 10.
                PhotosAPI.loadProfilePictureWithPicassoWithTransformation(this.context, contentViewHolder.userImage, ul.getUser().getUserId(), new BlurTransformation(this.context, 10, 10));

                contentViewHolder.like.setEnabled(false);
                contentViewHolder.dislike.setEnabled(false);
                // Clears the listener an earlier active bind set on this recycled view, so tapping
                // the photo does nothing.
                contentViewHolder.userImage.setOnClickListener(null);
            }


            // Shown for both active and inactive likes; for example, a score of 87 displays as "87
            // %".
            contentViewHolder.userCompatibility.setText(ul.getScore().toString().concat(" %"));

            // Null and empty messages both hide the view. It is reset to GONE explicitly because
            // the holder may have shown another row's message.
            if(ul.getSuperLikeMessage() != null && !ul.getSuperLikeMessage().isEmpty()){
                contentViewHolder.likeSuperLikeMessage.setVisibility(View.VISIBLE);
                contentViewHolder.likeSuperLikeMessage.setText(ul.getSuperLikeMessage());
            }else{
                contentViewHolder.likeSuperLikeMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (data != null){
            // data is assigned in the constructor, so this returns its size; the null branch
            // returns 0.
            return data.size();
        }

        return 0;
    }


    /**
     * Looks up the row views once per inflated layout so binding does not search the view tree
     * each time.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder{
        CircularImageView userImage;
        TextView userName;
        TextView userCompatibility;
        TextView likeSuperLikeMessage;
        ImageButton like;
        ImageButton dislike;

        public ContentViewHolder(View itemView){
            super(itemView);
            userImage = itemView.findViewById(R.id.likeUserImage);
            userName = itemView.findViewById(R.id.likeUserName);
            userCompatibility = itemView.findViewById(R.id.likeUserCompatibility);
            likeSuperLikeMessage = itemView.findViewById(R.id.likeSuperLikeMessage);
            like = itemView.findViewById(R.id.btnLike);
            dislike = itemView.findViewById(R.id.btnDislike);
        }
    }
}
