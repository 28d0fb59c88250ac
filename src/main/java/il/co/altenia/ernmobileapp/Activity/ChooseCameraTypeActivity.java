/*
 * Lets the user choose between the check camera and the A4 camera. Each button reads a
 * tutorial-passed flag that CaptureTutorialActivity saves in shared preferences. If the flag is
 * set, the camera opens directly; if not, the tutorial opens with extras that lead it to the same
 * camera afterwards. This screen always finishes after starting the next one.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.R;

public class ChooseCameraTypeActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnA4Camera, btnFrontCheckCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_camera_type);
        initView();
    }

    private void initView() {
        btnFrontCheckCamera = findViewById(R.id.btnFrontCheckCamera);
        btnFrontCheckCamera.setOnClickListener(this);
        btnA4Camera = findViewById(R.id.btnA4Camera);
        btnA4Camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case (R.id.btnFrontCheckCamera):
                // Defaults to false, so a user with no stored flag always sees the tutorial first.
                boolean isPass = new SharedPreferencesHelper(this).getBoolean("isPassTutorialReportCheck", false);
                if (isPass) {

                        // Screen width decides between CameraV3Activity and
                        // CameraV2NarrowActivity, the same rule the tutorial uses.
                        if (BMHelper.isWidthScreen(this)){
                            intent = new Intent(this, CameraV3Activity.class);
                        }else {
                            intent = new Intent(this, CameraV2NarrowActivity.class);
                        }
                } else {
                    intent = new Intent(this, CaptureTutorialActivity.class);
                }

                // Set on either target, so the tutorial takes its check-flow path.
                intent.putExtra("IsMimunPlus", false);
                startActivity(intent);
                finish();
                break;
            case (R.id.btnA4Camera):
                boolean isPassPelet = new SharedPreferencesHelper(this).getBoolean("isPassTutorialReportPelet", false);

                if (isPassPelet) {
                    intent = new Intent(this, CameraA4V2Activity.class);
                } else {
                    intent = new Intent(this, CaptureTutorialActivity.class);
                }
                // IsReportPelet makes the tutorial show the Pelet images, save
                // isPassTutorialReportPelet and then open CameraA4V2Activity.
                intent.putExtra("IsReportPelet", true);
                intent.putExtra("IsMimunPlus", false);
                startActivity(intent);
                finish();
                break;

        }
    }

    /**
     * Starts the A4 camera with no extras and closes this screen, without checking the tutorial
     * flag.
     */
    private void openTheA4Cam() {
        Intent intent = new Intent(this, CameraA4V2Activity.class);
        startActivity(intent);
        finish();
    }
}
