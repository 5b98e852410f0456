package fenverio.matchstars.Uteis;

public class FacebookUtil {

    public static final String FACEBOOK_API_URL = "https://graph.facebook.com/";
    public static final String PICTURE_PATH = "/picture";
    public static final String HTTP_GET_QUERY_START = "?";
    public static final String COVER_SIZE = "width=851&height=315";
    public static final String TYPE_PARAM = "type=";
    public static final String TOKEN_PARAM = "access_token=";

    // Parameters
    public static final String NORMAL_SIZE = "width=400";
    /**
     * Built from NORMAL_SIZE, so changing NORMAL_SIZE changes the square size too.
     */
    public static final String SQUARE_SIZE = NORMAL_SIZE + "&height=400";
    public static final String HTTP_GET_QUERY_APPEND = "&";

    public enum ImageType {
        ALBUM, THUMBNAIL, NORMAL;
    }
    /**
     * The private overload takes the size parameters first, while the public String overload takes
     * the id first. For id "123" with SQUARE_SIZE the result ends in
     * "123/picture?width=400&height=400".
     */
    private static String getProfilePictureURLFromID(final String sizeParams, final String facebookId) {
        final StringBuffer sb = new StringBuffer();
        sb.append(FACEBOOK_API_URL) // Base URL
                .append(facebookId) // Facebook ID
                .append(PICTURE_PATH) // Path to the picture
                .append(HTTP_GET_QUERY_START).append(sizeParams); // Append the size parameters
        return sb.toString();
    }
    public static String getProfilePictureURLFromID(final String facebookId, final boolean squareImage) {
        if ( ! squareImage) {
            return getProfilePictureURLFromID(NORMAL_SIZE, facebookId);
        }
        return getProfilePictureURLFromID(SQUARE_SIZE, facebookId);
    }

    /**
     * String.valueOf on a null Long yields the text "null", which then goes into the URL.
     */
    public static String getProfilePictureURLFromID(final Long facebookId, final boolean squareImage) {
        return getProfilePictureURLFromID(String.valueOf(facebookId), squareImage);
    }

    /**
     * Uses the profile picture path with a fixed 851x315 size.
     */
    public static String getFacebookCover(final String facebookId) {
        return getProfilePictureURLFromID(COVER_SIZE, facebookId);
    }

    /**
     * The type value is the lowercased enum name, so THUMBNAIL becomes "type=thumbnail". The token
     * is appended exactly as given.
     */
    public static String getPictureWithId(ImageType type, final long id, final String token) {
        final StringBuffer sb = new StringBuffer();
        sb.append(FACEBOOK_API_URL) // Base URL
                .append(id) // The Picture ID
                .append(FacebookUtil.PICTURE_PATH) // Path to the picture
                .append(FacebookUtil.HTTP_GET_QUERY_START) // Start the query string
                .append(TYPE_PARAM) // Type parameter
                .append(type.toString().toLowerCase()) // Append value of type parameter
                .append(HTTP_GET_QUERY_APPEND) // Parameter separator
                .append(TOKEN_PARAM) // Append the token param
                .append(token); // Append token value
        return sb.toString();
    }

    /**
     * bigThumbnail picks the 400x400 square size; otherwise only the width of 400 is sent.
     */
    public static String getAlbumThumbnailURL(String oAuthAccessToken, long imageId, boolean bigThumbnail) {
        StringBuffer sb = new StringBuffer();

        // Append the Base Facebook URL
        sb.append(FACEBOOK_API_URL);

        // Append the image id
        sb.append(imageId);

        // Now append the picture path
        sb.append(PICTURE_PATH);

        // Start appending of parameters
        sb.append(HTTP_GET_QUERY_START);

        // Check whether if they want the large album that needs a height or a small album that just needs a width
        if (bigThumbnail) {
            // Append parameters needed for large album thumbnail
            sb.append(SQUARE_SIZE);
        } else {
            // Append parameters needed for small album thumbnail
            sb.append(NORMAL_SIZE);
        }

        // Append another parameter
        sb.append(HTTP_GET_QUERY_APPEND);

        // Append Auth token
        sb.append(TOKEN_PARAM).append(oAuthAccessToken);

        // Return the URL
        return sb.toString();
    }
}
