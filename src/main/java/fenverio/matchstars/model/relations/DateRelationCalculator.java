/*
 * Scores how well two dates match as a percentage, using astrological signs. calculate looks up
 * the Mars, Jupiter, Venus and Sun signs for each date. It then pairs each planet of one date with
 * a different planet of the other date, in both directions, which gives ten SignRelation objects.
 * calculaPontuacaoMaxima merges each pair of opposite-direction relations into one of five scores,
 * adds them up and scales the sum to 100. All results are kept in fields, so the getters return
 * null or zero until calculate or run has executed, and a later setDates changes none of them
 * until calculate runs again.
 */
package fenverio.matchstars.model.relations;

import fenverio.matchstars.Uteis.MathUtil;
import fenverio.matchstars.model.sqlite.InfoJupiter;
import fenverio.matchstars.model.sqlite.InfoMarte;
import fenverio.matchstars.model.sqlite.InfoVenus;
import fenverio.matchstars.model.sqlite.Sign;

import java.io.Serializable;
import java.util.Date;

public class DateRelationCalculator implements Runnable, Serializable {

    /**
     * Upper bound of the five-score sum: five planet pairs times PONTUACAO_MAXIMA_RELACAO of 3,
     * which is the highest constant a SignRelation uses (CONJUNCAO_SCORE).
     */
    public static final int PONTUACAO_MAXIMA = 15;
    public static final int PONTUACAO_MAXIMA_RELACAO = 3;
    public static final int PORCENTAGEM = 100;
    /**
     * Each relation field is named firstPlanetSecondPlanet. The first planet's sign comes from
     * dateOne and the second from dateTwo, so marteJupiter and jupiterMarte cover the same planet
     * pair in opposite directions.
     */
    private SignRelation marteJupiter;
    private SignRelation jupiterMarte;
    private SignRelation marteSol;
    private SignRelation solMarte;
    private SignRelation solJupiter;
    private SignRelation jupiterSol;
    private SignRelation venusMarte;
    private SignRelation marteVenus;

    private SignRelation venusSol;
    private SignRelation solVenus;

    private float scoreJupiterMarte;
    private float scoreMarteSol;
    private float scoreSolJupiter;
    private float scoreVenusMarte;
    private float scoreVenusSol;

    private float pontuacaoRelacao;
    private float porcentagemMatch;

    // super signs data 1
    private Sign signoMarteData1;
    private Sign signoJupiterData1;
    private Sign signoVenusData1;
    private Sign signoSolData1;

    // super signs data 2
    private Sign signoMarteData2;
    private Sign signoJupiterData2;
    private Sign signoVenusData2;
    private Sign signoSolData2;
    /**
     * Inputs of calculate, stored as given by the constructor or setDates and read nowhere else in
     * this class.
     */
    private Date dateOne;
    private Date dateTwo;

    public DateRelationCalculator() {
    }

    public DateRelationCalculator(Date dateOne, Date dateTwo) {
        this.dateOne = dateOne;
        this.dateTwo = dateTwo;
    }

    /**
     * Recomputes every sign, relation and score from the current dates on each call, overwriting
     * earlier results, and returns the overall percentage that is also kept in porcentagemMatch.
     */
    public float calculate() {
        // encontra os signos de acordo com cada data
        // data um
        signoMarteData1 = InfoMarte.getSignFromDate(dateOne);
        signoJupiterData1 = InfoJupiter.getSignFromDate(dateOne);
        signoVenusData1 = InfoVenus.getSignFromDate(dateOne);
        // The Sun sign comes from Sign.getByDate, while the three planets each use their own Info
        // lookup.
        signoSolData1 = Sign.getByDate(dateOne);

        // data dois
        signoMarteData2 = InfoMarte.getSignFromDate(dateTwo);
        signoJupiterData2 = InfoJupiter.getSignFromDate(dateTwo);
        signoVenusData2 = InfoVenus.getSignFromDate(dateTwo);
        signoSolData2 = Sign.getByDate(dateTwo);

        // seleciona cada relacao
        marteJupiter = new SignRelation(signoMarteData1, signoJupiterData2);
        jupiterMarte = new SignRelation(signoJupiterData1, signoMarteData2);
        marteSol = new SignRelation(signoMarteData1, signoSolData2);
        solMarte = new SignRelation(signoSolData1, signoMarteData2);
        solJupiter = new SignRelation(signoSolData1, signoJupiterData2);
        jupiterSol = new SignRelation(signoJupiterData1, signoSolData2);
        venusMarte = new SignRelation(signoVenusData1, signoMarteData2);
        marteVenus = new SignRelation(signoMarteData1, signoVenusData2);
        venusSol = new SignRelation(signoVenusData1, signoSolData2);
        solVenus = new SignRelation(signoSolData1, signoVenusData2);

        // Must run only after all ten relations exist, since it reads their scores.
        calculaPontuacaoMaxima();
        return porcentagemMatch;
    }

    /**
     * Merges the two directions of each planet pair with MathUtil.getMaxValue to get five scores,
     * adds them into pontuacaoRelacao, and scales the sum against PONTUACAO_MAXIMA. Example: pair
     * scores 3, 3, 1.5, 0 and 0 sum to 7.5, and 7.5 * 100 / 15 gives a 50 percent match.
     */
    private void calculaPontuacaoMaxima() {
        // obtém a partir de cada planeta qual deles possui maior pontuação, dentro da relação entre os dois planetas.
        //  ex.: scoreJupiterMarte = 3 (conjunção)
        scoreJupiterMarte = MathUtil.getMaxValue(marteJupiter.getRelationScore(), jupiterMarte.getRelationScore());
        scoreMarteSol = MathUtil.getMaxValue(marteSol.getRelationScore(), solMarte.getRelationScore());
        scoreSolJupiter = MathUtil.getMaxValue(solJupiter.getRelationScore(), jupiterSol.getRelationScore());
        scoreVenusMarte = MathUtil.getMaxValue(venusMarte.getRelationScore(), marteVenus.getRelationScore());
        scoreVenusSol = MathUtil.getMaxValue(venusSol.getRelationScore(), solVenus.getRelationScore());

        // calcula a pontuacao total dado o match entre 5 relacoes / planetas
        pontuacaoRelacao = scoreJupiterMarte + scoreMarteSol + scoreSolJupiter + scoreVenusMarte + scoreVenusSol;

        // calcula o resultado em porcentagem
        porcentagemMatch = (pontuacaoRelacao * PORCENTAGEM) / PONTUACAO_MAXIMA;
    }

    /**
     * Returns this pair's score as a percentage of PONTUACAO_MAXIMA_RELACAO rather than the stored
     * raw value. For example, a stored 1.5 gives 1.5 * 100 / 3 = 50; the other four score getters
     * scale the same way.
     */
    public float getScoreJupiterMarte() {
        return (scoreJupiterMarte * PORCENTAGEM) / PONTUACAO_MAXIMA_RELACAO;
    }

    public float getScoreMarteSol() {
        return (scoreMarteSol * PORCENTAGEM) / PONTUACAO_MAXIMA_RELACAO;
    }

    public float getScoreSolJupiter() {
        return (scoreSolJupiter * PORCENTAGEM) / PONTUACAO_MAXIMA_RELACAO;
    }

    public float getScoreVenusMarte() {
        return (scoreVenusMarte * PORCENTAGEM) / PONTUACAO_MAXIMA_RELACAO;
    }

    public float getScoreVenusSol() {
        return (scoreVenusSol * PORCENTAGEM) / PONTUACAO_MAXIMA_RELACAO;
    }

    public SignRelation getMarteJupiter() {
        return marteJupiter;
    }

    public SignRelation getJupiterMarte() {
        return jupiterMarte;
    }

    public SignRelation getMarteSol() {
        return marteSol;
    }

    public SignRelation getSolMarte() {
        return solMarte;
    }

    public SignRelation getSolJupiter() {
        return solJupiter;
    }

    public SignRelation getJupiterSol() {
        return jupiterSol;
    }

    public SignRelation getVenusMarte() {
        return venusMarte;
    }

    public SignRelation getMarteVenus() {
        return marteVenus;
    }

    public SignRelation getVenusSol() {
        return venusSol;
    }

    public SignRelation getSolVenus() {
        return solVenus;
    }

    /**
     * Raw sum of the five pair scores, unscaled; porcentagemMatch is this value times 100 divided
     * by 15.
     */
    public float getPontuacaoRelacao() {
        return pontuacaoRelacao;
    }

    public float getPorcentagemMatch() {
        return porcentagemMatch;
    }

    public Sign getSignoMarteData1() {
        return signoMarteData1;
    }

    public Sign getSignoJupiterData1() {
        return signoJupiterData1;
    }

    public Sign getSignoVenusData1() {
        return signoVenusData1;
    }

    public Sign getSignoSolData1() {
        return signoSolData1;
    }

    public Sign getSignoMarteData2() {
        return signoMarteData2;
    }

    public Sign getSignoJupiterData2() {
        return signoJupiterData2;
    }

    public Sign getSignoVenusData2() {
        return signoVenusData2;
    }

    public Sign getSignoSolData2() {
        return signoSolData2;
    }

    /**
     * Only replaces the inputs; the stored signs, relations and scores keep describing the old
     * dates until calculate is called again.
     */
    public void setDates(Date dateOne, Date dateTwo) {
        this.dateOne = dateOne;
        this.dateTwo = dateTwo;
    }

    public Date getDateOne() {
        return dateOne;
    }

    public Date getDateTwo() {
        return dateTwo;
    }

    @Override
    public String toString() {
        // Shows the ten relations and the two totals, but not the five pair scores or the eight
        // signs.
        return "DateRelationCalculator{" +
                "\nmarteJupiter=" + marteJupiter +
                ",\n jupiterMarte=" + jupiterMarte +
                ",\n marteSol=" + marteSol +
                ",\n solMarte=" + solMarte +
                ",\n solJupiter=" + solJupiter +
                ",\n jupiterSol=" + jupiterSol +
                ",\n venusMarte=" + venusMarte +
                ",\n marteVenus=" + marteVenus +
                ",\n venusSol=" + venusSol +
                ",\n solVenus=" + solVenus +
                ",\n pontuacaoRelacao=" + pontuacaoRelacao +
                ",\n porcentagemMatch=" + porcentagemMatch +
                '}';
    }

    @Override
    public void run() {
        // Lets the calculation run as a Runnable, for example on another thread. The returned
        // percentage is dropped, so callers read the results afterwards through
        // getPorcentagemMatch or the other getters.
        this.calculate();
    }
}
