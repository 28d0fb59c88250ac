/*
 * Shows the outcome screen after a check is sent, then sends the user either back to a camera
 * screen to add another check or on to the main tab host. onCreate reads the Confirmation,
 * AuthorizationNumber and IsMimunPlus extras only after init has bound the views, so init must run
 * first or the setText calls have no targets.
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

public class ConfirmationFromCameraFrontCheckActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonAddReport, buttonFinish;
    private TextView tvAuthorizationNumber, textViewHeader;
    int cancelOrAcceptHeader;
    String AuthorizationNumber;
    private boolean isMimunPlus;
    String returnTo;


    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation_from_camera_front_check);
        init();

        Intent fromCamera = getIntent();
        cancelOrAcceptHeader = fromCamera.getIntExtra("Confirmation",0);
        AuthorizationNumber = fromCamera.getStringExtra("AuthorizationNumber");
        isMimunPlus = fromCamera.getBooleanExtra("IsMimunPlus", false);
        // An empty authorization number hides the label with INVISIBLE, which keeps its space in
        // the layout; any other value is shown after the label prefix.
        if(AuthorizationNumber.equals("")){
            tvAuthorizationNumber.setVisibility(View.INVISIBLE);
        }
        else{
            tvAuthorizationNumber.setText("מספר אישור: "+AuthorizationNumber);
        }

        // Only the value 300 swaps the header and the action-bar title to the scan-success text.
        // Any other value, including the default 0 when the extra is missing, leaves the layout's
        // own header.
        if(cancelOrAcceptHeader == 300){
            textViewHeader.setText("הצ'ק נסרק בהצלחה");
            getSupportActionBar().setTitle("הצ'ק נסרק בהצלחה");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);

    }

    private void init(){
        textViewHeader = findViewById(R.id.textViewHeader);
        buttonAddReport = findViewById(R.id.buttonAddReport);
        buttonFinish = findViewById(R.id.buttonFinish);
        tvAuthorizationNumber = findViewById(R.id.tvAuthorizationNumber);
        buttonAddReport.setOnClickListener(this);
        buttonFinish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons finish this screen after starting the next one, so Back does not return to
        // this confirmation.
        switch (v.getId()){
            case R.id.buttonAddReport:{
                Intent goToCamera;
                // Screen width alone picks the camera screen in both branches: wide screens get
                // CameraV3Activity and the rest get CameraV2NarrowActivity. Only the non-Mimun
                // branch adds IsMimunPlus=false, so in the Mimun branch the camera screen reads
                // its own default.
                if(isMimunPlus){
                    if(BMHelper.isWidthScreen(this)){
                        goToCamera = new Intent(this, CameraV3Activity.class);
                    }
                    else{
                        goToCamera = new Intent(this, CameraV2NarrowActivity.class);
                    }
                }
                else{
                    if(BMHelper.isWidthScreen(this)){
                        goToCamera = new Intent(this, CameraV3Activity.class);
                    }
                    else{
                        goToCamera = new Intent(this, CameraV2NarrowActivity.class);
                    }
                    goToCamera.putExtra("IsMimunPlus", false);
                }
                startActivity(goToCamera);
                finish();
                break;
            }
            case R.id.buttonFinish:{
                startActivity(new Intent(this, Tabhostactivity.class));
                finish();

                break;
            }

        }
    }
}
