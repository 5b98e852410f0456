package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * A server answer {"data": T, "message": "..."}; either may be absent and then reads null.
 */
public class BaseResponse<T> {

    @SerializedName("data")
    private T data;

    @SerializedName("message")
    private String message;

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
