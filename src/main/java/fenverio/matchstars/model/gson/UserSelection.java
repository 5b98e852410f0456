/*
 * Describes one like, dislike or superlike from one user to another, with the action as one of
 * three char constants that Match.isSuperLike also relies on. The two-argument constructor leaves
 * from_user null. The superlike message can be set only through its setter after construction.
 */
package fenverio.matchstars.model.gson;

public class UserSelection {
    /**
     * These letters are the only action codes defined here; 'd' marks a dislike.
     */
    public static final char ACTION_LIKE = 'l', ACTION_DESLIKE = 'd', ACTION_SUPERLIKE = 's';

    private String from_user, to_user;
    private char action;
    private String super_like_message;

    public UserSelection(String from_user, String to_user, char action) {
        this.from_user = from_user;
        this.to_user = to_user;
        this.action = action;
    }

    public UserSelection(String to_user, char action) {
        this.to_user = to_user;
        this.action = action;
    }

    public String getFrom_user() {
        return from_user;
    }

    public String getTo_user() {
        return to_user;
    }

    public char getAction() {
        return action;
    }

    public String getSuper_like_message() {
        return super_like_message;
    }

    public void setSuper_like_message(String super_like_message) {
        this.super_like_message = super_like_message;
    }

    @Override
    public String toString() {
        // Leaves out super_like_message, so two selections that differ only in their message print
        // the same.
        return "UserSelection{" +
                "from_user='" + from_user + '\'' +
                ", to_user='" + to_user + '\'' +
                ", action=" + action +
                '}';
    }
}
