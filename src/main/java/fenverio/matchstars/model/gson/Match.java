/*
 * Gson maps one match record from JSON onto these fields by the names in each SerializedName
 * annotation, and the rest is getters and setters. The one derived value is isSuperLike, which
 * compares the stored action character with the superlike constant of UserSelection, so both
 * classes must agree on the action codes.
 */
package fenverio.matchstars.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Match {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("matched")
    private Date matched;

    @SerializedName("phrase")
    private String phrase;

    @SerializedName("super_like_message")
    private String superLikeMessage;

    @SerializedName("distance")
    private String distance;

    /**
     * Holds one of the UserSelection action codes; when the JSON has no action key the field keeps
     * the char zero value, which matches none of them.
     */
    @SerializedName("action")
    private char action;

    @SerializedName("stature")
    private double stature;

    @SerializedName("date_birth")
    private String dateBirth;

    /**
     * True only when action is exactly 's'; a like 'l' or a dislike 'd' gives false.
     */
    public boolean isSuperLike() {
        return action == UserSelection.ACTION_SUPERLIKE;
    }

    public String getDateBirth() {
        return dateBirth;
    }

    public void setDateBirth(String dateBirth) {
        this.dateBirth = dateBirth;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getMatched() {
        return matched;
    }

    public void setMatched(Date matched) {
        this.matched = matched;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getStature() {
        return stature;
    }

    public void setStature(double stature) {
        this.stature = stature;
    }

    public char getAction() {
        return action;
    }

    public void setAction(char action) {
        this.action = action;
    }

    public String getSuperLikeMessage() {
        return superLikeMessage;
    }

    public void setSuperLikeMessage(String superLikeMessage) {
        this.superLikeMessage = superLikeMessage;
    }
}
