/*
 * Collects a business number and a user code, sends a password-recovery request with device
 * details, and on success returns to the login screen carrying the server's message. onClick
 * validates the two fields before userPasswordRecovery posts. The network listener hides the
 * spinner that the request step showed on both the success and the failure path.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgetpassword extends AppCompatActivity implements View.OnClickListener {
    private EditText companynumber, userCode, phonenumber;
    private TextView textViewProblemForgetPasswordActivity;
    private Button buttonPasswordRecovery;

    private SharedPreferencesHelper sharedPreferencesHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpassword);
        init();
    }

    private void init(){
        sharedPreferencesHelper = new SharedPreferencesHelper(this);
        companynumber = (EditText) findViewById(R.id.companynumberforget);
        userCode = (EditText) findViewById(R.id.userCodeForget);
        textViewProblemForgetPasswordActivity = (TextView) findViewById(R.id.textViewProblemForgetPasswordActivity);
        textViewProblemForgetPasswordActivity.setOnClickListener(this);
        // The recovery button has the buttonLogin id in this layout, and onClick switches on that
        // id.
        buttonPasswordRecovery = (Button) findViewById(R.id.buttonLogin);
        buttonPasswordRecovery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonLogin:{
                // Fields are checked in order and only the first empty one is flagged. An empty
                // business number gets an error but no focus, while an empty user code also takes
                // focus. The request goes out only when both fields hold text.
                if(companynumber.getText().toString().length() == 0){
                    companynumber.setError("מספר בית עסק לא הוזן");
                } else if (userCode.getText().toString().length() == 0) {
                        userCode.setError("קוד משתמש לא הוזן");
                        userCode.requestFocus();
                } else {
                    userPasswordRecovery();
                }
                break;

            }
            case R.id.textViewProblemForgetPasswordActivity:{
                BMHelper.openDialer(this);
                break;
            }
        }

    }
    private void userPasswordRecovery() {
        // The spinner shown here is hidden by whichever listener callback runs.
        BMHelper.showSpinner(this);
        JSONObject param = new JSONObject();
        try {
            param.put("RetailerOrChainId", companynumber.getText().toString());
            param.put("UserCode", userCode.getText().toString());
            // The device id is sent as a number, so the helper's string must parse as a long. A
            // NumberFormatException from Long.valueOf is not handled by the JSONException catch
            // below.
            param.put("Imei", Long.valueOf(BMHelper.getDeviceImei(getApplicationContext())));
            param.put("MobileType", 4  );
            param.put("MobileVersion", android.os.Build.DEVICE);
            // The push token comes from shared preferences under gcmDeviceToken, and it is an
            // empty string when none is stored.
            param.put("DeviceToken", sharedPreferencesHelper.getString("gcmDeviceToken", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("UserPasswordRecovery.ashx",
                param, this, new NetworkManager.NetworkListener() {
                    @Override
                    public void OnSuccess(String responseBody) {
                        BMHelper.hideSpinner(Forgetpassword.this);
                        try {
                            // On success the server's MessageDescription goes to LoginScreen as an
                            // extra and this screen finishes. If the body is not JSON or lacks
                            // that key, the error is only printed and the user stays here with the
                            // spinner already hidden.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String messageDescription = jsonObject.getString("MessageDescription");
                            Intent goToLogin = new Intent(Forgetpassword.this, LoginScreen.class);
                            goToLogin.putExtra("MessageDescription", messageDescription);
                            startActivity(goToLogin);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnFailure(String responseBody) {
                        BMHelper.hideSpinner(Forgetpassword.this);
                        try {
                            // Error bodies should be JSON with MessageDescription. Any other (a
                            // gateway's error page, no network) is shown as a plain failure.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String messageDescription = jsonObject.getString("MessageDescription");
                            BMHelper.showAlert(Forgetpassword.this, messageDescription);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            BMHelper.showAlert(Forgetpassword.this, "סליחה, נתקלנו בבעיה");
                        }
                    }
                });

    }
}
