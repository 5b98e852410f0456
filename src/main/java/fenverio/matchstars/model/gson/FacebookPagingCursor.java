package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Cursors of a Graph paging block: the positions before the first and after the last item.
 */
public class FacebookPagingCursor {

    @SerializedName("before")
    private String before;

    @SerializedName("after")
    private String after;
}
