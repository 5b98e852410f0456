package fenverio.matchstars.Uteis;

import android.content.Context;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import fenverio.matchstars.R;
import fenverio.matchstars.model.sqlite.Sign;

/**
 * Builds the text that names a person's sun, Jupiter, Mars and Venus signs, in the app's language.
 */
public class SignMessages {

    /**
     * Sign names as the sign table may hold them (English or Portuguese), lower case without
     * accents, to their string resource.
     */
    private static final Map<String, Integer> SIGN_NAMES = new HashMap<>();

    static {
        put(R.string.sign_aries, "aries");
        put(R.string.sign_taurus, "taurus", "touro");
        put(R.string.sign_gemini, "gemini", "gemeos");
        put(R.string.sign_cancer, "cancer");
        put(R.string.sign_leo, "leo", "leao");
        put(R.string.sign_virgo, "virgo", "virgem");
        put(R.string.sign_libra, "libra");
        put(R.string.sign_scorpio, "scorpio", "escorpiao");
        put(R.string.sign_sagittarius, "sagittarius", "sagitario");
        put(R.string.sign_capricorn, "capricorn", "capricornio");
        put(R.string.sign_aquarius, "aquarius", "aquario");
        put(R.string.sign_pisces, "pisces", "peixes");
    }

    private static void put(int resource, String... names) {
        for (String name : names) {
            SIGN_NAMES.put(name, resource);
        }
    }

    public static String getTextForSign(Sign sun, Sign jupiter, Sign mars, Sign venus, Context context) {
        return context.getString(R.string.sign_text_format,
                getSignName(sun, context),
                getSignName(jupiter, context),
                getSignName(mars, context),
                getSignName(venus, context));
    }

    /**
     * The localized name of the sign. A name that is not a known sign is shown as stored.
     */
    private static String getSignName(Sign sign, Context context) {
        if (sign == null || sign.getName() == null)
            return context.getString(R.string.sign_unknown);
        String key = Normalizer.normalize(sign.getName().trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        Integer resource = SIGN_NAMES.get(key);
        return resource != null ? context.getString(resource) : sign.getName();
    }
}
