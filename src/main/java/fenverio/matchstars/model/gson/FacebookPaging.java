/*
 * Gson fills this holder from the paging block of a JSON response: the "cursor" object maps to
 * cursor and the "next" string to nextPageUrl, each with a plain getter and setter.
 */
package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

public class FacebookPaging {

    @SerializedName("cursor")
    private FacebookPagingCursor cursor;
    @SerializedName("next")
    private String nextPageUrl;


    public FacebookPagingCursor getCursor() {
        return cursor;
    }

    public void setCursor(FacebookPagingCursor cursor) {
        this.cursor = cursor;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }
}
