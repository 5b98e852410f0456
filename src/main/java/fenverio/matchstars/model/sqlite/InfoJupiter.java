/*
 * Lookup table of Jupiter periods, each a sign with a start and an end date, read to find which
 * sign applies on a given date. A Date is first turned into text by DateUtil and then matched
 * against the stored ranges.
 */
package fenverio.matchstars.model.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import fenverio.matchstars.Uteis.DateUtil;

import java.util.Date;
import java.util.List;

@Table(name = "info_jupiter", id = "id")
public class InfoJupiter extends Model {

    @Column(name = "sign")
    private Sign sign;

    @Column(name = "dateStart")
    private Date startDate;

    @Column(name = "dateEnd")
    private Date endDate;

    public InfoJupiter() {
        super();
    }

    public InfoJupiter(Sign sign, Date startDate, Date endDate) {
        super();
        this.sign = sign;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * All period rows.
     */
    public static List<InfoJupiter> findAll(){
        return new Select().from(InfoJupiter.class).execute();
    }

    public static Sign getSignFromDate(Date birthDate) {
        return getSignFromStringDate(DateUtil.getDateAsString(birthDate));
    }

    /**
     * A row matches when dateStart <= date < dateEnd, so a period's start day belongs to it and
     * its end day to the next period. Returns the sign of the first matching row, or null when no
     * period covers the date.
     */
    public static Sign getSignFromStringDate(String date) {
        InfoJupiter info = new Select()
                .from(InfoJupiter.class)
                .where("dateStart <= ?", date).and("dateEnd > ?", date)
                .executeSingle();

        return (info != null) ? info.getSign() : null;
    }

    public Sign getSign() {
        return sign;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
