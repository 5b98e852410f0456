/*
 * Builds photo endpoint URLs on a fixed server and starts ServiceTask requests to list, upload,
 * replace and delete photos. It also loads profile pictures into an ImageView with Picasso. A load
 * resolves the URL from the application's urlsPhotoCache, then, for the logged-in user, the
 * session's stored link, then the default position-0 URL. If Picasso fails and the local BaseUser
 * is marked as coming from Facebook, it retries with a Facebook picture URL; otherwise it shows
 * the person drawable. Every URL tried is written back to urlsPhotoCache, so a Facebook URL that
 * replaced a failed one is used directly on later loads.
 */
package fenverio.matchstars.servico;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.FacebookUtil;
import fenverio.matchstars.Uteis.MatchStarsApplication;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;

public class PhotosAPI {

    /**
     * Path pieces combined in getProfilePhotoUrl, criarUrlPhotoPerfil, enviarFoto and deletarFoto.
     */
    public static final String PHOTOS_PATH = "/photos";
    public static final String GOTO_PHOTOS_PATH = "/goToPhotoUrlByPosition";
    public static final String DOWNLOAD_PHOTOS_PATH = "/downloadPhoto";

    /**
     * Lists userId's photos with GET; the session token goes in the "token" header.
     */
    public static AsyncTask obterFotos(Context context, String userId, String token, OnWebServiceCompleted webServiceCompleted) {


        StringBuffer urlStr = new StringBuffer().append("https://server.example").append("/users").append("/")
                .append(userId).append("/photos");

        // Returns the started task; the response reaches the caller through webServiceCompleted.
        return new ServiceTask(context,
                new ServiceInformation(urlStr.toString()),
                "GET",
                Service.CONTENT_JSON,
                webServiceCompleted).execute(new ServiceDataSent(token));
    }

    public static String getProfilePhotoUrl(String userId) {
        StringBuffer urlStr = new StringBuffer().append("https://server.example")
                .append(PhotosAPI.PHOTOS_PATH).append(PhotosAPI.GOTO_PHOTOS_PATH).append("/")
                .append(userId).append("/").append(0);

        return urlStr.toString();
    }

    public static String criarUrlPhotoPerfil(long userId) {
        return criarUrlPhotoPerfil(String.valueOf(userId));
    }

    public static String criarUrlPhotoPerfil(String userId) {
        StringBuffer urlStr = new StringBuffer().append("https://server.example")
                .append(PhotosAPI.PHOTOS_PATH).append(PhotosAPI.DOWNLOAD_PHOTOS_PATH).append("/")
                .append(userId).append("/").append(0);

        return urlStr.toString();
    }

    public static void loadProfilePictureWithPicasso(final Context context, final ImageView target, final long userId, final RequestPhotoProfileCallback callback) {
        // Defaults to using Picasso's memory and network caches.
        loadProfilePictureWithPicasso(context, target, userId, true, callback);
    }

    public static void loadProfilePictureWithPicasso(final Context context, final ImageView target, final long userId, boolean useCache, final RequestPhotoProfileCallback callback) {
        // The cached value may be a Facebook URL stored after an earlier failed load.
        String url = ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.get(userId);
        if (url==null) {
            // The stored "id" must parse as a long.
            if (Long.parseLong(new SessionManager().getUserInfo("id")) != userId) {
                url = getProfilePhotoUrl(String.valueOf(userId));
            } else {
                // For the logged-in user the session link wins; a null or empty link falls back to
                // the default position-0 URL.
                url = new SessionManager().getUserInfo("profilePhotoLink");
                if(url == null || url.length() <= 0) {
                    url = getProfilePhotoUrl(String.valueOf(userId));
                }
            }
        }

        final String finalUrl = url;

        ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.put(userId,finalUrl);

        BaseUser user = BaseUser.find(""+userId);
        // The Facebook fallback applies only when a local BaseUser exists and its getFromFacebook
        // is non-null and true.
        final boolean tryGetFromFacebook = user!=null && user.getFromFacebook() != null ? user.getFromFacebook() : false;

        final Picasso picasso = MatchStarsApplication.instance.picasso;
        RequestCreator requestCreator = picasso.with(context).load(finalUrl);

        // Disables reading and writing both the memory and the disk cache, forcing a fresh
        // download of this URL.
        if(!useCache) {
            requestCreator
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
        }

        // fit and centerCrop scale the image to the target's size; the loader drawable shows until
        // the load ends.
        requestCreator
                .fit()
                .centerCrop()
                .placeholder(R.drawable.loader_animated)
                .into(target, new Callback() {
            @Override
            public void onSuccess() {
                if(callback != null){
                    // Reports the URL that actually loaded.
                    callback.onFinishWithApiPhoto(finalUrl);
                }
            }

            @Override
            public void onError() {
                if (tryGetFromFacebook) {
                    final String faceUrl = FacebookUtil.getProfilePictureURLFromID(userId, true);

                    ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.put(userId,faceUrl);

                    picasso.with(context).load(faceUrl).fit().centerCrop().placeholder(R.drawable.loader_animated).into(target, new Callback() {
                        @Override
                        public void onSuccess() {
                            if(callback != null){
                                // A successful Facebook load is also reported through
                                // onFinishWithApiPhoto, with faceUrl.
                                callback.onFinishWithApiPhoto(faceUrl);
                            }
                        }

                        @Override
                        public void onError() {
                            // Both sources failed: show the default person image, then notify the
                            // callback.
                            target.setImageResource(R.drawable.person);
                            if(callback != null){
                                callback.onError();
                            }
                        }
                    });
                } else {
                    // No Facebook fallback for this user, so the default person image is shown
                    // straight away.
                    target.setImageResource(R.drawable.person);
                    if(callback != null){
                        callback.onError();
                    }
                }
            }
        });
    }

    /**
     * userId is unboxed to long, so it must not be null; no callback is passed.
     */
    public static void loadProfilePictureWithPicasso(final Context context, final ImageView target, final Long userId) {
        loadProfilePictureWithPicasso(context,target,userId,null);
    }

    /**
     * Unlike the callback variant, this skips the session lookup for the logged-in user and
     * reports nothing. Every image, including the person drawable shown on failure, goes through
     * the same transformation.
     */
    public static void loadProfilePictureWithPicassoWithTransformation(final Context context, final ImageView target, final long userId, final Transformation transformation) {
        String url = ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.get(userId);
        if (url==null) {
            url = getProfilePhotoUrl(String.valueOf(userId));
        }
        ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.put(userId,url);

        BaseUser user = BaseUser.find(""+userId);
        final boolean tryGetFromFacebook =user!=null && user.getFromFacebook() != null ? user.getFromFacebook() : false;

        final Picasso picasso = MatchStarsApplication.instance.picasso;
        picasso.with(context).load(url).fit().centerCrop().transform(transformation).placeholder(R.drawable.loader_animated).into(target, new Callback() {
            @Override
            public void onSuccess() {}
            @Override
            public void onError() {
                if (tryGetFromFacebook) {
                    String profilePictureURLFromID = FacebookUtil.getProfilePictureURLFromID(userId, true);
                    ((MatchStarsApplication) context.getApplicationContext()).urlsPhotoCache.put(userId,profilePictureURLFromID);

                    picasso.with(context).load(profilePictureURLFromID).fit().centerCrop().transform(transformation).placeholder(R.drawable.loader_animated).into(target, new Callback() {
                        @Override
                        public void onSuccess() {}
                        @Override
                        public void onError() {
                            picasso.with(context).load(R.drawable.person).fit().centerCrop().transform(transformation).placeholder(R.drawable.loader_animated).into(target);
                        }
                    });
                } else {
                    picasso.with(context).load(R.drawable.person).fit().centerCrop().transform(transformation).placeholder(R.drawable.loader_animated).into(target);
                }
            }
        });
    }


    /**
     * The photo is sent as a Gson JSON body. The request uses PUT when it replaces an existing
     * photo and POST for a new one.
     */
    public static AsyncTask enviarFoto(Context context, Foto foto, boolean isUpdate,String token, OnWebServiceCompleted webServiceCompleted) {

        String toSend = new Gson().toJson(foto);
        // The same path serves both cases; only the HTTP method differs.
        String requestMode =  isUpdate ? "PUT" : "POST";

        // The request carries both the JSON body and the token.
        return new ServiceTask(context,
                new ServiceInformation("https://server.example" + PhotosAPI.PHOTOS_PATH),
                requestMode,
                Service.CONTENT_JSON,
                webServiceCompleted).execute(new ServiceDataSent(toSend,token));

    }

    public static AsyncTask deletarFoto(Context context, long photoID,String token, OnWebServiceCompleted webServiceCompleted){

        StringBuffer urlStr = new StringBuffer().append("https://server.example").append("/users")
                .append(PhotosAPI.PHOTOS_PATH).append("/").append(photoID);

        return new ServiceTask(context,
                new ServiceInformation(urlStr.toString()),
                "DELETE",
                Service.CONTENT_JSON,
                webServiceCompleted).execute(new ServiceDataSent(token));

    }

    /**
     * Receives the outcome of loadProfilePictureWithPicasso: the URL that loaded, or onError after
     * the person drawable is shown.
     */
    public interface RequestPhotoProfileCallback {
        void onFinishWithApiPhoto(String url);
        void onFinishWithFacebookPhoto(String url);
        void onError();
    }
}
