/*
 * Feeds a stack of profile cards to an AdapterView, turning each DataDosCartoes in the list into a
 * card_layout view whose Holder caches its child views. addNewCardsAndUpdateDuplicates merges
 * server results into the same list by id and triggers a rebind through notifyDataSetChanged.
 * getView fills in the text, loads the photo with Picasso and offsets the first three positions so
 * they look stacked. When position 0 is bound, its picture, progress bar and overlay icons are
 * kept in fields. After layout, the screen bounds of four of its views are stored in
 * bundleForAnimation for other code to read through the getters.
 */
package fenverio.matchstars.Adapters;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.R;
import fenverio.matchstars.model.BundleForAnimation;

import java.util.List;
import java.util.Locale;

public class CardAdapter extends BaseAdapter {
    Context context;
    /**
     * This list is shared with whoever passed it in, or with the server list adopted on the first
     * merge. Cards are appended to it in place, so the list must accept add.
     */
    List<DataDosCartoes> data = null;
    /**
     * Views of the card at position 0, refreshed each time that position is bound; they follow
     * whichever recycled view last showed position 0.
     */
    ProgressBar progressBarDoTopo;
    ImageView likeTop;
    ImageView dislikeTop;
    ImageView imageViewDoTopo;

    /**
     * Screen positions and sizes of the top card's picture, name, distance and country, set on
     * that card's first pre-draw after each bind; null until then.
     */
    BundleForAnimation bundleForAnimation;
    public CardAdapter(List<DataDosCartoes> data, Context  context) {
        this.data = data;
        this.context = context;
    }

    /**
     * Actualiza a lista deste adapter, e notifica a mesma atravez do metodo notifyDataSetChanged(), actualizando assim o contador interno,
     *caso algum registo esteja a ser apresentado não é substituido, sendo apenas actualizados a distancia, o score e o país.
     * @param cardsFromServer: Lista proveniente do servidor.
     * @return -retorna um boleando a true caso exista algum registo novo a ser inserido.
     */
    public boolean addNewCardsAndUpdateDuplicates(List<DataDosCartoes> cardsFromServer){
        // Set only when at least one incoming id had no match in the existing list.
        boolean newCard = false;
        // An empty adapter adopts the incoming list itself instead of copying it, and reports true
        // whatever that list holds.
        if (this.data.size() == 0){
            this.data = cardsFromServer;
            notifyDataSetChanged();
            return true;
        }
        // Each incoming card is compared by id against every card present, including ones appended
        // earlier in this loop, so a repeated id in the server list updates the appended card
        // instead of adding a second one. Example: with existing ids [a, b] and incoming [b, c], b
        // gets the new distance, score and country, c is appended, and the method returns true.
        for(int i= 0; i < cardsFromServer.size(); i++){
            DataDosCartoes current = null;
            try{
                current = cardsFromServer.get(i);
            }catch (Exception e){
                Log.e("while cardsFromServer", e.toString() );
            }
            int index = 0;
            while (index < this.data.size()){
                DataDosCartoes existingCard = this.data.get(index);
                // TextUtils.equals treats two null ids as equal.
                if (TextUtils.equals(current.getId(), existingCard.getId())) {
                    existingCard.updateValues(current);
                    break;
                }
                index++;
                // Reached only when the last existing card has been checked without a match.
                if (index == this.data.size()) {
                    this.data.add(current);
                    // The append grew the size by one, so this extra step puts index past the new
                    // size and ends the scan; without it the loop would go on to compare the
                    // appended card with itself.
                    index++;
                    newCard = true;
                }
            }
        }
        //actualiza a lista , e notifica as respectivas interessadas,
        notifyDataSetChanged();
        // Existing cards keep their name, age, photos and stature; only the fields copied by
        // updateValues change.
        return newCard;
    }



    public ImageView getLikeTop() {
        return likeTop;
    }

    public void setLikeTop(ImageView likeTop) {
        this.likeTop = likeTop;
    }

    public ImageView getDislikeTop() {
        return dislikeTop;
    }

    public void setDislikeTop(ImageView dislikeTop) {
        this.dislikeTop = dislikeTop;
    }

    public ImageView getImageViewDoTopo() {
        return imageViewDoTopo;
    }

    public void setImageViewDoTopo(ImageView imageViewDoTopo) {
        this.imageViewDoTopo = imageViewDoTopo;
    }

    public BundleForAnimation getBundleForAnimation() {
        return bundleForAnimation;
    }

    public void setBundleForAnimation(BundleForAnimation bundleForAnimation) {
        this.bundleForAnimation = bundleForAnimation;
    }

    public   List<DataDosCartoes> getData() {
        return data;
    }

    public  void setData(List<DataDosCartoes> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        if (data != null)
            return data.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id is whatever slot it currently occupies.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //Instancia o Holder ou reutiliza o da View existente

        Holder holder;
        // A recycled view already carries its Holder as tag, so the findViewById lookups run only
        // once per inflated view.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.card_layout, parent, false);

            holder = new Holder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        // Final copy so the pre-draw listener below can detach itself from the same view.
        final View finalConvertView = convertView;
        //le objecto no array list
        DataDosCartoes currentCard = this.data.get(position);
        String nameLine = currentCard.getName() + ", " + currentCard.getAge();
        //coloca dados de identificação em simultaneo na view holder e no layout da view
        holder.nome.setText(nameLine);
        //faz a download e coloca a imagem no sitio dela
        Picasso.with(context)
                .load(currentCard.getFotoAtiva())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.person)
                .into(holder.profilePicture, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // On a failed load the spinner is still hidden and the default person
                        // drawable replaces the image.
                        holder.progressBar.setVisibility(View.GONE);
                        holder.profilePicture.setImageResource(R.drawable.person);
                    }
                });

        // Distance is a String used as is, so "12" shows as the localized label followed by ":
        // 12Km".
        holder.distance.setText(context.getString(R.string.distance) + ": " + currentCard.getDistance() + "Km");

        // The score is rounded to the nearest whole number, so 72.6 shows as "73%".
        holder.score.setText(Math.round(currentCard.getScore()) + "%");

        holder.compatib.setText(getCompatib(currentCard.getScore()));

        holder.country.setText(currentCard.getCountry() != null ? currentCard.getCountry() : "");

        // Stature may be null. Then the stature text is cleared in this bind.
        if(currentCard.getStature() != null){
            // Locale.US keeps a dot as the decimal separator, and the format keeps two places, so
            // 1.756 becomes "1.76m".
            holder.stature.setText(context.getString(R.string.altura) + ": " + String.format(Locale.US, "%.2f", currentCard.getStature())+ "m");
        }else{
            holder.stature.setText("");
        }
        //faz piscar a compatibilidade e o score quando a compatibilidade é alta
        if (currentCard.getScore() >= 60f){
            // Cards scoring 60 or more blink. The loaded set is cloned so the compatibility label
            // and the score each get their own animator, and both are started together.
            AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.blink);
            AnimatorSet anim2 = anim.clone();
            anim.setTarget(holder.compatib);
            anim2.setTarget(holder.score);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(anim, anim2);
            animatorSet.start();
        }

        // Offsets by position: 0 gets translationY 0 and scale 1, 1 gets 15 and 0.94, and 2 gets
        // 30 and 0.88. From 3 on, the values match position 2, so deeper cards sit exactly behind
        // the third.
        if (position < 3) {
            convertView.setTranslationY(position * 15);
            convertView.setScaleX((float) (1 - (0.06 * position)));
            if(position ==0) {
                imageViewDoTopo = holder.profilePicture;
                progressBarDoTopo = holder.progressBar;
                likeTop = holder.likeTop;
                dislikeTop = holder.dislikeTop;
                // Locations and sizes are read on pre-draw because before the new layout pass they
                // may not reflect this bind yet.
                convertView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener is removed first so the measurement runs once per bind
                        // rather than on every frame.
                        finalConvertView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int[] pictureLocation = new int[2];
                        int[] nameLocation = new int[2];
                        int[] distanceLocation = new int[2];
                        int[] countryLocation = new int[2];
                        holder.profilePicture.getLocationOnScreen(pictureLocation);
                        holder.nome.getLocationOnScreen(nameLocation);
                        holder.distance.getLocationOnScreen(distanceLocation);
                        holder.country.getLocationOnScreen(countryLocation);
                        CardAdapter.this.bundleForAnimation = new BundleForAnimation(pictureLocation[0], pictureLocation[1], holder.profilePicture.getWidth() ,holder.profilePicture.getHeight(),
                                nameLocation[0], nameLocation[1], holder.nome.getWidth(), holder.nome.getHeight(),
                                distanceLocation[0], distanceLocation[1], holder.distance.getWidth(), holder.distance.getHeight(),
                                 countryLocation[0], countryLocation[1], holder.country.getWidth(), holder.country.getHeight());
                        // Returning true lets the current frame draw.
                        return true;
                    }
                });
            }

        } else {
            convertView.setTranslationY(30);
            convertView.setScaleX(0.88f);
        }
        return convertView;
    }

    /**
     * Maps the score to a label in bands of 20: 0 to 19.99 is very low, 20 to 39.99 low, 40 to
     * 59.99 regular and 60 to 79.99 high. Any other value, including 80 and above, negatives and
     * NaN, takes the last branch.
     */
    private String getCompatib(float score) {
        if(score >= 0 && score < 20){
            return  context.getString(R.string.very_low);
        }else if(score >= 20 && score < 40){
            return  context.getString(R.string.low);
        }else if(score >= 40 && score < 60){
            return  context.getString(R.string.Regular);
        }else if(score >= 60 && score < 80){
            return  context.getString(R.string.high);
        }else {
            return  context.getString(R.string.very_high);
        }

    }


    /**
     * Caches the child views of one card_layout view, looked up once when the view is inflated.
     */
    public static class Holder {
        ImageView profilePicture;
        TextView nome;
        TextView distance;
        TextView score;
        TextView stature;
        TextView compatib;
        ProgressBar progressBar;
        ImageView likeTop;
        ImageView dislikeTop;
        TextView country;
        public Holder(View view){
            nome = view.findViewById(R.id.cardLayoutNameText);
            profilePicture = view.findViewById(R.id.cardPicture);
            distance = view.findViewById(R.id.cardLayoutDistanceText);
            score = view.findViewById(R.id.cardLayoutNumberText);
            stature = view.findViewById(R.id.cardLayoutStatureText);
            compatib = view.findViewById(R.id.compatibCardText);
            progressBar = view.findViewById(R.id.progressBar);
            likeTop = view.findViewById(R.id.likeOverImage);
            dislikeTop = view.findViewById(R.id.dislikeOverImage);
            country = view.findViewById(R.id.cardLayoutCoutryText);
        }


    }
}
