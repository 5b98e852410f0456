package fenverio.matchstars.model;

import com.google.gson.annotations.SerializedName;

import fenverio.matchstars.model.sqlite.BaseUser;

import java.util.Date;

/**
 * Gson fills fields by the annotated keys, so the Java names can change but the key strings must
 * match the payload. userOne and userTwo hold whole BaseUser objects read from the userOne and
 * userTwo keys.
 */
public class MatchNotification extends GCMNotification{

    @SerializedName("userOne")
    private BaseUser userOne;

    @SerializedName("userTwo")
    private BaseUser userTwo;

    @SerializedName("timeStamp")
    private Date timeStamp;

    @SerializedName("super_like_message")
    private String superLikeMessage;

    /**
     * Stays false when the key is absent from the payload.
     */
    @SerializedName("is_super_like")
    private boolean isSuperLike;

    public MatchNotification() {
        super();
    }

    /**
     * Leaves superLikeMessage null and isSuperLike false.
     */
    public MatchNotification(BaseUser userOne, BaseUser userTwo, Date timeStamp) {
        this.userOne = userOne;
        this.userTwo = userTwo;
        this.timeStamp = timeStamp;
    }

    public BaseUser getUserOne() {
        return userOne;
    }

    public void setUserOne(BaseUser userOne) {
        this.userOne = userOne;
    }

    public BaseUser getUserTwo() {
        return userTwo;
    }

    public void setUserTwo(BaseUser userTwo) {
        this.userTwo = userTwo;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSuperLikeMessage() {
        return superLikeMessage;
    }

    public void setSuperLikeMessage(String superLikeMessage) {
        this.superLikeMessage = superLikeMessage;
    }

    public boolean isSuperLike() {
        return isSuperLike;
    }

    public void setSuperLike(boolean superLike) {
        isSuperLike = superLike;
    }
}
