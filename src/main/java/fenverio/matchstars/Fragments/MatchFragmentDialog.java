/*
 * Full-screen dialog that announces a match between the signed-in user and another user and offers
 * to open a chat with them. createMatchFragment puts both ids and names into the arguments;
 * onCreateView reads them, binds the views, loads both pictures and starts a timed entry
 * animation. Before the first draw the two pictures sit 800 px off-screen on opposite sides; 300
 * ms later they slide in over 500 ms while the banner appears, and after another 500 ms the heart
 * starts pulsing and the buttons appear. One Handler schedules these steps, and onDestroyView
 * clears it.
 */
package fenverio.matchstars.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.Activities.ChatActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.PhotosAPI;

public class MatchFragmentDialog extends DialogFragment{

    TextView continueInApp;
    ImageView heartAnimated;
    CircularImageView myPicture;
    CircularImageView contactPicture;
    ImageButton sendMessage;
    ImageView itsAMatch;
    TextView textUserName;
    TextView textOtherUserName;
    private Long userOneId;
    private Long userTwoId;
    private String userOne;
    private String userTwo;
    /**
     * Not read anywhere in this class.
     */
    int myX;
    int contactX;
    private SessionManager sessionManager;
    // Runs the entry animation's delayed steps; cleared when the view goes.
    private final Handler handler = new Handler();

    /**
     * Delay in milliseconds between the first draw and the start of the slide-in.
     */
    private static final long HEART_ANIM = 300;

    public static MatchFragmentDialog createMatchFragment(Long userOneId, Long userTwoId, String userOne, String userTwo){
        MatchFragmentDialog matchFragmentDialog = new MatchFragmentDialog();
        Bundle args = new Bundle();
        args.putLong("userOneId",userOneId);
        args.putLong("userTwoId",userTwoId);
        args.putString("userOne",userOne);
        args.putString("userTwo",userTwo);
        matchFragmentDialog.setArguments(args);
        return matchFragmentDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        sessionManager = new SessionManager();
        // The title feature has to be requested before the dialog's content view is set, so this
        // comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_match_dialog, container, false);
        // Arguments are read before setUpViews, which shows the names and ids taken from them.
        setUpVariables();
        findViews(view);
        setUpViews();
        return view;
    }

    private void findViews(View view){
        continueInApp = view.findViewById(R.id.textMatchdialogContinueInApp);
        heartAnimated = view.findViewById(R.id.matchDialogHeartAnimated);
        myPicture = view.findViewById(R.id.matchDialogMyImage);
        contactPicture = view.findViewById(R.id.matchDialogOtherImage);
        sendMessage = view.findViewById(R.id.btnMatchDialogSendMsg);
        itsAMatch = view.findViewById(R.id.itsAMatch);
        textUserName = view.findViewById(R.id.textUser);
        textOtherUserName = view.findViewById(R.id.textOtherUser);
    }

    private void setUpViews(){
        textUserName.setText(userOne);
        textOtherUserName.setText(userTwo);

        //profile picture from my other user
        PhotosAPI.loadProfilePictureWithPicasso(getActivity(),contactPicture,userTwoId);

        //profile picture from logged user
        String photoLink = sessionManager.getUserInfo("profilePhotoLink");
        // Without a photo saved at login, a Facebook picture URL is built from the Facebook id, or
        // from the app's user id when no Facebook id is stored.
        if(photoLink == null || photoLink.length()<=0){
            String userId = sessionManager.getUserInfo("facebookId");
            if(userId == null)
                userId = sessionManager.getUserInfo("id");
            photoLink = FacebookUtil.getProfilePictureURLFromID(userId, true);
        }
        Picasso.with(getActivity()).load(photoLink)
                .fit()
                .centerCrop()
                .into(myPicture);
        continueInApp.setOnClickListener((v) -> {
                dismiss();
        });

        // Runs once before the first frame so the pictures start off-screen without flashing in
        // place; removing the listener stops it from resetting them on every later draw.
        myPicture.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                //pivot points at the top-left corner of each picture
                myPicture.setPivotX(0f);
                myPicture.setPivotY(0f);
                contactPicture.setPivotX(0f);
                contactPicture.setPivotY(0f);

                // Starting offsets of 800 px on each side; animatePictures brings both back to 0.
                myPicture.setTranslationX(-800f);
                contactPicture.setTranslationX(800f);
                handler
                        .postDelayed(() -> {
                                animateViews();
                        }, HEART_ANIM);
                myPicture.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;
            }
        });

        sendMessage.setOnClickListener((v) -> {
                goToChatActivity(userTwoId);
        });
    }

    private void animateViews(){
        animateItsAMatch();
        animatePictures();
        // The heart and buttons wait 500 ms, matching the slide-in duration, so they appear after
        // the pictures arrive.
        handler
                .postDelayed(() -> {
                        animateHeart();
                        showOtherViews();
                }, 500);
    }

    private void animatePictures(){
        myPicture.animate()
                .setDuration(500)
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator());
        contactPicture.animate()
                .setDuration(500)
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator());
    }

    private void animateItsAMatch(){
        itsAMatch.setVisibility(View.VISIBLE);
    }

    private void animateHeart(){
        heartAnimated.setVisibility(View.VISIBLE);
        Animation animHeart = AnimationUtils.loadAnimation(getActivity(),R.anim.heart_anim);
        // The heart pulses for as long as the dialog is shown.
        animHeart.setRepeatCount(Animation.INFINITE);
        heartAnimated.startAnimation(animHeart);
    }

    private void showOtherViews(){
        continueInApp.setVisibility(View.VISIBLE);
        sendMessage.setVisibility(View.VISIBLE);
    }

    private void goToChatActivity(Long userId){
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        Bundle bundle = new Bundle();
        // The other user's id goes to ChatActivity as userId, and this dialog closes once the chat
        // starts.
        bundle.putLong("userId",userId);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
        this.dismiss();
    }

    private void setUpVariables(){
        userOneId = getArguments().getLong("userOneId");
        userTwoId = getArguments().getLong("userTwoId");
        userOne = getArguments().getString("userOne");
        userTwo = getArguments().getString("userTwo");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog closed or rotated before its animation ends runs none of the remaining steps.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, so the look comes only from the
        // match_dialog style.
        setStyle(STYLE_NO_FRAME, R.style.match_dialog);
    }
}
