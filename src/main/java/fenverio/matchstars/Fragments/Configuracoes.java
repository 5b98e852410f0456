/*
 * Settings hub that shows the user's profile photo and name from the session and opens sub
 * screens, the help page or a Facebook share dialog. The view is filled in onResume rather than
 * onCreateView, so returning from a sub screen, such as after a photo upload, reloads the photo
 * and name. The SessionManager comes from the host activity, which must implement
 * SessionManagerInterface. The profilePhotoLink key is read to clear Picasso's cached copy and
 * rewritten by the photo callbacks. Sub screens open as a SubFragmentActivity chosen by the
 * fragmentId extra.
 */
package fenverio.matchstars.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Interfaces.SessionManagerInterface;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.PhotosAPI;

public class Configuracoes extends Fragment {

    /**
     * Used both as the help page and as the shared link.
     */
    private static final String SHARE_URL = "http://www.company.example/";

    private SessionManager sessionManager;

    // --------------------------------------------------------------------------------------------------------
    // -------------------------------------------LIFE CYCLE---------------------------------------------------
    // --------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuracoes, container, false);
        // Fetched here as well as in onAttach. Either way the host must implement
        // SessionManagerInterface.
        sessionManager = ((SessionManagerInterface) getActivity()).getSessionManager();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            configureView(getView());
        }
    }

    private void configureView(View view) {
        // id must be a numeric string for Long.parseLong below, and userName must be present for
        // toUpperCase.
        final String id = sessionManager.getUserInfo("id"),
                name = sessionManager.getUserInfo("userName");

        final CircularImageView mProfileImage = view.findViewById(R.id.configuracoesProfileImage);
        final ImageView userImageBackground = view.findViewById(R.id.configuracoesUserImageBackground);

        String currentPhotoLink = sessionManager.getUserInfo("profilePhotoLink");
        // Dropping Picasso's cached copy of the stored link forces a fresh download, so a photo
        // replaced under the same URL shows its new content.
        if(currentPhotoLink != null && !currentPhotoLink.isEmpty()) {
            Picasso.with(getActivity())
                    .invalidate(currentPhotoLink);
        }

        // The callback reports whether the picture came from Facebook or from the app's API. In
        // both cases the link is stored and drawn as the background.
        PhotosAPI.loadProfilePictureWithPicasso(getActivity(), mProfileImage, Long.parseLong(id), false, new PhotosAPI.RequestPhotoProfileCallback() {
            @Override
            public void onFinishWithFacebookPhoto(String pictureUrl) {
                // Stored so the next onResume invalidates this link. Both branches bypass the
                // memory and network caches, so the image is always downloaded afresh.
                sessionManager.putKey("profilePhotoLink", pictureUrl);
                Picasso.with(getActivity())
                        .load(pictureUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(userImageBackground);
            }

            @Override
            public void onFinishWithApiPhoto(String pictureUrl) {
                sessionManager.putKey("profilePhotoLink", pictureUrl);
                Picasso.with(getActivity())
                        .load(pictureUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(userImageBackground);
            }

            @Override
            public void onError() {

            }
        });

        TextView mUserName = view.findViewById(R.id.configuracoesUserName);
        mUserName.setText(name.toUpperCase());

        // Each button is one included layout with an icon, title and hint. setUpCustomButton fills
        // it and returns the same view, so the click handler can be chained.
        setUpCustomButton(view.findViewById(R.id.configuracoesProfileButton),
                R.drawable.baseline_person_white_36,
                getString(R.string.edit_profile).toUpperCase(),
                getString(R.string.edit_profile_hint))
                .setOnClickListener((v) -> goToSubFragment(UserProfileFragment.ID, getString(R.string.edit_profile)));

        setUpCustomButton(view.findViewById(R.id.configuracoesDiscoveryButton),
                R.drawable.icon_preferences_36dp,
                getString(R.string.discovery_preferences).toUpperCase(),
                getString(R.string.discovery_preferences_desc))
                .setOnClickListener((v) -> goToSubFragment(DiscoveryFragment.ID, getString(R.string.discovery_preferences)));

        setUpCustomButton(view.findViewById(R.id.configuracoesAppSettingsButton),
                R.drawable.icon_app_settings_36dp,
                getString(R.string.app_settings).toUpperCase(),
                getString(R.string.app_settings_desc))
                .setOnClickListener((v) -> goToSubFragment(SettingFragment.ID, getString(R.string.app_settings)));

        setUpCustomButton(view.findViewById(R.id.configuracoesPayments),
                R.drawable.icon_star,
                getString(R.string.app_payments).toUpperCase(),
                getString(R.string.app_settings_payments_desc))
                .setOnClickListener((v) -> goToSubFragment(PaymentFragment.ID, getString(R.string.app_payments)));

        setUpCustomButton(view.findViewById(R.id.configuracoesHelpButton),
                R.drawable.icon_help_36dp,
                getString(R.string.help).toUpperCase(),
                getString(R.string.help_desc))
                .setOnClickListener((v) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_URL))));

        setUpCustomButton(view.findViewById(R.id.configuracoesShareButton),
                R.drawable.icon_share_36dp,
                getString(R.string.share).toUpperCase(),
                getString(R.string.share_desc))
                .setOnClickListener((v) -> shareWithFB());

    }

    /**
     * Método que realiza o comparilhamento via Facebook
     */
    private void shareWithFB() {
        // Link content with a localized title and description, which ShareDialog.show displays
        // from this fragment.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(SHARE_URL))
                .setContentDescription(getString(R.string.share_description))
                .setContentTitle(getString(R.string.share_title))
                .build();

        // Show facebook ShareDialog
        ShareDialog.show(this, content);
    }


    /**
     * fragmentId picks the screen SubFragmentActivity shows and activityTitle sets its title.
     * AlbumImages uses the same keys.
     */
    private void goToSubFragment(int fragmentID, String title) {
        Intent intent = new Intent(getActivity(), SubFragmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentId", fragmentID);
        bundle.putString("activityTitle", title);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    private View setUpCustomButton(View view, int iconId, String title, String hint) {
        // The child views are looked up inside the given button, not the fragment root, so the
        // same ids repeat across all six buttons.
        ImageView configButtonIcon = view.findViewById(R.id.customConfigButtonIcon);
        TextView configButtonText = view.findViewById(R.id.customConfigButtonText);
        TextView configButtonHint = view.findViewById(R.id.customConfigButtonHint);
        configButtonIcon.setImageResource(iconId);
        configButtonText.setText(title);
        configButtonHint.setText(hint);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set at attach time so sessionManager exists before onCreateView runs.
        sessionManager = ((SessionManagerInterface) getActivity()).getSessionManager();
    }
}
