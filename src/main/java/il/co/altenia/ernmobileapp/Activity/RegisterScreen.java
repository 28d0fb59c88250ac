/*
 * Registration screen that checks the entered business number, user code, phone number, terms
 * checkbox and phone format, then posts a registration request with device details to
 * UserRegister.ashx. On success it reads MessageDescription from the reply and hands it, with the
 * entered values, to Verfycode, then closes itself. On failure it shows the server's message, or a
 * fixed alert when the reply cannot be parsed. Views are looked up once in init, which has to run
 * after setContentView so findViewById can find them in the inflated layout.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;
import il.co.altenia.ernmobileapp.Term;
import il.co.altenia.ernmobileapp.Verfycode;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterScreen extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "RegisterScreen";

    /**
     * These fields are read during validation and again when the success callback fires, so the
     * values passed to Verfycode are whatever the fields hold when the reply arrives.
     */
    private EditText phonenumber, companynumber, userCode;
    private Button buttonRegister;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private TextView textViewProblemRegisterActivity;
    /**
     * Used only by loaderAnimation, which shows them while the rotation runs and hides them when
     * it ends.
     */
    private ImageView imageViewLoader, imageViewLoaderBackground;
    private CheckBox checkBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, because every findViewById there depends on this layout.
        setContentView(R.layout.registeractivity);
        init();
    }


    private void init() {
        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        companynumber = (EditText) findViewById(R.id.companynumber);
        userCode = (EditText) findViewById(R.id.acountcode);
        phonenumber = (EditText) findViewById(R.id.phonenumber);
        textViewProblemRegisterActivity = (TextView) findViewById(R.id.textViewProblemRegisterActivity);
        textViewProblemRegisterActivity.setOnClickListener(this);
        buttonRegister = (Button) findViewById(R.id.buttonLogin);
        buttonRegister.setOnClickListener(this);
        imageViewLoader = (ImageView) findViewById(R.id.imageViewLoader);
        imageViewLoaderBackground = (ImageView) findViewById(R.id.imageViewLoaderBackground);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
    }


    /**
     * Takes a View so it fits the click-handler signature; it ignores the view and opens Term.
     */
    public void term(View view) {
        startActivity(new Intent(this, Term.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonLogin:
                // Trimmed before the format check, but the emptiness checks below use the raw
                // text. A phone field holding only spaces passes the empty check and then reaches
                // isPhoneValid as "".
                String phoneWithNoZero = phonenumber.getText().toString().trim();
                // Checks run in a fixed order and only the first failing one reports, so a user
                // with several empty fields sees one error at a time.
                if (companynumber.getText().toString().length() == 0) {
                    companynumber.setError("\u05de\u05e1\u05e4\u05e8 \u05d1\u05d9\u05ea \u05e2\u05e1\u05e7 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                } else if (userCode.getText().toString().length() == 0) {
                    userCode.setError("\u05e7\u05d5\u05d3 \u05de\u05e9\u05ea\u05de\u05e9 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    userCode.requestFocus();
                } else if (phonenumber.getText().toString().length() == 0) {
                    phonenumber.setError("\u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05e0\u05d9\u05d9\u05d3 \u05dc\u05d0 \u05d4\u05d5\u05d6\u05df");
                    phonenumber.requestFocus();
                } else if (!checkBox.isChecked()) {
                    BMHelper.showAlert(this,"\u05d0\u05e0\u05d0 \u05d0\u05e9\u05e8 \u05e9\u05d4\u05d9\u05e0\u05da \u05de\u05e1\u05db\u05d9\u05dd \u05dc\u05ea\u05e0\u05d0\u05d9 \u05d4\u05e9\u05d9\u05de\u05d5\u05e9");
                } else if (!BMHelper.isPhoneValid(phoneWithNoZero)) {
                    phonenumber.setError("\u05d0\u05e0\u05d0 \u05d4\u05d6\u05df \u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05ea\u05e7\u05d9\u05df");
                    phonenumber.requestFocus();
                }else {
                    // Hides the keyboard before the request so the spinner and any alert are not
                    // covered.
                    hideSoftKeyboard(this);
                    register();
                }
                break;
            // The help text opens the phone dialer instead of submitting anything.
            case R.id.textViewProblemRegisterActivity:
                BMHelper.openDialer(this);

        }
    }

    /**
     * Shows the spinner first; both callbacks hide it, so every completed request clears it.
     */
    private void register() {
        BMHelper.showSpinner(this);
        JSONObject jsonObjectParams = new JSONObject();
        try {
            jsonObjectParams.put("RetailerOrChainId", companynumber.getText().toString());
            jsonObjectParams.put("UserCode", userCode.getText().toString());
            // The phone is passed through BMHelper.removeTheZeroFromPhoneNumber before sending,
            // and the same call is repeated for the Verfycode extra.
            jsonObjectParams.put("PhoneNumber", BMHelper.removeTheZeroFromPhoneNumber(this, phonenumber.getText().toString()));
            // Long.valueOf sends the IMEI as a JSON number rather than a string, so the helper's
            // value has to be plain decimal digits.
            jsonObjectParams.put("Imei", Long.valueOf(BMHelper.getDeviceImei(this)));
            jsonObjectParams.put("MobileType", 4);
            jsonObjectParams.put("MobileVersion", Build.DEVICE);
            // Falls back to an empty string when no token has been stored under gcmDeviceToken.
            jsonObjectParams.put("DeviceToken", sharedPreferencesHelper.getString("gcmDeviceToken",""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("UserRegister.ashx", jsonObjectParams, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String jsonString) {
                BMHelper.hideSpinner(RegisterScreen.this);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // getString throws when MessageDescription is missing, which lands in the
                    // catch below. The spinner is already hidden, so the screen simply stays put.
                    String messageDescription = jsonObject.getString("MessageDescription");
                    Intent intent = new Intent(RegisterScreen.this, Verfycode.class);
                    intent.putExtra("MessageDescription", messageDescription);
                    intent.putExtra("phoneWithNoZero", BMHelper.removeTheZeroFromPhoneNumber(RegisterScreen.this, phonenumber.getText().toString()));
                    intent.putExtra("userCode", userCode.getText().toString());
                    intent.putExtra("RetailerOrChainId", companynumber.getText().toString());
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so back from Verfycode
                    // does not return here.
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String jsonString) {
                BMHelper.hideSpinner(RegisterScreen.this);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String messageDescription = jsonObject.getString("MessageDescription");
                    BMHelper.showAlert(RegisterScreen.this, messageDescription);
                    BMHelper.hideSpinner(RegisterScreen.this);
                } catch (JSONException e) {
                    // A body without the message (no network, a gateway's page) is a plain failure.
                    e.printStackTrace();
                    BMHelper.showAlert(RegisterScreen.this, "\u05e1\u05dc\u05d9\u05d7\u05d4, \u05e0\u05ea\u05e7\u05dc\u05e0\u05d5 \u05d1\u05d1\u05e2\u05d9\u05d4");
                }
            }
        });

    }

    /**
     * Static so other screens can call it; it hides the keyboard using the window token of the
     * currently focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Plays the rotate animation on the loader image. When the animation ends it opens
     * Tabhostactivity, hides both loader views and finishes this screen.
     */
    private void loaderAnimation() {
        RotateAnimation rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageViewLoader.setVisibility(View.VISIBLE);
                imageViewLoaderBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent(RegisterScreen.this, Tabhostactivity.class);
                startActivity(intent);
                imageViewLoader.setVisibility(View.INVISIBLE);
                imageViewLoaderBackground.setVisibility(View.INVISIBLE);
                finish();
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageViewLoader.startAnimation(rotate);
    }

    /**
     * super finishes this screen first, then signloginactivity is started with its transition
     * animation turned off.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, signloginactivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
