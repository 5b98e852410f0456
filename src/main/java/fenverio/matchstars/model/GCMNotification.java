package fenverio.matchstars.model;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every push notification payload: its type ("match", "unmatch", "like", or
 * "payment" for the app's own payment events) tells which model reads the rest.
 */
public class GCMNotification {

    @SerializedName("type")
    private String type;

    public GCMNotification() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
