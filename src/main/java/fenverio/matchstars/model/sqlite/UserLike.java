/*
 * Persists liked users in the ActiveAndroid table "like", each with an expiry date, an active flag
 * and a score, and decides which of them are active. setUsers is the entry path: it checks whether
 * the stored likes have expired and, when inactive and expired, drops the inactive rows. It then
 * hands off to addUsers, which creates a row for each incoming match that is not already liked or
 * matched. When inactive and expired, addUsers ends by re-activating one row. updatePayment later
 * rewrites the active flag across all rows. Reads through findAll and findAllInactive come back
 * sorted by score, highest first.
 */
package fenverio.matchstars.model.sqlite;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.model.gson.Match;
import fenverio.matchstars.model.relations.DateRelationCalculator;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Maps to the table "like" with its primary key in the column "id".
 */
@Table(name = "like", id = "id")
public class UserLike extends Model {

    private static final String TAG = UserLike.class.getCanonicalName();

    /**
     * Queries in this class compare this column directly with a user id, as in find and
     * deleteUser.
     */
    @Column(name = "user")
    private BaseUser user;

    @Column(name = "active")
    private boolean active;

    /**
     * addUsers sets this to seven days after the row is created; expired compares the current time
     * against it.
     */
    @Column(name = "expire")
    private Date expire;

    /**
     * A rounded percentage from DateRelationCalculator, used as the sort key of findAll and
     * findAllInactive.
     */
    @Column(name = "score")
    private int score;

    @Column(name = "super_like_message")
    private String superLikeMessage;

    /**
     * ActiveAndroid needs a no-argument constructor to build instances when it loads rows.
     */
    public UserLike() {
        super();
    }

    /**
     * Score starts at 0; addUsers overwrites it with the computed value before saving.
     */
    public UserLike(BaseUser user, boolean active, Date expire,String mensagem) {
        super();
        this.user = user;
        this.active = active;
        this.expire = expire;
        this.superLikeMessage=mensagem;
        this.score = 0;
    }

    /**
     * Treats an empty table as expired, so the first setUsers call clears inactive rows and
     * activates one. Otherwise it tests agora against the expire date of the single row returned
     * by an unfiltered select.
     */
    public static boolean expired(Date agora) {
        List<UserLike> users =  findAll();
        if(!users.isEmpty()) {
            UserLike aux = new Select().from(UserLike.class).executeSingle();
            // Date.after is strict, so a time exactly equal to expire still counts as not expired.
            if (agora.after(aux.expire)) {
                return true;
            } else {
                return false;
            }
        }else{
        return true;
    }
    }

    /**
     * Returns null when no row is active; addUsers uses this to carry the active row over a new
     * batch.
     */
    public static UserLike getFirstActive(){
        return new Select().from(UserLike.class).where("active = ?", true).executeSingle();
    }

    /**
     * Removes every row for that user; failures are only logged, so callers never learn of them.
     */
    public static void deleteUser(Long userID){
        try {
            new Delete().from(UserLike.class).where("user = ?", userID).execute();
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }

    /**
     * Returns null when the user has no like; addUsers relies on that to decide whether to insert.
     */
    public static UserLike find(Long userID){
        return new Select().from(UserLike.class).where("user = ?",userID).executeSingle();
    }

    /**
     * Sorts descending by comparing rhs to lhs; for example, scores 40, 85 and 60 come back as 85,
     * 60, 40.
     */
    public static List<UserLike> findAll(){
        List<UserLike> userLikes = new Select().from(UserLike.class).execute();
        if(!userLikes.isEmpty()){
            Collections.sort(userLikes, new Comparator<UserLike>() {
                @Override
                public int compare(UserLike lhs, UserLike rhs) {
                    return rhs.getScore().compareTo(lhs.getScore());
                }
            });
        }
        return userLikes;
    }

    public static List<UserLike> findAllInactive(){
        // Same descending score order as findAll, limited to rows with active false.
        List<UserLike> userLikes = new Select().from(UserLike.class).where("active = ?",false).execute();
        if(!userLikes.isEmpty()){
            Collections.sort(userLikes, new Comparator<UserLike>() {
                @Override
                public int compare(UserLike lhs, UserLike rhs) {
                    return rhs.getScore().compareTo(lhs.getScore());
                }
            });
        }
        return userLikes;
    }

    /**
     * Deletes only inactive rows, so an active row survives; returns false after logging any
     * exception.
     */
    public static boolean clean(){
        try {
             new Delete().from(UserLike.class).where("active = ?", false).execute();
            return true;
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
            return false;
        }
    }

    /**
     * Deletes every row; returns false after logging any exception.
     */
    public static boolean cleanAll(){
        try {
            new Delete().from(UserLike.class).execute();
            return true;
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
            return false;
        }
    }

    public static void setUsers(Match matches[],String myID,boolean active,String date){
        // Expiry is evaluated before any insert, and the same flag goes to addUsers, so rows added
        // in this call cannot change the decision. myID must parse as a long or parseLong throws.
        boolean expire =  expired(new Date());
        if(!active && expire) {
            clean();
        }
        addUsers(matches, Long.parseLong(myID),active,date,expire);
    }

    /**
     * With isPay true every row becomes active. Otherwise exactly one random index stays active;
     * for example, 3 rows with numeroGerado 1 end as false, true, false. Every row is saved.
     */
    public static void updatePayment(Boolean isPay){

        List<UserLike> userLikes = findAll();
        if(userLikes.size() > 0) {
            Random gerador = new Random();
            int numeroGerado;
            numeroGerado = gerador.nextInt(userLikes.size());
            for (int i=0; i < userLikes.size(); i++) {
                UserLike userLikeAux = userLikes.get(i);
                    userLikeAux.setActive(isPay || (i == numeroGerado));
                    userLikeAux.save();
            }
        }
    }

    private static void addUsers(Match matches[],long userID,boolean active,String date,boolean expire){

        // All rows created in one call share the same expiry, seven days from now.
        Calendar expireDate =  Calendar.getInstance();
        expireDate.setTime(new Date());
        expireDate.add(Calendar.DATE, 7);

        // Read before inserting, so the row that was active before this batch can be selected
        // again afterwards.
        UserLike previousActive = getFirstActive();
        for(int i = 0;i < matches.length;i++) {

            // A missing BaseUser is built from the match data and saved first, so the new like
            // always refers to a stored user.
            BaseUser user = BaseUser.load(BaseUser.class,matches[i].getId());
            if(user == null){
                Log.d(TAG, "creating Base user !");
                user = new BaseUser(matches[i].getId(), matches[i].getName(),DateUtil.getDateFromString(matches[i].getDateBirth()),matches[i].getPhrase(),matches[i].getDistance(),matches[i].getStature());
                user.save();
            }

            // A user already matched with the app user, in either column order, or already liked
            // gets no new like.
            UserMatch match = UserMatch.findUniqueMatch(user.getUserId(), userID);
            UserMatch match2 = UserMatch.findUniqueMatch(userID, user.getUserId());

            UserLike existingLike = find(user.getUserId());

            //Verifica se existe UserLike ou UserMatch com o UserBase
            if(existingLike == null && match == null && match2 == null) {
                UserLike userLikeAux = new UserLike(user, active, expireDate.getTime(),matches[i].getSuperLikeMessage());

                // Score compares the given date string with the liked user's birth date; for
                // example, a percentage of 72.5 rounds to 73.
                DateRelationCalculator calculator = new DateRelationCalculator();
                calculator.setDates(DateUtil.getDateFromString(date), userLikeAux.getUser().getDateBirth());
                calculator.calculate();
                userLikeAux.setScore(Math.round(calculator.getPorcentagemMatch()));

                userLikeAux.setActive(active);
                userLikeAux.save();
                Log.d(TAG, "saving new UserLike !" + userLikeAux.toString());
            }
            else{
                Log.d(TAG, "usuario ja cadastrado: " + existingLike);
            }
        }
        // After inserting, one row is made active: a random index, or the position of
        // previousActive when there was one. indexOf finds that position through equals, which
        // compares database ids.
        if(!active && expire) {
            List<UserLike> userLikes = findAll();
            if (userLikes.size() > 0) {

                Random gerador = new Random();
                int numeroGerado;

                numeroGerado = gerador.nextInt(userLikes.size());

                if(previousActive != null) {
                    numeroGerado = userLikes.indexOf(previousActive);
                }

                userLikes.get(numeroGerado).setActive(true);
                userLikes.get(numeroGerado).save();
            }
        }
    }

    public BaseUser getUser(){return user;}

    public boolean getActive(){return active;}

    /**
     * Private, so the flag changes only through updatePayment and addUsers.
     */
    private void setActive(boolean active){this.active = active;}

    public Date getExpire(){return  expire;}

    /**
     * Boxed as Integer so the sort comparators can call compareTo on it.
     */
    public Integer getScore(){ return  score;}

    public void setScore(int score){this.score=score;}

    public String getSuperLikeMessage(){return superLikeMessage;}

    public void setSuperLikeMessage(String superLikeMessage){this.superLikeMessage=superLikeMessage;}
    /**
     * Score and super-like message are left out of the text.
     */
    @Override
    public String toString() {
        return "UserLike{" +
                "user=" + user +
                ", active=" + active +
                ", expire=" + expire +
                '}';
    }

    @Override
    public boolean equals(Object object){
        if(!(object instanceof UserLike)){
            return false;
        }

        UserLike aux = (UserLike)object;
        return getId().equals(aux.getId());
    }
}
