/*
 * Shows the privacy policy layout, sets its title label and wires the back button to
 * onBackPressed.
 */
package fenverio.matchstars.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import fenverio.matchstars.R;

public class PrivacyPolicy extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy_policy);
    // The title comes from a string resource, and the button with id subFragmentReturnButton goes
    // back.
    configureView(getString(R.string.label_privacy_policy));
  }

  private void configureView(String title) {
    ImageButton btnBack = findViewById(R.id.subFragmentReturnButton);

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    TextView subFragmentTitleLabel = this.findViewById(R.id.subFragmentTitle);
    subFragmentTitleLabel.setText(title);
  }
}
