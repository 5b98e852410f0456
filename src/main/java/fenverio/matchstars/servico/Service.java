/*
 * Performs one blocking HTTP request and packs its outcome into a ServiceDataReceived. content
 * builds the address with getLink, then getContent opens the connection, sends the token header
 * and any JSON body, and returns the body stream for a 200 response or the error stream otherwise.
 * content then reads that stream as a JSON string or decodes it as a bitmap, records the status
 * code, and hands the code to checkStatusCode, which turns known error codes into typed exceptions
 * whose message comes from the stored JSON through getErrorMessage. The connection, url and
 * dataReceived are fields shared by these steps, so one instance serves one request at a time, and
 * exceptions caught in content are stored in the result rather than thrown.
 */
package fenverio.matchstars.servico;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;

import fenverio.matchstars.R;
import fenverio.matchstars.model.gson.BaseResponse;
import fenverio.matchstars.servico.Exceptions.Error400;
import fenverio.matchstars.servico.Exceptions.Error401;
import fenverio.matchstars.servico.Exceptions.Error404;
import fenverio.matchstars.servico.Exceptions.Error409;
import fenverio.matchstars.servico.Exceptions.Error500;
import fenverio.matchstars.servico.Exceptions.Error511;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Service {

    /**
     * Selects how content reads the response: 1 reads the body as a JSON string and 2 decodes it
     * as a bitmap. Any other value reads neither.
     */
    public static final int CONTENT_JSON = 1;
    public static final int CONTENT_IMAGE = 2;

    public static final String _POST = "POST";
    public static final String _PUT = "PUT";
    public static final String _GET = "GET";
    public static final String _DELETE = "DELETE";

    /**
     * Both timeouts are in milliseconds: 15 s to read and 20 s to connect.
     */
    private static final int READ_TIMEOUT = 15000;
    private static final int CONNECTION_TIMEOUT = 20000;

    /**
     * Only 200 counts as success in getContent and checkStatusCode, and checkStatusCode throws for
     * each of the six error codes listed below.
     */
    private static final int OK_RESPONSE = 200;
    private static final int UNAUTHORIZED_RESPONSE= 401;
    private static final int NOT_FOUND_RESPONSE = 404;
    private static final int CONFLICT_RESPONSE = 409;
    private static final int INTERNAL_ERROR_RESPONSE= 500;
    private static final int BAD_REQUEST_RESPONSE = 400;
    private static final int UNAUTHORIZED_TOKEN = 511;

    //get classname
    private String TAG = Service.class.getSimpleName();
    public static final String tag = "Service";

    // Objects to connect and download content
    private HttpURLConnection httpURLConnection;
    /**
     * Set by getContent and later read by content for the status, the disconnect and the error
     * log.
     */
    private URL url;
    private ServiceDataSent dataSent;
    private ServiceDataReceived dataReceived;

    // Exception when occours
    private Exception exception;

    // Json receveived from the server
    private String json;

    // Image received from server
    private Bitmap bitmap;

    private Context context;

    /**
     * dataSentP may be null, and getLink and getContent then skip the URL complements, the token
     * and the body. The context supplies the localized error messages.
     */
    public Service (ServiceDataSent dataSentP, Context context){

        this.dataSent = dataSentP;
        this.exception = null;
        this.json = null;
        this.bitmap = null;
        this.context = context;
    }

    /**
     * Sends the request and returns its outcome. The returned object holds the json or image, the
     * status code and any error.
     */
    public ServiceDataReceived content(ServiceInformation serviceInformation, String method, int contentType){

        this.dataReceived = new ServiceDataReceived();

        // String to call the service
        String urlExternal = getLink(serviceInformation);

        // InputStream that will be downloaded
        InputStream stream;
        try {
            stream = getContent(urlExternal, method);
        }catch (IOException e){
            dataReceived.setError(e);
            httpURLConnection.disconnect();
            return dataReceived;
        }

        // If the type is a json return the json in a string if is an image return the image
        if(contentType == CONTENT_JSON){
            try{
                // Get the json string; a status with no body gives no stream, read as an empty body
                json = stream != null ? getStringFromInputStream(stream) : "";
                Log.i(TAG, json);
                // Set the received json
                dataReceived.setJson(json);
                dataReceived.setImage(null);
            }catch (IOException e){
                dataReceived.setError(e);
                Log.e(TAG, e.getMessage());
                httpURLConnection.disconnect();
                return dataReceived;
            }
        }else if(contentType == CONTENT_IMAGE){
            dataReceived.setJson(null);
            // BitmapFactory returns null when the bytes are not a decodable image, so the image
            // can be null with no error set.
            bitmap = getImageFromInputStream(stream);
            dataReceived.setImage(bitmap);
        }

        // The status is checked only after the body is stored, because getErrorMessage reads the
        // server's message from dataReceived. For image calls the json is null, so the localized
        // default message is used.
        try{
            // Response code
            dataReceived.setResponseCode(httpURLConnection.getResponseCode());

            // Check the status of the call
            checkStatusCode(httpURLConnection.getResponseCode());

        }catch (Exception e){
            dataReceived.setError(e);
            Log.e(TAG, "Service call to " + url + " returned with error: " + dataReceived.getJson());
            httpURLConnection.disconnect();
            return dataReceived;
        }

        // Disconnect the httpurlconnnection
        httpURLConnection.disconnect();

        // return data
        return dataReceived;
    }

    private Bitmap getImageFromInputStream(InputStream stream) {
        return BitmapFactory.decodeStream(stream, null, null);
    }

    private String getLink(ServiceInformation serviceInformation){
        String tempUrl = serviceInformation.getMainURL();

        if(serviceInformation.getPathURL() != null)
            tempUrl = tempUrl.concat("/" + serviceInformation.getPathURL());

        if(serviceInformation.getTypeURL() != null)
            tempUrl = tempUrl.concat("/" + serviceInformation.getTypeURL());

        if(dataSent != null && dataSent.getUrlComplement() != null){
            int tam = dataSent.getUrlComplement().size();
            for(int i = 0; i < tam; i++){
                String complement = dataSent.getUrlComplement().get(i);
                tempUrl = tempUrl.concat(complement);
            }
        }

        Log.i(TAG, tempUrl);
        return tempUrl;
}

    /**
     * Each line gets a "\n" appended, so a non-empty result always ends in a newline and CRLF
     * endings become LF. An empty stream gives "".
     */
    private String getStringFromInputStream(InputStream stream) throws IOException{
        BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        String json = "";
        while ((line = r.readLine()) != null)
            json += line + "\n";
        stream.close();
        return json;
    }

    /**
     * Returns true for 200, throws for 400, 401, 404, 409, 500 and 511, and returns false for any
     * other code, such as 201 or 403. content ignores the return value, so those codes set no
     * error.
     */
    private boolean checkStatusCode(int statusCode) throws Error404, Error500, Error409, Error400, Error511, Error401{
        if(statusCode == OK_RESPONSE)
            return true;
        if(statusCode == UNAUTHORIZED_RESPONSE)
            throw new Error401(getErrorMessage(context.getString(R.string.error401)));
        if(statusCode == NOT_FOUND_RESPONSE)
            throw new Error404(getErrorMessage(context.getString(R.string.error404)));
        if(statusCode == INTERNAL_ERROR_RESPONSE)
            throw new Error500(getErrorMessage(context.getString(R.string.error500)));
        if(statusCode == CONFLICT_RESPONSE)
            throw new Error409(getErrorMessage(context.getString(R.string.error409)));
        if(statusCode == BAD_REQUEST_RESPONSE)
            throw new Error400(getErrorMessage(context.getString(R.string.error400)));
        if(statusCode == UNAUTHORIZED_TOKEN)
            throw new Error511(getErrorMessage(context.getString(R.string.error511)));
        return false;
    }

    /**
     * Takes the "message" of the server's JSON error body. Falls back to the localized default when
     * there is no body, Gson parses it to null, as for an empty body, or it has no "message".
     */
    private String getErrorMessage(String errorDefault){
        if(dataReceived.getJson() != null){
            Gson gson = new Gson();
            BaseResponse error = gson.fromJson(dataReceived.getJson(), BaseResponse.class);
            // An empty body gives no error object
            if(error != null && error.getMessage() != null)
                return error.getMessage();
        }

        // If dont have the json return the message default
        return errorDefault;
    }

    private void addHeaderParameters(Map<String, String> headerParameters){
        if(headerParameters != null){
            if(!headerParameters.isEmpty()){
                for(Map.Entry<String, String> entry: headerParameters.entrySet()){
                    if(entry != null)
                        httpURLConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private InputStream getContent(String externalUrl, String method) throws IOException {

        url = new URL(externalUrl);
        httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setReadTimeout(READ_TIMEOUT);
        httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        httpURLConnection.setRequestMethod(method);
        Log.d(tag, method);
        // The JSON content type is sent on every request, including GET and image calls.
        httpURLConnection.addRequestProperty("Content-Type", "application/json");

        httpURLConnection.setDoInput(true);
        if(dataSent != null){
            // The token travels in a custom "token" header, not in Authorization.
            if(dataSent.getToken() != null)
                    httpURLConnection.addRequestProperty("token",dataSent.getToken());
            // If have something to send then send
            if(dataSent.getJsonSent() != null && !dataSent.getJsonSent().isEmpty()){
                Log.d(tag, dataSent.getJsonSent());
                httpURLConnection.setDoOutput(true);

                // The declared length and the written bytes both come from getBytes() with the
                // same default charset, so they match. A mismatch would make the connection throw.
                httpURLConnection.setFixedLengthStreamingMode(dataSent.getJsonSent().getBytes().length);

                OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
                out.write(dataSent.getJsonSent().getBytes());
                out.flush();
                out.close();
            }
        }


        httpURLConnection.connect();
        Log.d(tag, httpURLConnection.getResponseMessage());
        Log.d(tag, String.valueOf(httpURLConnection.getResponseCode()));
        // getResponseCode waits for the response. getErrorStream returns null when the server sent
        // no body, and also for non-error codes such as 201, so such bodies reach content as a
        // null stream and are read as "".
        if(httpURLConnection.getResponseCode() == OK_RESPONSE){
            return httpURLConnection.getInputStream();
        }else{
            return httpURLConnection.getErrorStream();
        }
    }
}
