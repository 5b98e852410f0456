/*
 * Rows of the signs table, each a name with a start and an end date, used to find the sign whose
 * range holds a given date. Signs also pass between Android components as Parcelables. Only the
 * name is written and read back, so a Sign rebuilt from a Parcel carries no start, end or row id.
 */
package fenverio.matchstars.model.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import fenverio.matchstars.Uteis.DateUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name = "signs", id = "id")
public class Sign extends Model implements Parcelable, Serializable {
    @Column(name = "name")
    private String name;

    @Column(name = "start")
    private Date start;

    @Column(name = "end")
    private Date end;

    public Sign() {
        super();
    }

    public Sign(String name, Date start, Date end) {
        super();
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public Sign (Parcel in){
        readFromParcel(in);
    }

    /**
     * Wraps the text in % for a substring match, e.g. "ar" becomes "%ar%"; a % or _ inside the
     * text also acts as a wildcard.
     */
    public static List<Sign> getLikeName(String name){

        return new Select()
                .from(Sign.class)
                .where("name like ?", "%" + name + "%")
                .execute();
    }

    public static Sign getById(long id){
        return new Select()
                .from(Sign.class)
                .where("id = ?", id)
                .executeSingle();
    }

    public static Sign getByDate(Date date){
        return getByDate(DateUtil.getAsStringWithYearZero(date));
    }
    /**
     * Both bounds are inclusive, unlike the half-open ranges of the Info tables. When no range
     * holds the date, s is null and the getId call throws NullPointerException.
     */
    public static Sign getByDate(String date){
        Sign s = new Select()
                .from(Sign.class)
                .where("start <= ?", date).and("end >= ?", date)
                .executeSingle();
        if (s.getId() == 13){
            // Record 13 is resolved to record 1
            s = getById(1);
            System.out.println(s);
        }
        return s ;
    }

    public static List<Sign> getAll(){
        return new Select().from(Sign.class).execute();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Used by Android to rebuild Signs from a Parcel through Sign(Parcel) and to size arrays of
     * them.
     */
    public static final Creator CREATOR = new Creator() {
        public Sign createFromParcel(Parcel in) {
            return new Sign(in);
        }

        public Sign[] newArray(int size) {
            return new Sign[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes just the name; readFromParcel must read the same fields in the same order, so a field
     * added here needs a matching read there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    private void readFromParcel(Parcel in) {
        name = in.readString();
    }
}
