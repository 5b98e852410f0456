package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fenverio.matchstars.AppTest;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.model.relations.DateRelationCalculator;
import fenverio.matchstars.model.sqlite.Sign;

/** Job 28: the compatibility of two birth dates from the seeded sign tables. */
public class CompatibilityTest extends AppTest {

    private static DateRelationCalculator calculate(String one, String two) {
        DateRelationCalculator calc = new DateRelationCalculator(DateUtil.getDateFromString(one),
                DateUtil.getDateFromString(two));
        calc.calculate();
        return calc;
    }

    private static String names(Sign... signs) {
        StringBuilder s = new StringBuilder();
        for (Sign sign : signs)
            s.append(sign.getName()).append(' ');
        return s.toString().trim();
    }

    /**
     * Worked out by hand from seed.sql: 1990-03-25 has Sun Aries (03-21..04-19), Mars Aquarius
     * (1990-03-12..04-21), Jupiter Cancer (1989-07-31..1990-08-18), Venus Aquarius
     * (1990-03-04..04-06); 1992-08-10 has Sun Leo, Mars Gemini, Jupiter Virgo, Venus Virgo. Scored
     * pairs: Sun-Mars sextile (Aries, Gemini) 1.5, Venus-Mars trine (Aquarius, Gemini) 2, the rest 0
     * (Mars-Sun and Venus-Sun are oppositions, which score 0): 3.5 x 100 / 15 = 23.33%.
     */
    @Test
    public void twoBirthDatesGiveTheirSignsAndPercentage() {
        DateRelationCalculator calc = calculate("1990-03-25", "1992-08-10");

        assertEquals("Aries Aquarius Cancer Aquarius", names(calc.getSignoSolData1(), calc.getSignoMarteData1(),
                calc.getSignoJupiterData1(), calc.getSignoVenusData1()));
        assertEquals("Leo Gemini Virgo Virgo", names(calc.getSignoSolData2(), calc.getSignoMarteData2(),
                calc.getSignoJupiterData2(), calc.getSignoVenusData2()));
        assertTrue(calc.getSolMarte().isMatchSextil());
        assertTrue(calc.getVenusMarte().isMatchTrigono());
        assertTrue(calc.getMarteSol().isMatchOposicao());
        assertEquals(0f, calc.getMarteSol().getRelationScore(), 0f);
        assertEquals(50f, calc.getScoreMarteSol(), 0.01f);
        assertEquals(66.67f, calc.getScoreVenusMarte(), 0.01f);
        assertEquals(0f, calc.getScoreJupiterMarte() + calc.getScoreSolJupiter() + calc.getScoreVenusSol(), 0f);
        assertEquals(3.5f, calc.getPontuacaoRelacao(), 0f);
        assertEquals(23.33f, calc.getPorcentagemMatch(), 0.01f);
    }

    /**
     * 1985-12-24 falls in row 13 (late-December Capricorn), read as row 1, so it makes a
     * conjunction (same Sign instance) with 1986-05-06's Mars in Capricorn. By hand from seed.sql:
     * one = Sun Capricorn, Mars Scorpio, Jupiter Aquarius, Venus Sagittarius; two = Sun Taurus, Mars
     * Capricorn, Jupiter Pisces, Venus Gemini. Mars-Jupiter: trine (Scorpio, Pisces) 2; Mars-Sun:
     * conjunction 3 beats the opposition (Scorpio, Taurus) 0; Sun-Jupiter: sextile (Capricorn,
     * Pisces) 1.5 beats the square (Aquarius, Taurus) 0; Venus pairs 0: 6.5 x 100 / 15 = 43.33%.
     */
    @Test
    public void lateDecemberSunAndSeveralAspectKinds() {
        DateRelationCalculator calc = calculate("1985-12-24", "1986-05-06");

        assertEquals(1L, (long) calc.getSignoSolData1().getId());
        assertSame(Sign.getById(1), calc.getSignoSolData1());
        assertEquals("Capricorn Scorpio Aquarius Sagittarius", names(calc.getSignoSolData1(),
                calc.getSignoMarteData1(), calc.getSignoJupiterData1(), calc.getSignoVenusData1()));
        assertEquals("Taurus Capricorn Pisces Gemini", names(calc.getSignoSolData2(), calc.getSignoMarteData2(),
                calc.getSignoJupiterData2(), calc.getSignoVenusData2()));

        assertTrue(calc.getSolMarte().isMatchConjuncao());
        assertTrue(calc.getMarteSol().isMatchOposicao());
        assertEquals(100f, calc.getScoreMarteSol(), 0.01f);
        assertTrue(calc.getMarteJupiter().isMatchTrigono());
        assertFalse(calc.getJupiterMarte().isMatchConjuncao());
        assertEquals(66.67f, calc.getScoreJupiterMarte(), 0.01f);
        assertTrue(calc.getSolJupiter().isMatchSextil());
        assertTrue(calc.getJupiterSol().isMatchQuadratura());
        assertEquals(0f, calc.getJupiterSol().getRelationScore(), 0f);
        assertEquals(50f, calc.getScoreSolJupiter(), 0.01f);
        assertEquals(0f, calc.getScoreVenusMarte() + calc.getScoreVenusSol(), 0f);
        assertEquals(6.5f, calc.getPontuacaoRelacao(), 0f);
        assertEquals(43.33f, calc.getPorcentagemMatch(), 0.01f);
    }
}
