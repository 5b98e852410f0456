/*
 * Holds a base address and two optional segments that Service.getLink joins with "/" before it
 * appends any complements from ServiceDataSent.
 */
package fenverio.matchstars.servico;

public class ServiceInformation {

    // URL Main like http://
    private String mainURL;

    // URL to access the service
    private String pathURL;

    // Type of get to call the service
    private String typeURL;

    /**
     * A null pathURL or typeURL is skipped by getLink rather than added as "/null".
     */
    public ServiceInformation (String mainURL, String pathURL, String typeURL){
        this.mainURL = mainURL;
        this.pathURL = pathURL;
        this.typeURL = typeURL;
    }

    /**
     * pathURL and typeURL stay null, so the request goes to mainURL plus any complements.
     */
    public ServiceInformation (String mainURL){
        this.mainURL = mainURL;
    }

    public String getMainURL() {
        return mainURL;
    }

    public void setMainURL(String mainURL) {
        this.mainURL = mainURL;
    }

    public String getPathURL() {
        return pathURL;
    }

    public void setPathURL(String pathURL) {
        this.pathURL = pathURL;
    }

    public String getTypeURL() {
        return typeURL;
    }

    public void setTypeURL(String typeURL) {
        this.typeURL = typeURL;
    }
}
