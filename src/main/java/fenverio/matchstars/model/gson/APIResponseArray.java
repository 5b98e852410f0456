package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * A server answer carrying users: {"data": [Usuario...]}. data is null when the key is absent.
 */
public class APIResponseArray {

    @SerializedName("data")
    private Usuario[] data;

    public Usuario[] getData() {
        return data;
    }
}
