package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * A Graph API list answer: {"data": [T...], "paging": {...}}. Read it through a TypeToken so Gson
 * knows T.
 */
public class FacebookResponse<T> {

    @SerializedName("data")
    private T[] data;

    @SerializedName("paging")
    private FacebookPaging paging;

    public T[] getData() {
        return data;
    }
}
