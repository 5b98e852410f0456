package fenverio.matchstars.servico;

import android.graphics.Bitmap;

/**
 * What one Service call produced: the JSON body text or the decoded image, the HTTP status code,
 * and the exception when the call failed (null on success).
 */
public class ServiceDataReceived {

    private String json;
    private Bitmap image;
    private Exception error;
    private int responseCode;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
