package fenverio.matchstars.model.gson.matchapi;

import com.google.gson.annotations.SerializedName;

/**
 * A server answer carrying a list: {"data": [T...]}. Read it through a TypeToken so Gson knows T.
 */
public class MatchApiResponseArray<T> {

    @SerializedName("data")
    private T[] data;

    public T[] getData() {
        return data;
    }
}
