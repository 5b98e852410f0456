/*
 * Shows the people who liked the signed-in user, as one header card plus a scrolling list, with a
 * plan-purchase button for users who have not paid. setUpList asks PaymentService whether the user
 * has paid and then calls reloadDataList, which rebuilds the header, swaps the adapter data and
 * reports a count to the hosting MainActivity. Unpaid users see the first active like in the
 * header and the inactive likes in the list, while paid users see every like in the list and no
 * header. A PaymentBus notification, received only between onStart and onStop, repeats the whole
 * cycle.
 */
package fenverio.matchstars.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pkmmte.view.CircularImageView;
import com.squareup.otto.Subscribe;

import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.ProfileFullScreenActivity;
import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Adapters.LikeAdapter;
import fenverio.matchstars.Interfaces.SessionManagerInterface;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.LikeUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.SignMessages;
import fenverio.matchstars.bus.PaymentBus;
import fenverio.matchstars.model.PaymentNotification;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.servico.PaymentService;
import fenverio.matchstars.servico.PhotosAPI;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class LikesFragment extends Fragment{

    /**
     * Told how many likes are on screen after each reload; MainActivity gets it when it hosts this
     * fragment.
     */
    public interface LikesCountListener {
        void onLikesCountChanged(int count);
    }

    RecyclerView recyclerView;
    LikeAdapter adapter;
    SessionManager sessionManager;
    View view;
    LinearLayout buttonLayout;
    Button buyButton;
    TextView emptyLikesList;
    /**
     * Rows currently given to the adapter, and the list the header's like and dislike buttons
     * remove from; reassigned on every setUpAdapter call.
     */
    List<UserLike> likes;
    /**
     * True while the header card is visible, so reloadDataList can tell an empty list from a
     * screen that still shows one like.
     */
    boolean hasLikeHeader;

    boolean busRegistered = false;
    /**
     * Last answer from PaymentService or the bus; setupHeader reads this field, while setUpAdapter
     * reads the session's copy.
     */
    private boolean paid = false;

    private FrameLayout stub;
    private TextView superLikeMessage;
    private TextView userName;
    TextView userCompatibility;
    CircularImageView userImage;
    ImageButton btnLike;
    ImageButton btnDislike;
    BaseUser appUser;

    /**
     * The like now shown in the header; setupHeader compares against it to skip rebuilding an
     * unchanged card.
     */
    private UserLike currentAvailableUser;

    LikesCountListener countListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_likes, container, false);
        // The host activity has to implement SessionManagerInterface, or this cast throws.
        sessionManager = ((SessionManagerInterface) getActivity()).getSessionManager();
        appUser = BaseUser.find(sessionManager.getUserInfo("id"));
        initView(view);
        // Views must be bound by initView before the asynchronous payment check can call
        // reloadDataList.
        setUpList();
        return view;
    }

    private void initView(View view){
        buttonLayout = view.findViewById(R.id.LayoutButtonPlan);
        emptyLikesList = view.findViewById(R.id.empty_likes_list);
        stub = view.findViewById(R.id.likeHeader);
        buyButton = view.findViewById(R.id.buy_plan);
        recyclerView = view.findViewById(R.id.likesActivityRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        userName = stub.findViewById(R.id.likeUserName);
        superLikeMessage = stub.findViewById(R.id.likeSuperLikeMessage);
        userCompatibility = stub.findViewById(R.id.likeUserCompatibility);
        userImage = stub.findViewById(R.id.likeUserImage);

        btnLike = stub.findViewById(R.id.btnLike);
        btnDislike = stub.findViewById(R.id.btnDislike);

        buyButton.setOnClickListener((v) -> {
                PlanFragment planDialogFragment = new PlanFragment();
                planDialogFragment.setArguments(new Bundle());
                planDialogFragment.show(getActivity().getSupportFragmentManager(),"PlanFragment");
        });
    }

    private void setupHeader() {
        // Paid users get every like in the list, so the single-card header is hidden and
        // forgotten.
        if (paid) {
            stub.setVisibility(View.GONE);
            hasLikeHeader = false;
            currentAvailableUser = null;
            return;
        }
        final UserLike firstActive = UserLike.getFirstActive();
        if (firstActive == null) {
            hasLikeHeader = false;
            stub.setVisibility(View.GONE);
        } else {
            // The same like is already on screen with its listeners bound, so nothing is redone.
            if (currentAvailableUser != null && currentAvailableUser.getId().equals(firstActive.getId())) {
                return;
            }
            currentAvailableUser = firstActive;
            hasLikeHeader = true;
            stub.setVisibility(View.VISIBLE);
            userName.setText(firstActive.getUser().getName());
            userCompatibility.setText(firstActive.getScore().toString().concat(" %"));

            if (firstActive.getSuperLikeMessage() == null || firstActive.getSuperLikeMessage().isEmpty()){
                superLikeMessage.setVisibility(View.GONE);
            } else {
                superLikeMessage.setVisibility(View.VISIBLE);
                superLikeMessage.setText(firstActive.getSuperLikeMessage());
            }
            //gets the user's age
            String diff = DateUtil.getTimeDifference(firstActive.getUser().getDateBirth(),getActivity().getApplicationContext());
            // The first whitespace-separated token of the time difference is read as a day count.
            String[] parts = diff.split("\\s+");
            Integer diffInDays = Integer.valueOf(parts[0]);
            // Integer division gives whole years, for example 10000 days / 365 = 27.
            Integer totalAge = Integer.valueOf((int) Math.floor(diffInDays / 365));
            DateRelationCalculator dateRelationcalculator;
            dateRelationcalculator = new DateRelationCalculator(firstActive.getUser().getDateBirth(),this.appUser.getDateBirth());
            dateRelationcalculator.calculate();
            //gets signs and calculate
            String compatibility = SignMessages.getTextForSign(dateRelationcalculator.getSignoSolData2(),dateRelationcalculator.getSignoJupiterData2(),
                    dateRelationcalculator.getSignoMarteData2(),dateRelationcalculator.getSignoVenusData2(),getActivity());
            PhotosAPI.loadProfilePictureWithPicasso(getActivity(), userImage, firstActive.getUser().getUserId());
            // Like and dislike both remove this user from likes, differing only in the boolean,
            // then hide the card and clear currentAvailableUser so the next setupHeader can show
            // another like.
            btnLike.setOnClickListener((v) -> {
                LikeUtil.INSTANCE.removeUserFromList(getActivity(), likes, firstActive, true);
                stub.setVisibility(View.GONE);
                currentAvailableUser = null;
            });
            btnDislike.setOnClickListener((v) -> {
                LikeUtil.INSTANCE.removeUserFromList(getActivity(), likes, firstActive, false);
                stub.setVisibility(View.GONE);
                currentAvailableUser = null;
            });

            // Built once per header card and captured by the image click listener below.
            DataDosCartoes cartoes = new DataDosCartoes(firstActive.getUser().getName(),totalAge,
                    String.valueOf(firstActive.getUser().getUserId()),null,null,firstActive.getScore().intValue(),new ArrayList<>(),compatibility,
                    firstActive.getUser().getPhrase(),dateRelationcalculator,null,firstActive.getUser().getStature());

            userImage.setOnClickListener((v) ->  {
                Intent intent = new Intent(getActivity(),ProfileFullScreenActivity.class);
                GsonBuilder gsonbuilder = new GsonBuilder();
                // Final, transient and static fields are left out of the JSON, and dates use the
                // same pattern the rest of the app parses.
                Gson gson = gsonbuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
                String json = gson.toJson(cartoes);
                intent.putExtra("profile",json);
                startActivity(intent);
            });

        }
    }

    public void reloadDataList(){
        // setupHeader runs first so hasLikeHeader is current, and setUpAdapter runs before likes
        // is read below.
        setupHeader();
        setUpAdapter();
        adapter.notifyDataSetChanged();
        buttonLayout.setVisibility(paid ? View.GONE : View.VISIBLE);
        if(likes.size() <= 0 && !hasLikeHeader)
            emptyLikesList.setVisibility(View.VISIBLE);
        else
            emptyLikesList.setVisibility(View.GONE);
        if (countListener != null) {
            // The list size wins when non-empty; otherwise the header counts as one like, for
            // example zero rows with a header gives 1 and neither gives 0.
            countListener.onLikesCountChanged(likes.size() > 0 ? likes.size() : (hasLikeHeader ? 1 : 0));
        }
    }

    public void setUpList(){
        PaymentService.INSTANCE.paid((b, e) -> {
            paid = b;
            // When the server's answer differs from the stored flag, the local like rows and the
            // session are updated before reloading, so setUpAdapter's session check matches the
            // paid field.
            if (paid != sessionManager.getPaid()) {
                UserLike.updatePayment(b);
                sessionManager.updatePayment(b);
            }
            reloadDataList();
            return Unit.INSTANCE;
        });
    }

    private void setUpAdapter(){
        // Unpaid users see only inactive likes here, since the first active like goes in the
        // header.
        if (sessionManager.getPaid())
            likes = UserLike.findAll();
        else
            likes = UserLike.findAllInactive();
        // The adapter is created once and attached; later reloads only replace its data.
        if (adapter == null) {
            adapter = new LikeAdapter(likes, appUser, getActivity());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.clearData();
            adapter.setData(likes);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            countListener = (MainActivity) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag keeps the bus from being registered or unregistered twice.
        if (!busRegistered) {
            PaymentBus.getInstance().register(this);
            busRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (busRegistered) {
            PaymentBus.getInstance().unregister(this);
            busRegistered = false;
        }
    }

    @Subscribe
    public void onPayment(PaymentNotification notification) {
        // This value is overwritten by the fresh PaymentService answer that setUpList requests.
        paid = notification.isSuccess();
        setUpList();
    }
}
