package fenverio.matchstars.Uteis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.model.gson.Usuario;

/**
 * The logged-in user's session, kept as strings in a private SharedPreferences file. Every
 * instance reads the same file through the application context, so a new SessionManager() sees
 * what another one wrote.
 */
public class SessionManager {

    private static final String PREF_NAME = "MatchStarsSession";

    public static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    public static final String KEY_USER_ID = "id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_BIRTH = "birth";
    public static final String KEY_STATURE = "stature";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "userName";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PHRASE = "phrase";
    public static final String KEY_HIDDEN = "hiddenProfile";
    public static final String KEY_PROFILE_PHOTO = "profilePhotoLink";
    public static final String KEY_FACEBOOK_ID = "facebookId";
    public static final String KEY_FROM_FACEBOOK = "fromFacebook";
    public static final String KEY_GCM_TOKEN = "gcmToken";
    public static final String KEY_PAID = "paid";

    // Discovery preferences, under the names DiscoveryFragment writes.
    public static final String KEY_COMPATIBILITY = "compatibility";
    public static final String KEY_MAX_DISTANCE = "maxDistance";
    public static final String KEY_MIN_AGE = "minAge";
    public static final String KEY_MAX_AGE = "maxAge";
    /**
     * Seek bar progress 0..200, read as a stature of (progress + 100) / 100 metres.
     */
    public static final String KEY_MIN_STATURE = "minStature";
    public static final String KEY_INTERESTED_IN = "userGenderPreference";
    public static final String KEY_INTERESTED_MAN = "interesteMan";
    public static final String KEY_INTERESTED_WOMAN = "interesteWoman";
    public static final String KEY_INTERESTED_TRANS = "interesteTrans";

    public static final String KEY_COUNTRIES = "countries";
    public static final String KEY_ALL_COUNTRIES = "allCountries";

    // Defaults written at login, so the card search has every filter it sends.
    public static final String DEFAULT_MAX_DISTANCE = "150";
    public static final String DEFAULT_MIN_AGE = "18";
    public static final String DEFAULT_MAX_AGE = "99";
    public static final String DEFAULT_MIN_STATURE = "0";
    public static final String DEFAULT_COMPATIBILITY = "0";

    private final SharedPreferences preferences;

    public SessionManager() {
        this(MatchStarsApplication.instance);
    }

    public SessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The API token of the session, or null when no one is logged in.
     */
    public static String getToken() {
        return new SessionManager().getUserInfo(KEY_TOKEN);
    }

    /**
     * Stores the user that just logged in or signed up and marks the session as logged in.
     * Discovery preferences already stored are kept; missing ones get their defaults.
     */
    public void createLoginSession(Usuario user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_IS_LOGGED_IN, "true");
        editor.putString(KEY_USER_ID, user.getId());
        editor.putString(KEY_TOKEN, user.getToken());
        editor.putString(KEY_BIRTH, user.getDate_birth());
        editor.putString(KEY_STATURE, String.valueOf(user.getStature()));
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_NAME, user.getName());
        editor.putString(KEY_GENDER, user.getGender());
        editor.putString(KEY_PHRASE, user.getPhrase());
        editor.putString(KEY_HIDDEN, user.getHidden());
        editor.putString(KEY_FACEBOOK_ID, user.getFacebookId());
        editor.putString(KEY_FROM_FACEBOOK, String.valueOf(user.isFrom_facebook()));
        editor.putString(KEY_PAID, String.valueOf(user.getPaid()));
        if (user.getInterested_in() != null) {
            editor.putString(KEY_INTERESTED_IN, user.getInterested_in());
            editor.putString(KEY_INTERESTED_MAN, user.getInterested_in_man());
            editor.putString(KEY_INTERESTED_WOMAN, user.getInterested_in_woman());
            editor.putString(KEY_INTERESTED_TRANS, user.getInterested_in_trans());
        }
        putDefault(editor, KEY_MAX_DISTANCE, DEFAULT_MAX_DISTANCE);
        putDefault(editor, KEY_MIN_AGE, DEFAULT_MIN_AGE);
        putDefault(editor, KEY_MAX_AGE, DEFAULT_MAX_AGE);
        putDefault(editor, KEY_MIN_STATURE, DEFAULT_MIN_STATURE);
        putDefault(editor, KEY_COMPATIBILITY, DEFAULT_COMPATIBILITY);
        editor.commit();
    }

    private void putDefault(SharedPreferences.Editor editor, String key, String value) {
        if (!preferences.contains(key))
            editor.putString(key, value);
    }

    public boolean isLoggedIn() {
        return "true".equals(preferences.getString(KEY_IS_LOGGED_IN, null));
    }

    /**
     * Clears the whole session and opens the login screen on a new task. Facebook logout, the GCM
     * token and the local tables are left to the callers.
     */
    public void logoutUser(Context context) {
        preferences.edit().clear().commit();

        if (context != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The stored value, or null when the key is absent.
     */
    public String getUserInfo(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void putKey(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public boolean getPaid() {
        return Boolean.parseBoolean(getUserInfo(KEY_PAID));
    }

    public void updatePayment(boolean paid) {
        putKey(KEY_PAID, String.valueOf(paid));
    }

    /**
     * The minimum compatibility percentage for a card, or null when none is stored or it is not a
     * number.
     */
    public Float getCompatibility() {
        String value = getUserInfo(KEY_COMPATIBILITY);
        if (value == null)
            return null;
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setDefaultCompability() {
        putKey(KEY_COMPATIBILITY, DEFAULT_COMPATIBILITY);
    }

    public boolean hasInterested() {
        return contains(KEY_INTERESTED_IN);
    }

    /**
     * Default interests from the stored gender, the same way Usuario sets them at sign-up.
     */
    public void setInterests() {
        String gender = getUserInfo(KEY_GENDER);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_INTERESTED_IN, Usuario.getDefaultInterestFromGender(gender));
        editor.putString(KEY_INTERESTED_MAN, "f".equalsIgnoreCase(gender) ? "yes" : "no");
        editor.putString(KEY_INTERESTED_WOMAN, "m".equalsIgnoreCase(gender) ? "yes" : "no");
        editor.putString(KEY_INTERESTED_TRANS, "t".equalsIgnoreCase(gender) ? "yes" : "no");
        editor.commit();
    }

    /**
     * The countries chosen in CountryActivity, in the order saved ("all" alone when every country
     * was chosen). Empty when none were saved.
     */
    public String[] getCountriesList() {
        String json = getUserInfo(KEY_COUNTRIES);
        if (json == null)
            return new String[0];
        try {
            JSONArray array = new JSONArray(json);
            String[] countries = new String[array.length()];
            for (int i = 0; i < countries.length; i++) {
                countries[i] = array.getString(i);
            }
            return countries;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public void setCountriesList(List<String> countries) {
        putKey(KEY_COUNTRIES, new JSONArray(countries).toString());
    }

    /**
     * Whether "select all countries" is on; true until the user changes it.
     */
    public boolean getCountryPrefs() {
        return Boolean.parseBoolean(preferences.getString(KEY_ALL_COUNTRIES, "true"));
    }

    public void setCountryPrefs(boolean selectAll) {
        putKey(KEY_ALL_COUNTRIES, String.valueOf(selectAll));
    }
}
