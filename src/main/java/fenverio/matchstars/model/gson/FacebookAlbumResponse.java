package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One album of the Graph "/me/albums" edge. The Graph sends the id as a numeric string and
 * created_time as yyyy-MM-dd'T'HH:mm:ssZ (for example 2019-05-01T12:00:00+0000).
 */
public class FacebookAlbumResponse {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("created_time")
    private Date createdTime;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedTime() {
        return createdTime;
    }
}
