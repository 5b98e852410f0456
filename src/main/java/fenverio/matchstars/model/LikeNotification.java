package fenverio.matchstars.model;

/**
 * A "like" push: someone liked the user. Its receivers only need to know that it came; the likes
 * themselves are fetched again from the server.
 */
public class LikeNotification extends GCMNotification {

    public LikeNotification() {
        super();
    }
}
