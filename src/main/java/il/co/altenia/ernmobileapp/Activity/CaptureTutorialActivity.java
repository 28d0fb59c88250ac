/*
 * Runs a two-page tutorial and then hands off to a camera screen. The IsMimunPlus and
 * IsReportPelet extras pick the tutorial images, the shared-preferences flag to set and the camera
 * activity to open; isFirstScreen records which page is showing. Next on the second page saves the
 * matching preference flag, starts the camera and finishes this activity. Back on the first page
 * just closes it.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.R;

public class CaptureTutorialActivity extends AppCompatActivity implements View.OnClickListener {
    private Button buttonNext, buttonBack;
    /**
     * isFirstScreen starts true, so a new instance opens on page one. Both extras default to false
     * when absent. When both are true, isMimunPlus is tested first in onClick, so the MimunPlus
     * flag and camera choice win.
     */
    private boolean isFirstScreen = true, isMimunPlus, isReportPelet;
    private RelativeLayout captureTutorialBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_tutorial);
        getSupportActionBar().hide();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the foreground, not only on creation.
        BMHelper.checkIfSingleTonsValid(this);
    }

    private void init() {
        Intent intent = getIntent();
        isMimunPlus = intent.getBooleanExtra("IsMimunPlus", false);
        isReportPelet = intent.getBooleanExtra("IsReportPelet", false);
        captureTutorialBackground = findViewById(R.id.captureTutorialBackground);

        // Page-one images; the Back branch in onClick sets the same pair again, so the two places
        // must stay in step.
        if (isReportPelet)
            captureTutorialBackground.setBackgroundResource(R.drawable.pelet_tut_stage_1_new);
        else
            captureTutorialBackground.setBackgroundResource(R.drawable.ern_appexplan_allsize_biz23);


        buttonNext = findViewById(R.id.buttonNext);
        buttonBack = findViewById(R.id.buttonBack);
        buttonNext.setOnClickListener(this);
        buttonBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonNext):
                // The first press of Next only moves to page two: it swaps the background and
                // changes the Next button image to btn3.
                if (isFirstScreen) {
                    if (isReportPelet)
                        captureTutorialBackground.setBackgroundResource(R.drawable.pelet_tut_stage_2_new);
                    else
                        captureTutorialBackground.setBackgroundResource(R.drawable.ern_appexplan_allsize_biz26);

                    buttonNext.setBackgroundResource(R.drawable.btn3);
                    isFirstScreen = false;
                } else {
                    // These keys are read by ChooseCameraTypeActivity, which skips this tutorial
                    // next time once its flag is true. Same precedence as below: MimunPlus, then
                    // Pelet, then the check flow.
                    if (isMimunPlus) {
                        new SharedPreferencesHelper(this).setBoolean("isPassTutorialMimunPlus", true);
                    } else if (isReportPelet) {
                        new SharedPreferencesHelper(this).setBoolean("isPassTutorialReportPelet", true);
                    } else {
                        new SharedPreferencesHelper(this).setBoolean("isPassTutorialReportCheck", true);

                    }
                    Intent intent;
                    // MimunPlus and check flows pick the camera by screen width through
                    // BMHelper.isWidthScreen, giving CameraV3Activity or CameraV2NarrowActivity.
                    // Pelet always gets CameraA4V2Activity.
                    if (isMimunPlus) {
                        if (BMHelper.isWidthScreen(this)){
                            intent = new Intent(this, CameraV3Activity.class);
                        }else {
                            intent = new Intent(this, CameraV2NarrowActivity.class);
                        }
                    } else if (isReportPelet){
                        intent = new Intent(this, CameraA4V2Activity.class);
                    }else{
                        if (BMHelper.isWidthScreen(this)){
                            intent = new Intent(this, CameraV3Activity.class);
                        }else {
                            intent = new Intent(this, CameraV2NarrowActivity.class);
                        }
                        intent.putExtra("IsMimunPlus", false);
                    }

                    // Every target receives IsMimunPlus, so this line sets the final value of that
                    // extra.
                    intent.putExtra("IsMimunPlus", isMimunPlus);
                    startActivity(intent);
                    // Finishing removes the tutorial from the back stack, so Back from the camera
                    // does not land here.
                    finish();
                }

                break;

            case (R.id.buttonBack):
                if (isFirstScreen) {
                    finish();
                } else {
                    // Back from page two restores the page-one background and the btn2 Next image,
                    // then resets the page flag.
                    if (isReportPelet)
                        captureTutorialBackground.setBackgroundResource(R.drawable.pelet_tut_stage_1_new);
                    else
                        captureTutorialBackground.setBackgroundResource(R.drawable.ern_appexplan_allsize_biz23);
                    buttonNext.setBackgroundResource(R.drawable.btn2);

                    isFirstScreen = true;
                }
                break;
        }
    }

}
