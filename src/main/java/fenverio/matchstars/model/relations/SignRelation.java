/*
 * Classifies the aspect between two zodiac signs and gives it a score. The constructor stores the
 * signs and calls calculateRelationVariables, which checks opposition, conjunction, square,
 * sextile and trine. For each match it sets a flag and folds that aspect's score into
 * relationScore through MathUtil.getMaxValue. Conjunction is decided here in code; the other four
 * come from the OposicaoSigns, QuadraturaSigns, SextilSigns and TrigonoSigns lookups. Instances
 * can also be sent as an Android Parcel, which restores the stored flags and score instead of
 * recomputing them.
 */
package fenverio.matchstars.model.relations;

import android.os.Parcel;
import android.os.Parcelable;

import fenverio.matchstars.Uteis.MathUtil;
import fenverio.matchstars.model.sqlite.OposicaoSigns;
import fenverio.matchstars.model.sqlite.QuadraturaSigns;
import fenverio.matchstars.model.sqlite.SextilSigns;
import fenverio.matchstars.model.sqlite.Sign;
import fenverio.matchstars.model.sqlite.TrigonoSigns;

import java.io.Serializable;

public class SignRelation implements Parcelable, Serializable {
    /**
     * Android uses this factory to rebuild instances from a Parcel, through the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator<SignRelation>() {
        @Override
        public SignRelation createFromParcel(Parcel parcel) {
            return new SignRelation(parcel);
        }

        @Override
        public SignRelation[] newArray(int size) {
            return new SignRelation[size];
        }
    };
    /**
     * Score for each aspect as it is folded into relationScore: opposition and square are 0,
     * sextile 1.5, trine 2, and conjunction 3, the highest.
     */
    public final float OPOSICAO_SCORE = 0.0f;
    public final float QUADRATURA_SCORE = 0.0f;
    public final float CONJUNCAO_SCORE = 3.0f;
    public final float SEXTIL_SCORE = 1.5f;
    public final float TRIGONO_SCORE = 2.0f;
    private Sign signOne;
    private Sign signTwo;
    private boolean matchOposicao;
    private boolean matchQuadratura;
    private boolean matchConjuncao;
    private boolean matchSextil;
    private boolean matchTrigono;
    private float relationScore;

    public SignRelation(Sign signOne, Sign signTwo) {
        this.signOne = signOne;
        this.signTwo = signTwo;
        // Starts at 0, so a pair that matches no aspect keeps a score of 0.
        this.relationScore = 0;
        this.calculateRelationVariables();
    }

    /**
     * Restores the fields in the order writeToParcel wrote them and skips
     * calculateRelationVariables, so the aspect lookups are not consulted again.
     */
    public SignRelation(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * The checks are independent, so more than one flag can be set if the lookups overlap. The
     * score is then folded step by step; for example, a sextile then a trine gives
     * getMaxValue(getMaxValue(0, 1.5), 2.0).
     */
    private void calculateRelationVariables() {
        if (isOposicao(signOne, signTwo)) {
            matchOposicao = true;
            this.relationScore = MathUtil.getMaxValue(this.relationScore, OPOSICAO_SCORE);
        }

        if (isConjuncao(signOne, signTwo)) {
            matchConjuncao = true;
            this.relationScore = MathUtil.getMaxValue(this.relationScore, CONJUNCAO_SCORE);
        }

        if (isQuadratura(signOne, signTwo)) {
            matchQuadratura = true;
            this.relationScore = MathUtil.getMaxValue(this.relationScore, QUADRATURA_SCORE);
        }

        if (isSextil(signOne, signTwo)) {
            matchSextil = true;
            this.relationScore = MathUtil.getMaxValue(this.relationScore, SEXTIL_SCORE);
        }

        if (isTrigono(signOne, signTwo)) {
            matchTrigono = true;
            this.relationScore = MathUtil.getMaxValue(this.relationScore, TRIGONO_SCORE);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match readFromParcel exactly: the two signs, then the five flags in
        // the order opposition, square, conjunction, sextile, trine, then the score. Changing one
        // side alone makes the fields read back shifted.
        parcel.writeParcelable(signOne, flags);
        parcel.writeParcelable(signTwo, flags);

        parcel.writeValue(matchOposicao);
        parcel.writeValue(matchQuadratura);
        parcel.writeValue(matchConjuncao);
        parcel.writeValue(matchSextil);
        parcel.writeValue(matchTrigono);

        parcel.writeFloat(relationScore);
    }

    private void readFromParcel(Parcel parcel) {
        signOne = parcel.readParcelable(Sign.class.getClassLoader());
        signTwo = parcel.readParcelable(Sign.class.getClassLoader());
        // Each flag was written boxed with writeValue, so it is read back as a Boolean and unboxed
        // by the cast.
        matchOposicao = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        matchQuadratura = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        matchConjuncao = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        matchSextil = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        matchTrigono = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        relationScore = parcel.readFloat();
    }

    public Sign getSignOne() {
        return signOne;
    }

    public Sign getSignTwo() {
        return signTwo;
    }

    public boolean isMatchOposicao() {
        return matchOposicao;
    }

    public boolean isMatchQuadratura() {
        return matchQuadratura;
    }

    public boolean isMatchConjuncao() {
        return matchConjuncao;
    }

    public boolean isMatchSextil() {
        return matchSextil;
    }

    public boolean isMatchTrigono() {
        return matchTrigono;
    }

    public float getRelationScore() {
        return relationScore;
    }

    /**
     * These static helpers work on any two signs without touching instance state, and they pass
     * the argument order unchanged to the lookup.
     */
    public static boolean isOposicao(Sign signOne, Sign signTwo) {
        return OposicaoSigns.findMatch(signOne, signTwo);
    }

    public static boolean isQuadratura(Sign signOne, Sign signTwo) {
        return QuadraturaSigns.findMatch(signOne, signTwo);
    }

    public static boolean isSextil(Sign signOne, Sign signTwo) {
        return SextilSigns.findMatch(signOne, signTwo);
    }

    public static boolean isTrigono(Sign signOne, Sign signTwo) {
        return TrigonoSigns.findMatch(signOne, signTwo);
    }

    @Override
    public String toString() {
        // Prints sign names through getName, so both signs must be non-null when this is called.
        return "SignRelation{" +
                "signOne=" + signOne.getName() +
                ", signTwo=" + signTwo.getName() +
                ", matchOposicao=" + matchOposicao +
                ", matchQuadratura=" + matchQuadratura +
                ", matchConjuncao=" + matchConjuncao +
                ", matchSextil=" + matchSextil +
                ", matchTrigono=" + matchTrigono +
                ", relationScore=" + relationScore +
                '}';
    }

    /**
     * Conjunction holds only when both arguments are the same Sign reference; it compares
     * identity, not names, and uses no lookup table.
     */
    public static boolean isConjuncao(Sign signOne, Sign signTwo) {
        return (signOne == signTwo);
    }
}
