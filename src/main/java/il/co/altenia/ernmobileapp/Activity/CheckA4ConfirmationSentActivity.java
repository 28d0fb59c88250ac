/*
 * Shows a server message from the messageDescription extra as its header and offers two exits.
 * Finish closes the screen; Add Report opens a new CameraA4V2Activity and closes this one.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.R;

public class CheckA4ConfirmationSentActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView textViewHeader;
    private Button buttonFinish, buttonAddReport;
    private String messageDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_a4_confirmation_sent);

        // getData must run first, because initView writes messageDescription into the header.
        getData();
        initView();
    }

    private void getData()
    {
        messageDescription = this.getIntent().getStringExtra("messageDescription");
    }

    private void initView()
    {
        textViewHeader = findViewById(R.id.textViewHeader);
        buttonFinish = findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(this);
        buttonAddReport = findViewById(R.id.buttonAddReport);
        buttonAddReport.setOnClickListener(this);

        textViewHeader.setText(messageDescription);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonFinish):
                finish();
                break;
            case (R.id.buttonAddReport):
                // The new A4 camera is started with no extras; finishing here keeps this screen
                // out of the back stack.
                startActivity(new Intent(CheckA4ConfirmationSentActivity.this, CameraA4V2Activity.class));
                finish();
                break;
        }
    }
}
