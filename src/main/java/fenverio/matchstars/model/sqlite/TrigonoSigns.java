/*
 * Table of ordered sign pairs in trigono, each row linking sign1 to sign2. findMatch tests whether
 * one exact pair is stored, and getTrigonoSignsFromSign lists the rows that start from one sign.
 */
package fenverio.matchstars.model.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "trigono", id = "id")
public class TrigonoSigns extends Model {

    @Column(name = "sign1")
    private Sign sign1;

    @Column(name = "sign2")
    private Sign sign2;

    public TrigonoSigns() {
        super();
    }

    public TrigonoSigns(Sign sign1, Sign sign2) {
        super();
        this.sign1 = sign1;
        this.sign2 = sign2;
    }

    public static List<TrigonoSigns> getAll(){
        return new Select().from(TrigonoSigns.class).execute();
    }

    /**
     * Order matters: (A, B) matches only a row with A as sign1 and B as sign2, so a pair stored
     * only as (B, A) gives false. Both signs must be non-null, since getId is called on each.
     */
    public static boolean findMatch(Sign sign1, Sign sign2){
        TrigonoSigns trigono = new Select()
                .from(TrigonoSigns.class)
                .where("sign1 = ?", sign1.getId())
                    .and("sign2 = ?", sign2.getId())
                .executeSingle();

        return (trigono != null);
    }

    /**
     * Matches on sign1 only, so rows where s appears as sign2 are not returned.
     */
    public static List<TrigonoSigns> getTrigonoSignsFromSign(Sign s) {
        return new Select()
                .from(TrigonoSigns.class)
                .where("sign1 = ?", s.getId())
                .execute();
    }

    public Sign getSign1() {
        return sign1;
    }

    public Sign getSign2() {
        return sign2;
    }
}
