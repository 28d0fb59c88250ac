/*
 * Finishes registration by checking an SMS-style verification code. It expects the previous screen
 * to pass a message, a phone number, a user code and a retailer or chain id as intent extras, and
 * it shows the message on arrival. A non-blank code is posted with those values and device details
 * to UserValidate.ashx. A ResponseCode of 1 shows a success dialog whose confirm button saves the
 * user code and moves to LoginScreen; any other reply, or a failure, shows the server's
 * MessageDescription. The problem link opens the dialer.
 */
package il.co.altenia.ernmobileapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Activity.LoginScreen;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.Model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Verfycode extends AppCompatActivity implements View.OnClickListener {
    private EditText editTextValidationCode;
    private Button buttonValidation;
    private TextView textViewProblem;

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * These three come from the intent extras in onCreate and are sent in the validation request.
     */
    private String phoneNumber;
    private String userCode;
    private String companyNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verfycode);

        init();

        Intent oIntent = getIntent();
        String loginCorrectMessage = oIntent.getStringExtra("MessageDescription");
        phoneNumber = oIntent.getStringExtra("phoneWithNoZero");
        userCode = oIntent.getStringExtra("userCode");
        companyNumber = oIntent.getStringExtra("RetailerOrChainId");

        BMHelper.showAlert(Verfycode.this,loginCorrectMessage);

    }

    private void init() {
        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        textViewProblem = (TextView)findViewById(R.id.textViewProblem);
        textViewProblem.setOnClickListener(this);
        buttonValidation = (Button)findViewById(R.id.buttonValidation);
        buttonValidation.setOnClickListener(this);
        editTextValidationCode = (EditText)findViewById(R.id.editTextValidationCode);
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.textViewProblem: {
                // ACTION_DIAL only fills in the number in the dialer; the user still places the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "035550101")));
                break;
            }
            case R.id.buttonValidation:{
                String validationCode = editTextValidationCode.getText().toString();
                // A code that is empty or only whitespace sets an error on the field and sends
                // nothing.
                if(validationCode.trim().length()==0){
                    editTextValidationCode.setError("נא הקש קוד אימות");
                    editTextValidationCode.requestFocus();
                } else if (validationCode.trim().length()==0){
                    editTextValidationCode.setError("אנא מלא קוד אימות תקין");
                    editTextValidationCode.requestFocus();
                } else {
                    // The code is sent untrimmed, exactly as typed.
                    userValidation(validationCode);
                }
                break;
            }

        }
    }

    private void userValidation(String validationCode){
        // Each network callback hides this spinner before handling its response.
        BMHelper.showSpinner(this);

        JSONObject oRequest = new JSONObject();

        try{
            oRequest.put("RetailerOrChainId", companyNumber);
            oRequest.put("UserCode", userCode);
            oRequest.put("PhoneNumber", phoneNumber);
            // The device id string is sent as a JSON number, parsed with Long.valueOf.
            oRequest.put("Imei", Long.valueOf(BMHelper.getDeviceImei(Verfycode.this)));
            oRequest.put("MobileType", 4);
            // Build.DEVICE is the device's hardware name.
            oRequest.put("MobileVersion", Build.DEVICE);
            oRequest.put("DeviceToken", User.getInstance().getDeviceToken());
            oRequest.put("VerificationCode", validationCode);

            NetworkManager.getInstance().post("UserValidate.ashx", oRequest, Verfycode.this, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String response) {
                    BMHelper.hideSpinner(Verfycode.this);

                    try {
                        JSONObject oJson = new JSONObject(response);
                        // A missing or non-integer ResponseCode throws a JSONException and ends in
                        // the generic alert below.
                        final int responseCode = oJson.getInt("ResponseCode");

                        if (responseCode == 1) {
                            new AlertDialog.Builder(Verfycode.this)
                                    .setTitle("ההרשמה הסתיימה בהצלחה")
                                    .setMessage(oJson.getString("MessageDescription"))
                                    .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The user code is saved only when the success dialog
                                            // is confirmed.
                                            sharedPreferencesHelper.setString("UserCode",userCode);
                                            Intent intent = new Intent(Verfycode.this, LoginScreen.class);
                                            startActivity(intent);
                                            // finish removes this screen, so going back from login
                                            // does not return to verification.
                                            finish();
                                        }
                                    }).show();
                        } else {

                            BMHelper.showAlert(Verfycode.this, oJson.getString("MessageDescription"));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        BMHelper.showAlert(Verfycode.this, "סליחה, נתקלנו בבעיה");
                    }
                }

                @Override
                public void OnFailure(String response) {
                    BMHelper.hideSpinner(Verfycode.this);

                    try {
                        // The failure body is parsed as JSON too; if it is not JSON, it is shown
                        // as a plain failure.
                        JSONObject oJson = new JSONObject(response);
                        String messageDescription = oJson.getString("MessageDescription");
                        BMHelper.showAlert(Verfycode.this, messageDescription);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        BMHelper.showAlert(Verfycode.this, "סליחה, נתקלנו בבעיה");
                    }
                }
            });

        }catch (JSONException e){
            // A failure while building the request is only printed, and no request is sent.
            e.printStackTrace();
        }

    }
}
