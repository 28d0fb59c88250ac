/*
 * Shows the outcome of a transaction action. The Confirmation int extra sets the header and title
 * (200 or 300), and an optional AuthorizationNumber is shown under it. The same code picks where
 * Add Report leads: SearchPurchaseActivity for 200, TransactionActivity for 300. Finish opens
 * Tabhostactivity.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

public class ConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    String returnTo,AuthorizationNumber;
    private TextView textViewHeader,tvAuthorizationNumber;
    private Button buttonAddReport, buttonFinish;
    private boolean isMimunPlus;
    /**
     * Holds the Confirmation extra, 0 when absent; onClick reads it again to choose the next
     * screen.
     */
    int cancelOrAcceptHeader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        // init must run before the extras are read, because the views it binds are written to
        // right after.
        init();

        Intent intent = getIntent();
        cancelOrAcceptHeader = intent.getIntExtra("Confirmation", 0);
        AuthorizationNumber = intent.getStringExtra("AuthorizationNumber");
        // The AuthorizationNumber extra is expected to be present, since equals is called on it.
        // An empty value hides the label with INVISIBLE, which keeps its layout space.
        if(AuthorizationNumber.equals(""))tvAuthorizationNumber.setVisibility(View.INVISIBLE);
        else tvAuthorizationNumber.setText("מספר אישור: "+AuthorizationNumber);

        // Codes other than 200 and 300 leave the header and title as the layout defines them.
        switch (cancelOrAcceptHeader) {
            case (200):
                textViewHeader.setText("עסקה בוטלה בהצלחה");
                getSupportActionBar().setTitle("עסקה בוטלה בהצלחה");
                break;
            case (300):
                textViewHeader.setText("עסקה אושרה בהצלחה!");
                getSupportActionBar().setTitle("עסקה אושרה בהצלחה");
                break;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }

    private void init() {
        textViewHeader = (TextView) findViewById(R.id.textViewHeader);
        buttonAddReport = (Button) findViewById(R.id.buttonAddReport);
        buttonFinish = (Button) findViewById(R.id.buttonFinish);
        tvAuthorizationNumber=findViewById(R.id.tvAuthorizationNumber);

        buttonAddReport.setOnClickListener(this);
        buttonFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonAddReport): {
                Intent intent = null;
                // 200 leads to SearchPurchaseActivity and 300 to TransactionActivity.
                switch (cancelOrAcceptHeader) {
                    case (200):
                        intent = new Intent(this, SearchPurchaseActivity.class);
                        break;
                    case (300):
                        intent = new Intent(this, TransactionActivity.class);
                        break;

                }

                startActivity(intent);
                finish();
            }

            break;

            case (R.id.buttonFinish): {
                // Finish opens Tabhostactivity instead of simply returning to the previous screen.
                startActivity(new Intent(this, Tabhostactivity.class));
                finish();
                break;
            }
        }
    }
}
