/*
 * Carries the request-side inputs that Service sends: a JSON body, suffixes appended to the URL, a
 * session token and a header map. Each constructor fills only some of these and leaves the rest
 * null, and Service treats null as nothing to send.
 */
package fenverio.matchstars.servico;

import java.util.ArrayList;
import java.util.Map;

public class ServiceDataSent {

    // Json that will be sent
    private String jsonSent;

    // Complement that will be added to the url
    private ArrayList<String> urlComplement;

    // Token send if is necessary
    private String token;

    // Header properties
    private Map<String, String> headerParameters;

    public ServiceDataSent (String jsonSentP, String token){
        this.jsonSent = jsonSentP;
        this.token = token;
        this.urlComplement = null;
        this.headerParameters = null;
    }

    /**
     * Only the header map is set, so Service sends no token, body or complements.
     */
    public ServiceDataSent (Map<String, String> headerParameters){
        this.headerParameters = headerParameters;
    }

    /**
     * The complements are appended to the URL verbatim and in list order, so each must include its
     * own separator.
     */
    public ServiceDataSent (ArrayList<String> complementToURL, String token){
        this.urlComplement = complementToURL;
        this.token = token;
        this.jsonSent = null;
    }

    public ServiceDataSent (String jsonSentP, ArrayList<String> complementToURL, String token){
        this.jsonSent = jsonSentP;
        this.urlComplement = complementToURL;
        this.token = token;
    }

    /**
     * Token only: an authenticated request with no body and no URL suffix.
     */
    public ServiceDataSent (String token){
        this.token = token;
    }

    public String getJsonSent() {
        return jsonSent;
    }

    public void setJsonSent(String jsonSent) {
        this.jsonSent = jsonSent;
    }

    public ArrayList<String> getUrlComplement() {
        return urlComplement;
    }

    public void setUrlComplement(ArrayList<String> urlComplement) {
        this.urlComplement = urlComplement;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, String> getHeaderParameters() {
        return headerParameters;
    }

    public void setHeaderParameters(Map<String, String> headerParameters) {
        this.headerParameters = headerParameters;
    }
}
