/*
 * Displays a fixed notice screen whose one button opens an app chooser for an email intent built
 * by HelperEmail.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.HelperEmail;
import il.co.altenia.ernmobileapp.R;

public class FundingPlusNoPermissionActivity extends Activity implements View.OnClickListener{
    private Button buttonExtraDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funding_plus_no_permission);
        buttonExtraDetails = findViewById(R.id.buttonExtraDetails);

        buttonExtraDetails.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The helper check runs on every resume, including the return from the email app.
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonExtraDetails:{

                // Any exception while building the intent or starting the chooser is only printed,
                // so the screen stays open with no message to the user.
                try {
                    //send an email
                    Intent intent  = HelperEmail.sendEMail();

                    final Intent emailIntent = Intent.createChooser(intent, "Send Email");
                    startActivity(emailIntent);

                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
