package fenverio.matchstars.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens. The screens use only what AppCompatActivity offers.
 */
public class BaseActivity extends AppCompatActivity {
}
