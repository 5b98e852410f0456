/*
 * Table of ordered sign pairs in sextil, each row linking sign1 to sign2. getSextilSignsFromSign
 * lists the rows that start from one sign, and findMatch tests whether one exact pair is stored.
 */
package fenverio.matchstars.model.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "sextil", id = "id")
public class SextilSigns extends Model {

    @Column(name = "sign1")
    private Sign sign1;

    @Column(name = "sign2")
    private Sign sign2;

    public SextilSigns() {
        super();
    }

    public SextilSigns(Sign sign1, Sign sign2) {
        super();
        this.sign1 = sign1;
        this.sign2 = sign2;
    }

    public static List<SextilSigns> getAll(){
        return new Select().from(SextilSigns.class).execute();
    }

    /**
     * Matches on sign1 only, so rows where the sign appears as sign2 are not returned.
     */
    public static List<SextilSigns> getSextilSignsFromSign(Sign original) {
        return new Select()
                .from(SextilSigns.class)
                .where("sign1 = ?", original.getId())
                .execute();
    }

    /**
     * Order matters: (A, B) matches only a row with A as sign1 and B as sign2, so a pair stored
     * only as (B, A) gives false. Both signs must be non-null, since getId is called on each.
     */
    public static boolean findMatch(Sign sign1, Sign sign2){
        SextilSigns sextil = new Select()
                .from(SextilSigns.class)
                .where("sign1 = ?", sign1.getId())
                .and("sign2 = ?", sign2.getId())
                .executeSingle();

        return (sextil != null);
    }

    public Sign getSign1() {
        return sign1;
    }

    public Sign getSign2() {
        return sign2;
    }
}
