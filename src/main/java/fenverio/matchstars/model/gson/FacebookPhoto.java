package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * One photo of the Graph "/{album-id}/photos" edge, asked for with fields=name,source. source is
 * the URL of the full-size image.
 */
public class FacebookPhoto {

    @SerializedName("id")
    private long id;

    @SerializedName("source")
    private String sourceUrl;

    public long getId() {
        return id;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
