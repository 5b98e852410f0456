/*
 * Static helpers shared across the app, grouped by concern. Strings are saved, loaded, deleted and
 * cleared in one private SharedPreferences file, and the last seen app version is tracked in that
 * same file to detect updates. Other helpers format the current date and time, hex-encode bytes,
 * drop text before the first JSON brace and measure the navigation bar. Errors are shown to the
 * user by choosing a message from a server JSON body, a ServiceError or an exception type, then
 * passing it to showSnackbar. No state is held in memory; the preferences file is the only thing
 * the methods share.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import fenverio.matchstars.R;
import fenverio.matchstars.servico.Exceptions.ErrorConnectionException;
import fenverio.matchstars.servico.ServiceDataReceived;
import fenverio.matchstars.servico.ServiceError;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Classe utilizada para guardar configuracoes gerais
 */
public class Geral {

    /**
     * Preference key for the stored versionName, used by setAppVersion, getAppVersion and
     * isAppUpdated.
     */
    public static final String KEY_APP_VERSION = "appVersion";
    /**
     * Hex digit characters indexed by a 4-bit value in bytesToHex.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Name of the single private preferences file that every preference method here reads or
     * writes.
     */
    public static final String _ARQUIVO = "Arquivo";


    /**
     * Salva a chave e o valor para Shared Preference.
     *
     * @param context - Contexto da activity
     * @param key     - Chave do valor a ser salvo
     * @param value   - Valor a ser salvo
     */
    public static void salvarSharedPreference(Context context, String key, String value) {
        // This is the only preference method that tolerates a null context; commit writes
        // synchronously and its boolean result is ignored.
        if (context == null) return;
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Limpar preferencias cadastradas
     *
     * @param context
     */
    public static void clearSharedPreference(Context context) {
        // Removes every key in the file, including the stored app version, so isAppUpdated returns
        // false until a version is stored again.
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Deleta uma preferencia cadastrada
     *
     * @param context
     * @param key
     */
    public static void deleteSharedPreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Seta a versao do app
     *
     * @param context
     * @param version
     */
    public static void setAppVersion(Context context, String version) {
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_APP_VERSION, version);
        editor.commit();
    }

    /**
     * Returns null when no version has been stored yet.
     */
    public static String getAppVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        return settings.getString(KEY_APP_VERSION, null);
    }

    /**
     * Checa se houve update no app desde a ultima vez
     *
     * @param context
     */
    public static boolean isAppUpdated(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            String lastVersion = getAppVersion(context);

            //Nunca foi gravado uma app version entaum a primeira vaz ele estaria atualizado
            if (lastVersion == null || lastVersion.equals("")) {
                // With nothing stored this returns false and writes nothing, so it keeps returning
                // false until setAppVersion is called.
                return false;
            }
            // The new versionName is stored before returning true, so a change is reported once;
            // the next call finds equal values and returns false.
            if (!lastVersion.equals(versionName)) {
                setAppVersion(context, versionName);
                return true;
            }

        } catch (Exception e) {
        }
        // Reached when versions match or when anything above throws, such as the package lookup
        // failing.
        return false;
    }

    /**
     * Carrega a preferencia.
     *
     * @param context    - Contexto da activity
     * @param key        - Chave do valor a ser carregado
     * @param defaultVal - Valor default para caso o carregamento nao seja possivel
     */
    public static String loadSharedPreference(Context context, String key, String defaultVal) {
        SharedPreferences settings = context.getSharedPreferences(_ARQUIVO, context.MODE_PRIVATE);
        return settings.getString(key, defaultVal);
    }

    /**
     * Pega a data de hoje.
     *
     * @return String - Retorna a data de hoje formatada para o protocolo
     */
    public static String getDataDeHoje() {
        // Four-digit year, month and day separated by slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(new Date());
    }

    public static String getHorario() {
        DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Log and return each format their own new Date, so the two values can differ if a second
        // boundary passes between them.
        Log.d("getHorario", sdf.format(new Date()));
        return sdf.format(new Date());
    }

    /**
     * Pega  IMEI do device
     *
     * @param context
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Each byte gives two uppercase hex digits, high nibble first; masking with 0xFF makes
     * negative bytes unsigned, e.g. 0xAF is 175, 175 >>> 4 = 10 gives 'A' and 175 & 0x0F = 15
     * gives 'F', and byte -1 gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Drops everything before the first '{' and rejoins the remaining pieces with '{', e.g.
     * "ok{\"a\":{\"b\":1}}" splits into "ok", "\"a\":", "\"b\":1}}" and becomes
     * "{\"a\":{\"b\":1}}"; input without a brace yields an empty string.
     */
    public static String fixJson(String response) {
        String[] arrRespFixed = response.split("\\{");
        String strRespfixed = new String();

        for (int i = 1; i < arrRespFixed.length; i++) {
            strRespfixed += "{" + arrRespFixed[i];
        }

        return strRespfixed;
    }

    public static int getNavBarHeight(Context c) {
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A navigation bar is assumed only when the device has neither a permanent menu key nor a
        // hardware back key; otherwise the result is 0.
        if(!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = c.getResources();

            int orientation = c.getResources().getConfiguration().orientation;
            int resourceId;
            if (isTablet(c)) {
                // On tablets the landscape bar stays at the bottom, so its landscape height is
                // read.
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }  else {
                // On phones the landscape bar sits at the side, so its width is read instead.
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }

            // getIdentifier returns 0 when the system resource doesn't exist, which falls through
            // to 0.
            if (resourceId > 0) {
                return c.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    private static boolean isTablet(Context c) {
        // Counts large and extra-large screen layouts as tablets.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the "message" field of the response JSON; if the JSON is missing, malformed or lacks
     * that key, it shows the text for the request's exception instead.
     */
    public static void showRequestErrorSnackBar(ServiceDataReceived dados,View v) {
        try {
            JSONObject json = new JSONObject(dados.getJson());
            String errorMessage = json.getString("message");
            showSnackbar(v, errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar(v, formatExceptionMessage(v.getContext(), dados.getError()));
        }
    }

    public static void showServiceErrorSnackBar(ServiceError serviceError, View v) {
        // Prefers the service's own message and falls back to the wrapped exception's localized
        // message.
        if (serviceError.getMessage() != null) {
            showSnackbar(v, serviceError.getMessage());
        } else {
            showSnackbar(v, serviceError.getError().getLocalizedMessage());
        }
    }

    public static void showSnackbar(View v, String message) {
        Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
        NavigationBarSize barSize = new NavigationBarSize(snackbar.getContext());
        // Pads the snackbar's view at the bottom through NavigationBarSize so it sits above the
        // navigation bar.
        barSize.adjustBottomPadding(snackbar.getView(), R.dimen.default_navigation_bar_height);
        snackbar.show();
    }

    public static String formatExceptionMessage(Context context, Exception exception) {
        // Checked in order, so the first matching type wins; any other exception is shown through
        // its toString, which is the class name plus message.
        if (exception instanceof ErrorConnectionException) {
            return context.getString(R.string.errorConnection);
        } else if (exception instanceof ConnectException) {
            return context.getString(R.string.unable_communicate_with_server);
        } else if (exception instanceof TimeoutException) {
            return context.getString(R.string.timeout);
        }
        return exception.toString();
    }
}
