/*
 * Keeps local copies of user profiles as rows of the "user" table through ActiveAndroid, filled
 * either field by field or from a Gson Usuario. Lookups go through find, which matches one numeric
 * id against both the id and facebook_id columns. createIfNotExist and saveIfNotExist insert only
 * when find returns nothing, so the same person is not stored twice. createIfNeedColumn adds a
 * column to any model's table when the installed schema lacks it, and updateId rewrites a row's id
 * with raw SQL.
 */
package fenverio.matchstars.model.sqlite;

import android.database.Cursor;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.model.gson.Usuario;

import java.util.Date;
import java.util.List;

@Table(name = "user", id = "id")
public class BaseUser extends Model {

    @SerializedName("date_birth")
    @Column(name = "birth_date")
    private Date dateBirth;
    @SerializedName("name")
    @Column(name = "name")
    private String name;
    @SerializedName("phrase")
    @Column(name = "phrase")
    private String phrase;
    @SerializedName("distance")
    @Column(name = "distance")
    private String distance;
    @SerializedName("stature")
    @Column(name = "stature")
    private Double stature;
    @SerializedName("hidden")
    @Column(name = "hidden")
    private String hidden;

    /**
     * Mapped to the column "id", the same name the table annotation gives its id column; find,
     * updateId and saveIfNotExist all locate rows through this value.
     */
    @SerializedName("id")
    @Column(name = "id")
    private Long userId;

    @SerializedName("from_facebook")
    @Column(name = "from_facebook")
    private Boolean fromFacebook;

    @SerializedName("facebook_id")
    @Column(name = "facebook_id")
    private Long facebookId;

    @SerializedName("email")
    @Column(name = "email")
    private String email;

    public BaseUser() {
        super();

    }

    public BaseUser(Long userId, String name, Date dateBirth) {
        super();
        this.userId = userId;
        this.name = name;
        this.dateBirth = dateBirth;
    }

    public BaseUser(Long userId, String name, Date dateBirth, String phrase, String distance, Double stature) {
        super();
        this.userId = userId;
        this.name = name;
        this.dateBirth = dateBirth;
        this.phrase = phrase;
        this.distance = distance;
        this.stature = stature;
    }

    /**
     * Parses the text to a long, so a non-numeric id throws NumberFormatException before any query
     * runs. The one value is tested against both id and facebook_id, so "123" returns a row whose
     * own id or Facebook id is 123. executeSingle yields the first such row, or null when none
     * matches, which is what createIfNotExist and saveIfNotExist test for.
     */
    public static BaseUser find(String id){
        Long searchId = Long.parseLong(id);
        return new Select().from(BaseUser.class)
                .where("id = ?", searchId).or("facebook_id = ?", searchId).executeSingle();
    }

    public static List<BaseUser> findAll(){
        return new Select().from(BaseUser.class).execute();
    }

    /**
     * Deletes every row of the table; any exception is logged and reported as false instead of
     * being thrown.
     */
    public static boolean cleanAll(){
        boolean success;
        try {
            new Delete().from(BaseUser.class).execute();
            success = true;
        } catch (Exception e){
            Log.e("BASE USER", e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Inserts a row built from the server user only when find by that user's id comes back null.
     * The birth date is read with the pattern yyyy-MM-dd, e.g. "1990-05-17". The Facebook id is
     * parsed only when isFrom_facebook is true, so a non-Facebook user keeps facebook_id null.
     */
    public static void createIfNotExist(Usuario usuario){
        if (find(usuario.getId()) == null){
            BaseUser user = new BaseUser();
            user.setDateBirth(DateUtil.getDateFromString(usuario.getDate_birth(), "yyyy-MM-dd"));
            // The stored user id is the user's own id; a Facebook user's Facebook id goes to
            // facebook_id, so find by either id hits the row.
            user.setUserId(Long.parseLong(usuario.getId()));
            user.setName(usuario.getName());
            user.setStature(usuario.getStature());
            user.setHidden(usuario.getHidden());
            user.setFromFacebook(usuario.isFrom_facebook());
            if ( usuario.isFrom_facebook()){
                user.setFacebookId( Long.parseLong(usuario.getFacebookId()) );
            }
            user.save();
        }
    }

    /**
     * Reads the table's current columns through a query cursor, where getColumnIndex gives -1 for
     * an absent name, and only then runs ALTER TABLE. For example, table user, column "email",
     * type "TEXT" and allowNull true give "ALTER TABLE user ADD COLUMN email TEXT NULL ;". The
     * result is whether the column already existed, so true means nothing changed and false means
     * it was just added.
     */
    public static boolean createIfNeedColumn(Class<? extends Model> c, String columnName, String columnType, boolean allowNull) {

        TableInfo info = new TableInfo(c);
        Cursor cursor = ActiveAndroid.getDatabase().query(info.getTableName(), null, null, null, null, null, null);
        int columnIndex = cursor.getColumnIndex(columnName);
        // The cursor is only needed for its column names, so it is closed before any schema
        // change.
        cursor.close();
        boolean exists = columnIndex > -1;

        if (exists == false) {
            StringBuilder sql = new StringBuilder();
            sql.append("ALTER TABLE ");
            sql.append(info.getTableName());
            sql.append(" ADD COLUMN ");
            sql.append(columnName);
            sql.append(" ");
            sql.append(columnType);

            if (allowNull){
                sql.append(" NULL ");
            }

            sql.append(";");

            ActiveAndroid.execSQL(sql.toString());
        }

        return exists;
    }

    /**
     * The WHERE clause reads the current userId, so the SQL must run before setUserId; swapping
     * the two lines would make it look for a row that already carries newId.
     */
    public void updateId(long newId){
        ActiveAndroid.execSQL("UPDATE user SET id = " + newId + " WHERE id = " + this.getUserId());
        this.setUserId(newId);
    }
    @Override
    public String toString() {
        return "BaseUser{" +
                "name='" + name + '\'' +
                ", id=" + userId + '\'' +
                ", phrase=" + phrase + '\'' +
                ", distance=" +
                distance + '}';
    }

    public Date getDateBirth() {
        return dateBirth;
    }

    public void setDateBirth(Date dateBirth) {
        this.dateBirth = dateBirth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Double getStature() {
        return stature;
    }

    public void setStature(Double stature) {
        this.stature = stature;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Takes a primitive long, so passing a null Long unboxes and throws NullPointerException.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Boolean getFromFacebook() {
        return fromFacebook;
    }

    public void setFromFacebook(Boolean fromFacebook) {
        this.fromFacebook = fromFacebook;
    }

    public Long getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(Long facebookId) {
        this.facebookId = facebookId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Save only if no record is found whose id or Facebook id equals userId
     */
    public void saveIfNotExist() {
        // userId must be set first: toString on a null userId throws NullPointerException.
        if (find(userId.toString()) == null){
            save();
        }
    }
}
