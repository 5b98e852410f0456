/*
 * Static network helpers: one reports whether the active network is connected, and the other turns
 * parallel name and value arrays into a URL query string.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilNetWork {

    public static boolean checkNetworkConnection(final Context context){
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String insertQueryParameters(final String[] paramNames, final String[] paramValues) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("?");

        // The loop runs over the length of paramValues, so paramNames needs at least as many
        // entries; names a, b with values 1, 2 give ?a=1&b=2, and empty arrays give just ?.
        for (int i = 0; i < paramValues.length; ++i) {
            buffer.append(paramNames[i]);
            buffer.append("=");
            buffer.append(paramValues[i]);
            if (i+1 < paramValues.length) {
                buffer.append("&");
            }
        }
        return buffer.toString();
    }
}
