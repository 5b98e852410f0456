/*
 * Returns the localized connection-error text from the app's string resources.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;

import fenverio.matchstars.R;

public class MessageError {

    public static String getMessagemConnectionError(Context context) {
        return context.getResources().getString(R.string.errorConnection);
    }

}
