package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * A server answer carrying one user: {"data": Usuario}.
 */
public class APIResponse {

    @SerializedName("data")
    private Usuario data;

    public Usuario getData() {
        return data;
    }
}
