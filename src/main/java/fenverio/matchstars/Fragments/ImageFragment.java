/*
 * Displays a single picture whose link comes from the fragment arguments. An empty link shows the
 * default person drawable at once. Otherwise Picasso loads the link with an animated placeholder,
 * and its callback hides the progress bar on success, or shows the person drawable on failure.
 */
package fenverio.matchstars.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.R;

public class ImageFragment extends Fragment {
    private static final String ARG_PICTURE_LINK = "picLink";

    private String pictureLink;

    private ImageView picture;
    private int counter = 0;

    /**
     * The link is kept in the arguments bundle, so it is still available when the system recreates
     * the fragment.
     */
    public static ImageFragment newInstance(String pictureLink) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICTURE_LINK, pictureLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pictureLink = getArguments().getString(ARG_PICTURE_LINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        picture = view.findViewById(R.id.imageFragment);

        // pictureLink stays null if the fragment was built without arguments, and this call then
        // throws, so instances must come from newInstance with a non-null link.
        if (pictureLink.isEmpty()) {
            picture.setImageResource(R.drawable.person);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
            Callback picassoCallback = new Callback() {
                @Override
                public void onSuccess() {
                    view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    Log.e("ImageFragment", "onErro Picasso");
                    picture.setImageResource(R.drawable.person);
                    view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            };

            // The callback fires only after the load finishes, which is when the progress bar is
            // hidden.
            Picasso.with(getActivity()).load(pictureLink).placeholder(R.drawable.loader_animated).into(picture, picassoCallback);
        }
        return view;
    }

}
