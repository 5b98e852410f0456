package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * The user's matches as GET users/matches returns them: {"matches": [Match...]}, also read from
 * "data".
 */
public class MatchList {

    @SerializedName(value = "matches", alternate = {"data"})
    private Match[] matches;

    public Match[] getMatches() {
        return matches;
    }
}
