/*
 * Signs a user in. onCreate fills the version label and the saved user code, and shows any
 * MessageDescription passed in the starting intent. The login button checks both fields, hides the
 * keyboard and posts the credentials with device details to UserLogin.ashx. On success the user
 * code is saved to preferences, the response and request go to the Utils and User singletons, and
 * Tabhostactivity replaces this screen. On failure the server's MessageDescription is shown; for
 * MessageId 7 a dialog leads to ChangePasswordActivity, and its OK result brings the user back
 * here with the saved code and an empty password.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginScreen";

    EditText username;
    EditText password;

    private ImageView imageViewLoader;
    private ImageView imageViewLoaderBackground;

    private RotateAnimation rotateAnimation;

    private SharedPreferencesHelper sharedPreferencesHelper;

    private TextView textViewProblemLoginScreen;

    private Button buttonLogin;

    private TextView tvVersion;

    /**
     * Sent as Mobile_App_Version; it keeps "0.0" only if the package lookup in onCreate fails.
     */
    private String versionForSend = "0.0";

    /**
     * Request code for ChangePasswordActivity, matched in onActivityResult so that only this
     * result refills the fields.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);



        try
        {
            // Reads the versionName of this installed package; the lookup below repeats it for the
            // on-screen label.
            versionForSend = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        sharedPreferencesHelper = new SharedPreferencesHelper(LoginScreen.this);

        username = (EditText) findViewById(R.id.usereditext);
        password = (EditText) findViewById(R.id.passwordedittext);

        tvVersion = (TextView) findViewById(R.id.tvVersion);

        try
        {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // The label is the fixed prefix followed by name and code; for example, name 2.3 and
            // code 17 give "2.3(17)".
            tvVersion.setText("גירסה " + name + "(" + code + ")");
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Prefills the field with the code saved by the last successful login; when nothing has
        // been saved yet the result is null and the field stays empty.
        String userCode = new SharedPreferencesHelper(this).getString("UserCode", null);
        if (userCode != null)
        {
            username.setText(userCode);
        }

        try
        {

            // When the extra is absent the result is null and equals throws; the empty catch then
            // skips the alert, so an alert appears only for a non-empty message.
            String message = getIntent().getStringExtra("MessageDescription");
            if (!message.equals(""))
                BMHelper.showAlert(this, message);

        } catch (Exception e)
        {

        }

        // init must run after setContentView, because it binds the views that onClick and the
        // login callbacks use.
        init();
    }

    private void init()
    {
        textViewProblemLoginScreen = (TextView) findViewById(R.id.textViewProblemLoginScreen);
        textViewProblemLoginScreen.setOnClickListener(this);

        imageViewLoader = (ImageView) findViewById(R.id.imageViewLoader);
        imageViewLoaderBackground = (ImageView) findViewById(R.id.imageViewLoaderBackground);

        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(this);
    }

    /**
     * Takes a View so it can act as a click handler; it opens Forgetpassword on top of this screen
     * without finishing it.
     */
    public void forget(View v)
    {
        startActivity(new Intent(this, Forgetpassword.class));
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.textViewProblemLoginScreen:
                BMHelper.openDialer(this);
                break;
            case R.id.buttonLogin:
            {
                // Checks stop at the first empty field. An empty user code only marks that field,
                // and an empty password marks it and moves focus there. login runs only when both
                // fields have text.
                if (username.getText().toString().length() == 0)
                {
                    username.setError("קוד משתמש לא הוזן");
                }
                else if (password.getText().toString().length() == 0)
                {
                    password.setError("סיסמא לא הוזנה");
                    password.requestFocus();
                }
                else
                {
                    hideSoftKeyboard(LoginScreen.this);
                    login();
                }
                break;
            }
        }

    }

    /**
     * Shows the spinner before anything else; the callbacks below hide it on both the success and
     * the failure path.
     */
    private void login()
    {

        BMHelper.showSpinner(LoginScreen.this);

        JSONObject params = new JSONObject();
        try
        {
            params.put("UserCode", username.getText().toString());
            params.put("Password", password.getText().toString());
            // Long.valueOf needs the IMEI text to be a decimal number; the value is sent as a JSON
            // number, not as a string.
            params.put("Imei", Long.valueOf(BMHelper.getDeviceImei(getApplicationContext())));
            params.put("MobileType", 4);
            params.put("MobileVersion", Build.DEVICE);
            // Sends an empty string when no push token has been stored yet.
            params.put("DeviceToken", sharedPreferencesHelper.getString("gcmDeviceToken", ""));
            params.put("Mobile_App_Version", versionForSend);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("UserLogin.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // Saved before the singletons are filled, so the code is kept for the next
                    // launch even when the setup below throws.
                    new SharedPreferencesHelper(LoginScreen.this).setString("UserCode", username.getText().toString());

                    // Throws for a missing or mistyped setting: the user is then told and stays here.
                    Utils.getInstance().init(jsonObject);
                    // Hands over the same request fields (code, IMEI, device type and token). The
                    // other screens build their request bodies from User's getters, so this must
                    // happen before Tabhostactivity starts.
                    User.getInstance().init(params);

                    BMHelper.hideSpinner(LoginScreen.this);
                    Intent intent = new Intent(LoginScreen.this, Tabhostactivity.class);
                    startActivity(intent);
                    // finish takes the login screen off the back stack, so pressing back from the
                    // tabs does not return here.
                    finish();

                } catch (JSONException e) {
                    // Reached when the response is not JSON or the singleton setup fails; the
                    // spinner is hidden and a generic apology alert is shown.
                    e.printStackTrace();
                    BMHelper.hideSpinner(LoginScreen.this);
                    BMHelper.showAlert(LoginScreen.this, "סליחה, נתקלנו בבעיה");
                }
            }

            @Override
            public void OnFailure(String response) {

                // Hidden before parsing, so it goes away even when the failure body is not JSON.
                BMHelper.hideSpinner(LoginScreen.this);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // MessageDescription is required; without it getString throws and a plain
                    // failure is shown. MessageId is optional and defaults to 0.
                    String messageDescription = jsonObject.getString("MessageDescription");
                    int messageId = 0;

                    if (jsonObject.has("MessageId"))
                        messageId = jsonObject.getInt("MessageId");

                    // Only MessageId 7 gets the custom dialog; any other value, including the
                    // default 0, gets the plain alert.
                    if (messageId == 7) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreen.this);

                        builder.setMessage(messageDescription)
                                .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent activityChangePassword = new Intent(LoginScreen.this, ChangePasswordActivity.class);
                                        activityChangePassword.putExtra("isFromLogin", true);
                                        // Sets the isFromLogin extra to true; the OK result comes
                                        // back to onActivityResult under REQUEST_CHANGE_PASSWORD.
                                        startActivityForResult(activityChangePassword, REQUEST_CHANGE_PASSWORD);
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                    else
                        BMHelper.showAlert(LoginScreen.this, messageDescription);

                } catch (JSONException e) {
                    e.printStackTrace();
                    BMHelper.showAlert(LoginScreen.this, "סליחה, נתקלנו בבעיה");
                }
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // super finishes this activity; signloginactivity is then started without a transition
        // animation.
        super.onBackPressed();
        Intent i = new Intent(this, signloginactivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * If no view has focus, getCurrentFocus returns null; the resulting exception is caught and
     * printed, and the keyboard is left as it is.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave both fields untouched.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {

            case REQUEST_CHANGE_PASSWORD:

                // Reads UserCode from preferences, or an empty string if none is saved, and clears
                // the password so a new one must be typed.
                username.setText(new SharedPreferencesHelper(LoginScreen.this).getString("UserCode", ""));
                password.setText("");
                password.requestFocus();

                break;
        }
    }

}
