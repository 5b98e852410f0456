/*
 * Shows one profile full screen as a dialog: a photo pager with bullet indicators, name, distance,
 * country, phrase, stature, compatibility texts and bars, plus like, dislike, super-like, report
 * and block actions. newInstance stores the profile and the card's on-screen geometry in the
 * arguments. onCreateView then reads the profile, binds views, builds the pager, bullets, texts
 * and scores in that order, and runs the enter transition only on a fresh creation. The transition
 * measures the final layout, starts each view at the card's position and size, and animates it to
 * its own place; the exit reverses this and then dismisses. Choices reach the target fragment
 * through ProfileFullScreenCallback, delayed until the exit animation has run.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fenverio.matchstars.Adapters.DataDosCartoes;
import fenverio.matchstars.Adapters.PagerAdapter;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.ReportUserBottonSheetDialog;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.BundleForAnimation;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.servico.UserAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;

/**
 * Its fields are shared state: the setup methods fill the view references and profile,
 * animateTransition fills the deltas and scales, and runAnimation, runExitAnimation and the page
 * listener read them afterwards.
 */
public class ProfileFullScreenFragment extends DialogFragment implements Serializable{


    TextView resultsActivityFieldScore1;
    TextView resultsActivityFieldScore2;
    TextView resultsActivityFieldScore3;
    TextView resultsActivityFieldScore4;
    TextView resultsActivityFieldScore5;

    /**
     * Filled by setUpScores from the calculator, each rounded to a whole number.
     */
    ProgressBar progressBarField1;
    ProgressBar progressBarField2;
    ProgressBar progressBarField3;
    ProgressBar progressBarField4;
    ProgressBar progressBarField5;
    private SessionManager sessionManager;

    /**
     * Read from the arguments in getProfileInfo, which has to run before every other setup step
     * because they all dereference it.
     */
    DataDosCartoes pessoa;
    /**
     * Stays null when getCalc throws in setUpViews; setUpScores then returns without touching the
     * bars.
     */
    private DateRelationCalculator results;

    ViewPager viewPager;
    PagerAdapter adapter;

    LinearLayout bulletParent;
    /**
     * One indicator per photo, filled by setUpBulletCount; it is left empty when there is only one
     * photo.
     */
    ArrayList<ImageView> bullets;

    RelativeLayout topBar;
    LinearLayout bottomBar;
    TextView score;
    TextView dizeres;
    TextView phrase;
    TextView compatib;
    TextView nome;
    TextView distancia;
    TextView cidade;
    TextView stature;
    String photoLinkSelected;
    TextView country;

    LinearLayout backgroundDegrade;
    RelativeLayout backgroundAnimated;
    ImageButton like;
    ImageButton dislike;
    ImageButton superLike;
    ImageButton block;
    ImageButton report;
    ImageButton back;
    ScrollView scrollView;

    /**
     * Scratch values recomputed on every onPageScrolled call from the swipe fraction; they are not
     * kept between pages.
     */
    int vermelhoOffset;
    int verdeOffset;
    int azulOffset;
    int alphaOffset;
    float sizeOffset;

    /**
     * Look of the bullet for the current photo: opaque white tint at half scale.
     */
    private static final int vermelhoSelected = 255;
    private static final int verdeSelected = 255;
    private static final int azulSelected = 255;
    private static final int alphaSelected = 255;
    private static final float sizeSelected = 0.5f;

    /**
     * Look of the other bullets: translucent light grey at 0.4 scale; the page listener blends
     * between these two sets.
     */
    private static final int vermelhoOther = 205;
    private static final int verdeOther = 205;
    private static final int azulOther = 205;
    private static final int alphaOther = 95;
    private static final float sizeOther = 0.4f;

    /**
     * Milliseconds. exitDuration also serves as the delay before dismiss and before the like,
     * dislike and super-like callbacks, so those fire after the views have moved back.
     */
    final int enterDuration = 550;
    final int exitDuration = 400;

    /**
     * previousPosition is the card geometry passed in the arguments; newPosition is the geometry
     * measured on this screen just before the first draw.
     */
    BundleForAnimation previousPosition;
    BundleForAnimation newPosition;

    boolean firstTime = true;

    /**
     * Each delta is card minus final position and each scale is card size over final size, so
     * applying them as translation and scale draws a view exactly over the card.
     */
    int imageLeftDelta;
    int imageTopDelta;
    float imageWidthScale;
    float imageHeightScale;

    int nameLeftDelta;
    int nameTopDelta;
    float nameWidthScale;
    float nameHeightScale;

    int distanceLeftDelta;
    int distanceTopDelta;
    float distanceWidthScale;
    float distanceHeightScale;

    int countryLeftDelta;
    int countryTopDelta;
    float countryWidthScale;
    float countryHeightScale;

    /**
     * Screen Y of both bars in their final layout; the enter and exit animations place the bars
     * relative to these values.
     */
    int topBarY;
    int bottomBarY;



    /**
     * MULTIPLY lets the white bullet drawable take on the tint colour and alpha.
     */
    private final PorterDuff.Mode modo = PorterDuff.Mode.MULTIPLY;
    private ReportUserBottonSheetDialog sheet;

    Handler uiHandler;

    /**
     * Set in onAttach from the target fragment; the action buttons and page changes report through
     * it.
     */
    ProfileFullScreenCallback callback;

    public ProfileFullScreenFragment()
    {}

    /**
     * Both values go in as Serializable under "profile" and "animation", the keys read back by
     * getProfileInfo and animateTransition.
     */
    public static ProfileFullScreenFragment newInstance(DataDosCartoes pessoa, BundleForAnimation animation){
        ProfileFullScreenFragment frag = new ProfileFullScreenFragment();
        Bundle args = new Bundle();
        args.putSerializable("profile",pessoa);
        args.putSerializable("animation",animation);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Sets up the enter transition; it has to wait for layout because positions and sizes are zero
     * until the views are measured.
     */
    private void animateTransition()
    {



        previousPosition=(BundleForAnimation)getArguments().getSerializable("animation");

        // A pre-draw listener runs after layout but before the first frame, so the views can be
        // moved to their starting state without ever showing their final place first.
        viewPager.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removed straight away so the measuring and the animation run once, not
                        // on every frame.
                        viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                        int[] newSystemViewPagerposition = new int[2]; //coordenadas do layout atual
                        int[] newSystemNamePosition =  new int[2]; // coordenadas do texto atual
                        int[] newSystemDistancePosition =  new int[2]; // coordeanadas do texto atual
                        int[] topBarPosition = new int[2];
                        int[] bottomBarPosition = new int[2];
                        int[] countrySystemCorrdinates =  new int[2]; // coordeanadas do texto atual

                        topBar.getLocationOnScreen(topBarPosition);
                        bottomBar.getLocationOnScreen(bottomBarPosition);

                        viewPager.getLocationOnScreen(newSystemViewPagerposition); // pega coordenadas da imagem e grava no newSystemViewPagerposition
                        nome.getLocationOnScreen(newSystemNamePosition); //
                        distancia.getLocationOnScreen(newSystemDistancePosition);
                        country.getLocationOnScreen(countrySystemCorrdinates);

                        // Argument order is image, name, distance and country, each as left, top,
                        // width and height, matching the getters used below.
                        newPosition = new BundleForAnimation(newSystemViewPagerposition[0],newSystemViewPagerposition[1],
                                viewPager.getWidth(),viewPager.getHeight(),
                                newSystemNamePosition[0],newSystemNamePosition[1],nome.getWidth(),
                                nome.getHeight(),
                                newSystemDistancePosition[0],newSystemDistancePosition[1],distancia.getWidth(),
                                distancia.getHeight(),
                                countrySystemCorrdinates[0],countrySystemCorrdinates[1],country.getWidth(),
                                country.getHeight()
                        );

                        topBarY = topBarPosition[1];
                        bottomBarY = bottomBarPosition[1];

                        // espaco deltaX - diferenca em X do layout antigo para o atual (Objetivo: transladar este objeto imaginario (topdelta + delta)X para a posicao correta
                        nameLeftDelta = previousPosition.getNameLeft()-newPosition.getNameLeft();
                        nameTopDelta = previousPosition.getNameTop()-newPosition.getNameTop();
                        nameWidthScale = (float)previousPosition.getNameWidth()/(float)newPosition.getNameWidth();
                        nameHeightScale = (float)previousPosition.getNameHeight()/(float)newPosition.getNameHeight();

                        distanceLeftDelta = previousPosition.getDistanceLeft()-newPosition.getDistanceLeft();
                        distanceTopDelta = previousPosition.getDistanceTop()-newPosition.getDistanceTop();
                        distanceWidthScale = (float)previousPosition.getDistanceWidth()/(float)newPosition.getDistanceWidth();
                        distanceHeightScale = (float)previousPosition.getDistanceHeight()/(float)newPosition.getDistanceHeight();

                        imageLeftDelta = previousPosition.getImageLeft()-newPosition.getImageLeft();
                        imageTopDelta = previousPosition.getImageTop()-newPosition.getImageTop();
                        // For example, a 300 px wide card photo and a 1080 px wide pager give a
                        // scale of about 0.278.
                        imageWidthScale = (float)previousPosition.getImageWidth()/(float)newPosition.getImageWidth();
                        imageHeightScale = (float)previousPosition.getImageHeight()/(float)newPosition.getImageHeight();

                        countryLeftDelta = previousPosition.getCountryLeft() - newPosition.getCountryLeft();
                        countryTopDelta = previousPosition.getCountryTop() - newPosition.getCountryTop();
                        countryWidthScale = (float)previousPosition.getCountryWidth()/(float)newPosition.getCountryWidth();
                        countryHeightScale = (float)previousPosition.getCountryHeight()/(float)newPosition.getCountryHeight();

                        // Called inside the listener so the start values are set before this first
                        // frame is drawn.
                        runAnimation();

                        // Returning true lets the frame draw, now with the views already in their
                        // starting state.
                        return true;
                    }
                });



    }

    /**
     * Sets the five bars from the calculator; Math.round turns a score such as 63.6 into progress
     * 64.
     */
    private void setUpScores()
    {
        if (results == null)
            return;
        progressBarField1.setProgress( Math.round(results.getScoreJupiterMarte()));
        progressBarField2.setProgress(Math.round(results.getScoreMarteSol()));
        progressBarField3.setProgress(Math.round(results.getScoreSolJupiter()));
        progressBarField4.setProgress(Math.round(results.getScoreVenusMarte()));
        progressBarField5.setProgress(Math.round(results.getScoreVenusSol()));
    }

    /**
     * Places each view at its card state and then animates it back to identity, which is its real
     * layout position.
     */
    private void runAnimation() {

        // Pivot at the top-left corner so scaling keeps the left and top edges fixed, which is
        // what the left and top deltas assume.
        viewPager.setPivotX(0);
        viewPager.setPivotY(0);
        viewPager.setScaleX(imageWidthScale);
        viewPager.setScaleY(imageHeightScale);
        viewPager.setTranslationX(imageLeftDelta);
        viewPager.setTranslationY(imageTopDelta);


        nome.setPivotX(0);
        nome.setPivotY(0);
        nome.setScaleX(nameWidthScale);
        nome.setScaleY(nameHeightScale);
        nome.setTranslationX(nameLeftDelta);
        nome.setTranslationY(nameTopDelta);

        distancia.setPivotX(0);
        distancia.setPivotY(0);
        distancia.setScaleX(distanceWidthScale);
        distancia.setScaleY(distanceHeightScale);
        distancia.setTranslationX(distanceLeftDelta);
        distancia.setTranslationY(distanceTopDelta);

        country.setPivotX(0);
        country.setPivotY(0);
        country.setScaleX(countryWidthScale);
        country.setScaleY(countryHeightScale);
        country.setTranslationX(countryLeftDelta);
        country.setTranslationY(countryTopDelta);


        // The gradient gets the photo's deltas so it stays over the photo throughout the
        // animation.
        backgroundDegrade.setPivotX(0);
        backgroundDegrade.setPivotY(0);
        backgroundDegrade.setScaleX(imageWidthScale);
        backgroundDegrade.setScaleY(imageHeightScale);
        backgroundDegrade.setTranslationX(imageLeftDelta);
        backgroundDegrade.setTranslationY(imageTopDelta);

        // para top bar sera mudado somente o Y

        topBar.setPivotY(0);
        // Starts the top bar one bar height above its final Y, so it drops into place.
        topBar.setY(topBarY-topBar.getHeight()); // y inicial fica acima da coordenada final// y final

        // para bottom bar sera mudado somente o Y
        bottomBar.setTranslationY(500); // y inicial fica abaixo da coordenada final// y final


        // inicao da animacao
        backgroundAnimated.setAlpha(0f);
        // Alpha is set to zero before the view is shown so it fades in rather than flashing at
        // full opacity.
        backgroundAnimated.setVisibility(View.VISIBLE);
        // Bullets are hidden at first and only fade in once the photo has mostly arrived.
        bulletParent.setAlpha(0);


        // definicoes de animacao (Alpha + Item)
        backgroundAnimated.animate().setDuration(157).alpha(1); // animacao de alpha do fundo
        // Overshoot makes the bars, pager and gradient go slightly past their target and settle
        // back; the text views use the default interpolator.
        topBar.animate().setDuration(enterDuration).y(topBarY).setInterpolator(new OvershootInterpolator());
        bottomBar.animate().setDuration(enterDuration).translationY(0).setInterpolator(new OvershootInterpolator());
        viewPager.animate().setDuration(enterDuration).scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator());
        backgroundDegrade.animate().setDuration(enterDuration).scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator());
        nome.animate().setDuration(enterDuration).scaleX(1).scaleY(1).translationX(0).translationY(0);
        distancia.animate().setDuration(enterDuration).scaleX(1).scaleY(1).translationX(0).translationY(0);
        country.animate().setDuration(enterDuration).scaleX(1).scaleY(1).translationX(0).translationY(0);
        // After 220 ms the bullets fade in over enterDuration/2, which is 275 ms.
        new Handler().postDelayed( // cria um novo handle e post um delay em ms e logo em seguida executa a funcao que esta dentro do run
                () -> bulletParent.animate().setDuration(enterDuration/2).alpha(1),// posicao final do alpha é 1

                220); // aguarda antes de mostrar os bullets

    }

    /**
     * Sends each view back to the card geometry stored by animateTransition, then dismisses the
     * dialog after exitDuration.
     */
    private void runExitAnimation()
    {
        // Bullets vanish first, in 266 ms, ahead of the 400 ms movement.
        bulletParent.animate().setDuration(266).alpha(0); // altera o valor dos bullets (alpha = transparencia) para 0 (totalmente transaprente)
        // The fade lasts 600 ms, longer than exitDuration, so dismiss at 400 ms ends it before it
        // reaches zero.
        backgroundAnimated.animate().setDuration(600).alpha(0); // animacao de alpha do fundo

        // definicoes de animacao (Alpha + Posicao Y+ Interpolador)
        topBar.animate().setDuration(exitDuration).y(topBarY - topBar.getHeight()).setInterpolator(new AccelerateInterpolator());
        // definicoes de animacao (Alpha + Posicao Final no Y+ Interpolador)
        bottomBar.animate().setDuration(exitDuration).y(bottomBarY + bottomBar.getHeight()).setInterpolator(new AccelerateInterpolator());
        // definicoes de animacao (Escala de volta ao tamanho do cartao + Translada 0 para 'imageLeftDelta'
        // + Translada 0 para 'imageTopDelta' + Interpolador)
        viewPager.animate().setDuration(exitDuration).scaleX(imageWidthScale).scaleY(imageHeightScale).translationX(imageLeftDelta)
                .translationY(imageTopDelta).setInterpolator(new AccelerateInterpolator());
        // Same values as the pager so the gradient shrinks back together with the photo.
        backgroundDegrade.animate().setDuration(exitDuration).scaleX(imageWidthScale).scaleY(imageHeightScale).translationX(imageLeftDelta)
                .translationY(imageTopDelta).setInterpolator(new AccelerateInterpolator());

        nome.animate().setDuration(exitDuration).scaleX(nameWidthScale).scaleY(nameHeightScale).translationX(nameLeftDelta)
                .translationY(nameTopDelta);
        distancia.animate().setDuration(exitDuration).scaleX(distanceWidthScale).scaleY(distanceHeightScale).translationX(distanceLeftDelta)
                .translationY(distanceTopDelta);
        // The dismiss posted next uses exitDuration, so it runs when these 400 ms animations
        // finish.
        country.animate().setDuration(exitDuration).scaleX(countryWidthScale).scaleY(countryHeightScale).translationX(countryLeftDelta)
                .translationY(countryTopDelta);

        // agenda final do metodo
        new Handler().postDelayed(this::dismiss,
                exitDuration);
    }

    /**
     * Fills the texts from the profile and wires the buttons; findViews must have run first
     * because sheet and every view reference are set there.
     */
    private void setUpViews()
    {
        // Back goes through the same scroll-up and exit sequence as the hardware back key.
        back.setOnClickListener( v -> onBackPressed());

        nome.setText(pessoa.getName()+", "+pessoa.getAge());
        distancia.setText(getString(R.string.distance)+": "+pessoa.getDistance()+"Km");
        // For example, a score of 72.6 shows as "73%".
        score.setText( String.valueOf(Math.round(pessoa.getScore()))+"%");
        cidade.setText("Belo Horizonte");
        country.setText(pessoa.getCountry());

        // Timing after a tap: the exit starts at 100 ms, likePerson runs at 400 ms, and dismiss
        // runs at 500 ms, so the callback fires while the dialog is still closing.
        like.setOnClickListener(v -> {
            onBackPressed();
            new Handler().postDelayed(() -> callback.likePerson(),exitDuration);
        });


        dislike.setOnClickListener(v -> {
            onBackPressed();
            new Handler().postDelayed(()->callback.dislikePerson(),exitDuration);
        });

        superLike.setOnClickListener(v -> {
            onBackPressed();
            new Handler().postDelayed(()->callback.superLike(),exitDuration);
        });


        dizeres.setText(pessoa.getDizeres());
        // getCompatib maps the same score to a word label.
        compatib.setText(getCompatib(pessoa.getScore()));

        // The phrase is shown in quotes only when it is non-null and not empty; otherwise it takes
        // no space.
        if (pessoa.getPhrase() != null && pessoa.getPhrase().length() > 0) {
            phrase.setText("\""+pessoa.getPhrase()+"\"");
            phrase.setVisibility(View.VISIBLE);
        }
        else phrase.setVisibility(View.GONE);

        // Formatted with Locale.US and two decimals so the separator is always a dot, e.g. 1.8
        // becomes "1.80m"; a missing or non-positive value hides the view.
        if (pessoa.getStature() != null && pessoa.getStature() > 0)
            stature.setText(getString(R.string.altura)+": "+String.format(Locale.US,"%.2f", pessoa.getStature())+"m");
        else
            stature.setVisibility(View.GONE);

        // Objeto que Calcula Compatibilidade Numerica entre 2 usuarios
        try {
            // If getCalc throws, the exception is only logged and the scores stay at zero.
            results = pessoa.getCalc();
        }
        catch (Exception e)
        {
            Log.e("Calculator", e.toString());
        }
        // The text chosen in the sheet becomes the reason sent by sendReport.
        sheet.setOnChooseListener((which, text) -> sendReport(text));
        block.setOnClickListener(v -> blockUser());

        // Prints "null" when getCalc threw, which matches the early return in setUpScores.
        Log.d("Results", String.valueOf(results));
    }

    /**
     * Returns the compatibility textual value based on score numerical value
     * @param score 0 to 100
     * @return textual compatibility value
     */
    private String getCompatib(float score)
    {
        // Bands of 20 with the lower bound inclusive, e.g. 59.9 is Regular and 60 is high; 80 and
        // above, and any value the checks above do not catch, get very_high.
        if (score >= 0 && score < 20)
            return getString(R.string.very_low);
        if (score >= 20 && score < 40)
            return getString(R.string.low);
        if (score >= 40 && score < 60)
            return getString(R.string.Regular);
        if (score >= 60 && score < 80)
            return getString(R.string.high);
        return getString(R.string.very_high);
    }




    private void getProfileInfo()
    {
        // The profile must be in the arguments under "profile", as newInstance puts it.
        pessoa = (DataDosCartoes)getArguments().getSerializable("profile");
        // The first photo is the starting selection; onPageSelected replaces it as the user
        // swipes.
        photoLinkSelected = pessoa.getFotos().get(0).getUrl();
    }

    /**
     * Binds every view reference and creates the report sheet.
     */
    private void findViews(View root)
    {
        viewPager = root.findViewById(R.id.viewPager);
        topBar = root.findViewById(R.id.topBar);
        bottomBar = root.findViewById(R.id.bottonBar);

        score = root.findViewById(R.id.textScore);
        dizeres = root.findViewById(R.id.textDizeres);
        phrase = root.findViewById(R.id.textPhrase);
        compatib = root.findViewById(R.id.textCompatib);
        nome = root.findViewById(R.id.textName);
        cidade = root.findViewById(R.id.textCity);
        distancia = root.findViewById(R.id.textDistance);
        stature = root.findViewById(R.id.textStature);

        bulletParent  = root.findViewById(R.id.layoutBulletParent);

        back = root.findViewById(R.id.btnBack);
        like = root.findViewById(R.id.btnLike);
        dislike = root.findViewById(R.id.btnDislike);
        superLike = root.findViewById(R.id.btnSuperLike);


        backgroundDegrade = root.findViewById(R.id.backgroundDegrade);
        backgroundAnimated = root.findViewById(R.id.backGroundWithAnimation);

        scrollView = root.findViewById(R.id.scrollView);

        country = root.findViewById(R.id.textCountry);

        block = root.findViewById(R.id.btnBlock);
        report = root.findViewById(R.id.btnReport);
        // The listener reads sheet only when clicked, so assigning it on the next line still
        // works.
        report.setOnClickListener( v -> sheet.showBottomSheet());
        sheet = new ReportUserBottonSheetDialog(getActivity().getLayoutInflater(), getContext());

        resultsActivityFieldScore1 = root.findViewById(R.id.resultsActivityFieldScore1);
        resultsActivityFieldScore2 = root.findViewById(R.id.resultsActivityFieldScore2);
        resultsActivityFieldScore3 = root.findViewById(R.id.resultsActivityFieldScore3);
        resultsActivityFieldScore4 = root.findViewById(R.id.resultsActivityFieldScore4);
        resultsActivityFieldScore5 = root.findViewById(R.id.resultsActivityFieldScore5);
        progressBarField1 = root.findViewById(R.id.resultsActivityFieldProgress1);
        progressBarField2 = root.findViewById(R.id.resultsActivityFieldProgress2);
        progressBarField3 = root.findViewById(R.id.resultsActivityFieldProgress3);
        progressBarField4 =  root.findViewById(R.id.resultsActivityFieldProgress4);
        progressBarField5 =  root.findViewById(R.id.resultsActivityFieldProgress5);


    }

    /**
     * Asks for confirmation; only OK sends the report, with "block" as its reason.
     */
    private void blockUser()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(String.format("%s %s", getString(R.string.block_report),pessoa.getName()))
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    sendReport("block");
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Builds one page per photo, hooks the bullet animation to swiping, and opens on the active
     * photo.
     */
    private void setUpViewPagerAndAdapter()
    {
        // This listener reads bullets, which setUpBulletCount creates right after this method; no
        // page events arrive before then.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // No bullets exist for a single photo, so there is nothing to animate.
                if (bullets.size() == 0) return;

                // front is the page being left and behind is the next one; positionOffset goes
                // from 0 to 1 as the swipe moves toward behind.
                ImageView front = bullets.get(position);
                if (position != bullets.size()-1) {
                    ImageView behind = bullets.get(position + 1);

                    // At positionOffset 0.5 the colour offsets are -25, alpha -80 and size -0.05,
                    // so both bullets are argb(175,230,230,230) at scale 0.45; at 1.0 they have
                    // fully swapped looks.
                    vermelhoOffset = verdeOffset = azulOffset = (int)(-50*positionOffset);
                    alphaOffset = (int)(-160*positionOffset);
                    sizeOffset = positionOffset * (sizeOther - sizeSelected);

                    int colorSelected = Color.argb(alphaSelected + alphaOffset,vermelhoSelected + vermelhoOffset, verdeSelected + verdeOffset, azulSelected + azulOffset);
                    int colorNonSelected = Color.argb(alphaOther - alphaOffset, vermelhoOther - vermelhoOffset, verdeOther - verdeOffset, azulOther - azulOffset);

                    // mutate gives each bullet its own drawable state, so tinting one does not
                    // tint the others that share the bullet resource.
                    Drawable d1 = front.getDrawable().mutate();
                    Drawable d2 = behind.getDrawable().mutate();

                    front.setScaleX(sizeSelected + sizeOffset);
                    front.setScaleY(sizeSelected + sizeOffset);
                    behind.setScaleX(sizeOther - sizeOffset);
                    behind.setScaleY(sizeOther - sizeOffset);

                    d1.setColorFilter(colorSelected, modo);
                    d2.setColorFilter(colorNonSelected, modo);
                }
                else {
                    // On the last page there is no next bullet, so only the current one is tinted
                    // full white.
                    int colorSelected = Color.rgb(vermelhoSelected, verdeSelected, azulSelected);
                    Drawable d = front.getDrawable().mutate();
                    d.setColorFilter(colorSelected, modo);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the selected photo in step with the pager and tells the callback so the
                // card behind can show the same picture.
                photoLinkSelected = pessoa.getFotos().get(position).getUrl();
                callback.updateCardPicture(photoLinkSelected);

                // The bullet just before the new page is reset to the plain bullet image.
                int previousPosition = position-1;
                if (bullets != null) {
                    if (previousPosition >= 0 && previousPosition < bullets.size()) {
                        bullets.get(previousPosition).setImageResource(R.drawable.bullet);
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        // One ImageFragment per photo URL, in the same order as the profile's photo list.
        fragmentFotos = new ArrayList<>();
        for (int i = 0; i < pessoa.getFotos().size(); i++) {
            fragmentFotos.add(ImageFragment.newInstance(pessoa.getFotos().get(i).getUrl()));
        }
        // The child fragment manager ties the page fragments to this dialog's lifecycle.
        adapter = new PagerAdapter(getChildFragmentManager(), fragmentFotos);
        viewPager.setAdapter(adapter);

        // Opens on the photo whose URL equals the active one; with no match the pager stays on
        // page 0.
        for (int i = 0; i < pessoa.getFotos().size(); i++) {
            if (pessoa.getFotos().get(i).getUrl().equals(pessoa.getFotoAtiva())) {
                viewPager.setCurrentItem(i);
                break;
            }
        }

    }

    ArrayList<Fragment> fragmentFotos;
    /**
     * Needs adapter to be set, since the bullet count comes from its page count.
     */
    private void setUpBulletCount(LinearLayout layout)
    {
        bullets = new ArrayList<>();
        int count = adapter.getCount();

        // Cleared first so a repeated call does not add a second row of bullets.
        layout.removeAllViews();
        // With a single photo, bullets stays empty and the row stays blank; onPageScrolled relies
        // on that empty list.
        if (count == 1)
            return;

        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleX(0.5f);
            imageView.setScaleY(0.5f);
            imageView.setImageResource(R.drawable.bullet);
            bullets.add(imageView);
            layout.addView(imageView);
        }


        // Every bullet first gets the unselected look, then the one matching the active photo is
        // switched to the selected look, the same rule the pager uses for its opening page.
        for (int i = 0; i < pessoa.getFotos().size(); i++) {
            ImageView front = bullets.get(i);
            Drawable d = front.getDrawable().mutate();
            d.setColorFilter(Color.argb(alphaOther, vermelhoOther, verdeOther, azulOther), modo);
            front.setScaleX(sizeOther);
            front.setScaleY(sizeOther);

            if (pessoa.getFotos().get(i).getUrl().equals(pessoa.getFotoAtiva())) {
                d.setColorFilter(Color.argb(alphaSelected, vermelhoSelected, verdeSelected, azulSelected), modo);
                front.setScaleX(sizeSelected);
                front.setScaleY(sizeSelected);
            }

        }
    }

    // rola para o topo e depois executa a animacao de saida
    public void onBackPressed()
    {
        // Scrolls to the top first because the deltas were measured with the content unscrolled;
        // the exit runs 100 ms later so the scroll can finish.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        new Handler().postDelayed(
                () -> runExitAnimation(),
                100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles the back key on the dialog itself, since the dialog, not the activity, receives
        // key events while it is shown.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the key-down event starts the exit; the other events are consumed so one
                // press triggers it once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;
                onBackPressed();
                return true;
            }
            // Keys other than back pass through to the default handling.
            return false;
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the full_screen_dialog style make the dialog fill the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.full_screen_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to come before the dialog's content is set, so it is done before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.fragment_profile_full_screen, container, false);
        sessionManager = new SessionManager();

        // The order matters: the profile is needed by every later step, views before wiring, and
        // the adapter before the bullet count.
        getProfileInfo();
        findViews(root);
        setUpViewPagerAndAdapter();
        setUpBulletCount(bulletParent);
        setUpViews();
        setUpScores();

        // On a fresh creation only; after the view is recreated from saved state the enter
        // transition is not played again.
        if (savedInstanceState == null)
            animateTransition();

        return  root;
    }

    // cria um interface callback para comunicação
    public interface ProfileFullScreenCallback
    {
        void likePerson();
        void dislikePerson();
        void updateCardPicture(String picture);
        void superLike();
    }

    /**
     * Shows a spinner, asks UserAPI to block the profile with the given reason, and on success
     * closes the screen.
     */
    private void sendReport(String reason)
    {
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setIndeterminate(true);
        pd.show();
        UserAPI.INSTANCE.blockUser(pessoa.getId(), reason, serviceError -> {
            pd.dismiss();
            // The user may have cancelled the wait and closed the profile meanwhile.
            if (!isAdded())
                return Unit.INSTANCE;

            // A null serviceError means success and starts the exit sequence; any error shows a
            // connection message and keeps the profile open.
            if (serviceError == null)
                ProfileFullScreenFragment.this.onBackPressed();

            else {
                new AlertDialog.Builder(ProfileFullScreenFragment.this.getContext())
                        .setTitle(getString(R.string.errorConnection))
                        .setPositiveButton("OK", null)
                        .show();
            }
            // The callback is a Kotlin function type that returns Unit, so each path has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // tentei conectar a implementação da interface com a interface do callback
        // mostra msg de erro se for erro de conversão de Fragment.ClsssCast
        try {
            // The callback is taken from the target fragment, not from the activity; a cast
            // failure is only logged.
            callback = (ProfileFullScreenCallback)getTargetFragment();
        }
        catch (ClassCastException e)
        {
            Log.e("ProfileFullScreenFrag", "Fragment nao implementou o callback");
        }

    }

}
