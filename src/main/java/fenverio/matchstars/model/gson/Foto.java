package fenverio.matchstars.model.gson;

import java.io.Serializable;

/**
 * One of a user's photos, slot position 0 (the profile photo) to 4. Uploads send either url (a
 * picture found elsewhere, such as Facebook) or photoFile (the image as base64 JPEG); photoId names
 * the stored photo being replaced. The field names are the JSON keys.
 */
public class Foto implements Serializable {

    private String url;
    private int position;
    private long photoId;
    private String userId;
    private String photoFile;

    public Foto() {
    }

    public Foto(String url) {
        this.url = url;
    }

    public Foto(String url, int position) {
        this.url = url;
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhotoFile(String photoFile) {
        this.photoFile = photoFile;
    }
}
