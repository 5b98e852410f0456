/*
 * Wraps Firebase Analytics. The constructor turns collection on and sets a 20,000 ms (20 s)
 * minimum session, and logEvent turns string pairs into a Bundle of event parameters.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MatchingAnalytics {
	
	private FirebaseAnalytics firebaseAnalytics;
	
	public MatchingAnalytics(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.setAnalyticsCollectionEnabled(true);
		firebaseAnalytics.setMinimumSessionDuration(20000);
	}

	public static class Evento {

		public static String CADASTRO_NOVO = "novo_cadastro";

	}

	/**
	 * Each pair becomes one string parameter, and a repeated key keeps its last value. Passing no
	 * pairs logs the event with an empty Bundle.
	 */
	public void logEvent(String nomeEvento, Pair<String, String> ... values) {

		Bundle param = new Bundle();
		if (values != null) {
			for (Pair<String, String> value : values) {
				param.putString(value.first, value.second);
			}
		}
		logEvent(nomeEvento, param);

	}



	public void setUserProperty(String key, String value) {
		firebaseAnalytics.setUserProperty(key, value);
	}

	private void logEvent(String nomeEvento, Bundle param) {
		firebaseAnalytics.logEvent(nomeEvento, param);
	}

}
