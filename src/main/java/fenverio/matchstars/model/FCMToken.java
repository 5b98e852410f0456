package fenverio.matchstars.model;

/**
 * Body of POST users/gcm: the user's id and the device's push token. The field names are the JSON
 * keys.
 */
public class FCMToken {

    private String userId;
    private String token;

    public FCMToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
