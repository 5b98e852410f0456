/*
 * Carries two BaseUser objects, which Gson fills from the userOne and userTwo keys or the
 * two-argument constructor sets, alongside whatever GCMNotification holds.
 */
package fenverio.matchstars.model;

import com.google.gson.annotations.SerializedName;

import fenverio.matchstars.model.sqlite.BaseUser;

public class UnmatchNotification extends GCMNotification{

    @SerializedName("userOne")
    private BaseUser userOne;

    @SerializedName("userTwo")
    private BaseUser userTwo;

    /**
     * A no-argument constructor that Gson can use; both users stay null until set.
     */
    public UnmatchNotification() {
        super();
    }

    public UnmatchNotification(BaseUser userOne, BaseUser userTwo) {
        this.userOne = userOne;
        this.userTwo = userTwo;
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
}
