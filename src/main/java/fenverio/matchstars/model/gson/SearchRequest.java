package fenverio.matchstars.model.gson;

/**
 * Body of the card search (users/findUsersWithin): where the user is and which countries to look
 * in. The field names are the JSON keys.
 */
public class SearchRequest {

    private String lat;
    private String lng;
    private String[] countries;

    public SearchRequest(String lat, String lng, String[] countries) {
        this.lat = lat;
        this.lng = lng;
        this.countries = countries;
    }
}
