/*
 * Stores pairs of users as matches in the ActiveAndroid table "match", with a timestamp and flags
 * for new, unread and super-like. saveIfNotExists is the main write path. It looks the pair up in
 * either column order and creates the other user's BaseUser when missing. It then saves a new
 * match, marked new when the two have no chat messages yet. findUniqueMatch is also used by
 * UserLike to skip users already matched. The other static methods read, list or clear the table.
 */
package fenverio.matchstars.model.sqlite;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps to the table "match" with its primary key in the column "id".
 */
@Table(name = "match", id = "id")
public class UserMatch extends Model {
    private static final String TAG = UserMatch.class.getCanonicalName();

    /**
     * app_user and with_user are interchangeable in findUniqueMatch, so a pair may be stored in
     * either order.
     */
    @Column(name = "app_user")
    private BaseUser appUser;

    @Column(name = "with_user")
    private BaseUser matchedUser;

    @Column(name = "timestamp")
    private Date timestamp;

    /**
     * True when the match was saved before any chat message existed between the two users;
     * getUserMatches returns only false rows and findNewMatches only true ones.
     */
    @Column(name = "new_match")
    private boolean newMatch;

    @Column(name = "unread_msg")
    private boolean unread;

    /**
     * Public as well as accessor-backed; saveIfNotExists assigns it directly.
     */
    @Column(name = "is_super_like")
    public boolean isSuperLike;

    @Column(name = "super_like_message")
    public String superLikeMessage;

    public UserMatch() {
        super();
    }

    /**
     * newMatch and isSuperLike start false until set explicitly.
     */
    public UserMatch(BaseUser appUser, BaseUser matchedUser, Date timestamp,boolean unread) {
        super();
        this.appUser = appUser;
        this.matchedUser = matchedUser;
        this.timestamp = timestamp;
        this.unread=unread;
    }

    public BaseUser getAppUser() {
        return appUser;
    }

    public void setAppUser(BaseUser appUser) {
        this.appUser = appUser;
    }

    public BaseUser getMatchedUser() {
        return matchedUser;
    }

    public void setMatchedUser(BaseUser matchedUser) {
        this.matchedUser = matchedUser;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isNewMatch() {
        return newMatch;
    }

    public void setNewMatch(boolean newMatch) {
        this.newMatch = newMatch;
    }

    public boolean isSuperLike() {
        return isSuperLike;
    }

    public void setSuperLike(boolean superLike) {
        isSuperLike = superLike;
    }

    public String getSuperLikeMessage() {
        return superLikeMessage;
    }

    public void setSuperLikeMessage(String superLikeMessage) {
        this.superLikeMessage = superLikeMessage;
    }

    /**
     * Filters on app_user only, so a match stored with the app user in with_user is not returned.
     */
    public static List<UserMatch> getUserMatches(String userID){
        return new Select().from(UserMatch.class).where("app_user = ?",userID).where("new_match = ?",false).execute();
    }

    /**
     * The chained condition reads as (app_user = userID AND with_user = matchID) OR (app_user =
     * matchID AND with_user = userID). Because SQL binds AND before OR, a pair in either order is
     * found. Returns one row, or null when none exists.
     */
    public static UserMatch findUniqueMatch(Long userID,Long matchID){
        return new Select().from(UserMatch.class).where("app_user = ?",userID).and("with_user = ?",matchID).
                                                            or("app_user = ?",matchID).and("with_user = ?",userID).
                                                            executeSingle();
    }

    /**
     * Returns false after logging any exception from delete.
     */
    public static boolean deleteMatch(UserMatch match) {
        try {
            match.delete();
            return true;
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
            return false;
        }
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Returns the existing match unchanged when one is found, without updating its flags or
     * message. Otherwise it returns the newly saved match. The whole table is logged first.
     */
    public static UserMatch saveIfNotExists(Long myID,Long userID,String name,Date date,Date timestamp,String phrase,String distance,double stature,boolean isSuperLike,String superLikeMessage){

        printTable();

        UserMatch match = findUniqueMatch(myID,userID);

        Log.d(TAG, userID.toString() + name);
        System.out.println(match);
        //Verifica se existe UserMatch com o UserBase
        if(match == null) {
            // Only the matched user is created when absent; appUser is whatever load returns for
            // myID.
            BaseUser matchedUser = BaseUser.load(BaseUser.class, userID);
            BaseUser appUser = BaseUser.load(BaseUser.class, myID);

            if(matchedUser == null){
                Log.d(TAG, "creating match user !");
                // Without a distance the short constructor is used, leaving phrase and stature
                // out.
                if(distance != null)
                    matchedUser = new BaseUser(userID, name, date,phrase,distance,stature);
                else
                    matchedUser = new BaseUser(userID, name, date);
                matchedUser.save();
            }

            match = new UserMatch(appUser,matchedUser,timestamp,false);
            match.isSuperLike=isSuperLike;
            match.superLikeMessage = superLikeMessage;
            Log.d(TAG, "saving new Match !" + match.toString());
            // New only when ChatMessage holds no messages between the two ids.
            match.setNewMatch(!ChatMessage.hasMessages(myID, userID));
            match.save();
        }
        else{
            Log.d(TAG, "Match exists! Not saving!" + match.toString());
        }
        return match;
    }

    public static List<UserMatch> findAll(){
        return new Select().from(UserMatch.class).execute();
    }

    /**
     * Logs every row; saveIfNotExists calls it on each invocation.
     */
    public static void printTable(){
        List<UserMatch> matches = findAll();
        for(UserMatch current: matches){
            Log.d(TAG,current.toString());
        }
    }

    public static boolean cleanAll(){
        try {
            new Delete().from(UserMatch.class).execute();
            return true;
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
            return false;
        }
    }

    /**
     * Falls back to an empty list so callers can iterate without a null check.
     */
    public static List<UserMatch> findNewMatches(){
        List<UserMatch> list =  new Select().from(UserMatch.class).where("new_match = ?",true).execute();
        return list == null ? new ArrayList<UserMatch>() : list;
    }

    @Override
    public String toString() {
        // Flags and super-like data are left out of the text.
        return "UserMatch{" +
                "appUser=" + appUser +
                ", matchedUser=" + matchedUser +
                ", timestamp=" + timestamp +
                '}';
    }
}
