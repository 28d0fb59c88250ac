/*
 * Changes the user's password on the server. onClick checks the fields in a fixed order and stops
 * at the first problem, marking that field with an error, giving it focus and forcing the soft
 * keyboard open. changePasswordRequest then posts a JSON body to UserPasswordChange.ashx through
 * NetworkManager, with a spinner shown until a callback runs. The isFromLogin extra decides two
 * things: whether the user code field is editable, and how a successful change ends the screen.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.CustomEditText;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private CustomEditText textViewUserCode;
    private EditText editTextOldPassword, editTextNewPassword, editTextNewPasswordConfirmation;
    private Button buttonChangePassword;
    private Pattern pattern;
    /**
     * The pattern is compiled once in init; passwordValidation replaces this matcher on every
     * check.
     */
    private Matcher matcher;
    //Pattern. One uppercase, one lowercase, one digit, at least 7 characters
    private static final String PASSWORD_PATTERN = "^(?=.*?[a-z])(?=.*?[A-Z])(?=.*?[0-9]).{7,}$";
    /**
     * When false, init fills the user code from the User singleton and disables the field. When
     * true, the user types it in.
     */
    boolean isFromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // getExtras() is used directly, so the launching intent must carry an extras bundle.
        if (getIntent() != null) {
            isFromLogin = getIntent().getExtras().getBoolean("isFromLogin");
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        pattern = Pattern.compile(PASSWORD_PATTERN);

        textViewUserCode = (CustomEditText) findViewById(R.id.textViewUserCode);
        if (!isFromLogin) {
            textViewUserCode.setText(User.getInstance().getUserCode());
            textViewUserCode.setEnabled(false);
        }

        editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
        editTextNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
        editTextNewPasswordConfirmation = (EditText) findViewById(R.id.editTextNewPasswordConfirmation);
        buttonChangePassword = (Button) findViewById(R.id.buttonChangePassword);
        buttonChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.buttonChangePassword):
                // The three emptiness checks run in order: old, new, then confirmation. Each
                // returns right after flagging its field, so only one error shows per press.
                if (BMHelper.checkIfEditTextIsEmpty(this, editTextOldPassword) && editTextOldPassword.getText().length() <= 25) {
                    editTextOldPassword.setError("אנא הזן סיסמא ישנה");
                    editTextOldPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return;
                }
                if (BMHelper.checkIfEditTextIsEmpty(this, editTextNewPassword) && editTextNewPassword.getText().length() <= 25) {
                    editTextNewPassword.setError("אנא הזן סיסמא חדשה");
                    editTextNewPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return;
                }
                if (BMHelper.checkIfEditTextIsEmpty(this, editTextNewPasswordConfirmation) && editTextNewPasswordConfirmation.getText().length() <= 25) {
                    editTextNewPasswordConfirmation.setError("אנא הזן אימות סיסמא חדשה");
                    editTextNewPasswordConfirmation.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return;
                }

                String userCode = textViewUserCode.getText().toString();
                String oldPassword = editTextOldPassword.getText().toString();
                String newPassword = editTextNewPassword.getText().toString();
                String confirmPassword = editTextNewPasswordConfirmation.getText().toString();

                // Reusing the old password is rejected before the pattern check. This branch does
                // not return, but it ends at the break with the same effect.
                if (oldPassword.equals(newPassword)) {
                    editTextOldPassword.setError("לא ניתן להזין סיסמא זהה לסיסמא הקודמת");
                    editTextOldPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    // The pattern must match the whole string. For example, Abcdef1 passes: it has
                    // 7 characters and one of each required class. abcdef12 fails because it has
                    // no uppercase letter, and Ab1 fails because it is too short.
                    if (!passwordValidation()) {
                        editTextNewPassword.setError("נא וודא שהסיסמא החדשה מקיימת את החוקים");
                        editTextNewPassword.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        return;
                    }
                    // The confirmation must equal the new password exactly, with case counted.
                    if (!newPassword.equals(confirmPassword)) {
                        editTextNewPasswordConfirmation.setError("אימות סיסמא אינו זהה לסיסמא שבחרת");
                        editTextNewPasswordConfirmation.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        return;
                    }
                    // Reached only when every earlier check has passed.
                    changePasswordRequest(userCode, oldPassword, newPassword, confirmPassword);
                }

                break;
        }
    }

    /**
     * Reads the new-password field again rather than taking a parameter, so it always checks what
     * is on screen right now.
     */
    private boolean passwordValidation() {
        String newPassword = editTextNewPassword.getText().toString();
        matcher = pattern.matcher(newPassword);
        return matcher.matches();
    }

    /**
     * confirmPassword is taken in but never put into the JSON; it was only needed for the match
     * test in onClick.
     */
    private void changePasswordRequest(String userCode, String oldPassword, String newPassword, String confirmPassword) {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
        JSONObject json = new JSONObject();
        // The spinner appears before the body is built; OnSuccess and OnFailure both hide it.
        BMHelper.showSpinner(this);
        try {
            json.put("UserCode", userCode);
            json.put("OldPassword", oldPassword);
            json.put("NewPassword", newPassword);
            // Long.valueOf needs the device id string to be numeric. A NumberFormatException is
            // not caught by the JSONException handler below.
            json.put("Imei", Long.valueOf(BMHelper.getDeviceImei(this)));
            json.put("MobileType", 4);
            json.put("MobileVersion", android.os.Build.DEVICE);
            // If no token is stored, the request sends an empty string.
            json.put("DeviceToken", sharedPreferencesHelper.getString("gcmDeviceToken", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().post("UserPasswordChange.ashx", json, ChangePasswordActivity.this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String responseString) {
                // The user code is saved under UserCode as soon as any success callback arrives,
                // before the response body is parsed.
                new SharedPreferencesHelper(ChangePasswordActivity.this).setString("UserCode", textViewUserCode.getText().toString());
                try {
                    textViewUserCode.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BMHelper.hideSpinner(ChangePasswordActivity.this);

                try {
                    JSONObject json = new JSONObject(responseString);
                    String messageDescription = json.getString("MessageDescription");
                    // If ResponseCode is 0, the server message shows in a dialog whose only button
                    // dismisses it, and the activity stays open. Any other code stores the new
                    // password in the User singleton and ends the screen.
                    if (json.getInt("ResponseCode") == 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePasswordActivity.this);
                        // set dialog message
                        alertDialogBuilder
                                .setMessage(messageDescription)
                                .setCancelable(false)
                                .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, close the dialog
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        User.getInstance().setPassword(newPassword);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("MessageDescription", messageDescription);
                        // Not from login: the result carries MessageDescription and the activity
                        // finishes at once. From login: the message shows first, and the activity
                        // finishes with RESULT_OK and no extras when the user confirms.
                        if (!isFromLogin) {
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePasswordActivity.this);
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(messageDescription)
                                    .setCancelable(false)
                                    .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // if this button is clicked, close
                                            // current activity
                                            dialog.dismiss();
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }

                } catch (JSONException e) {
                    // Parse errors are only printed; the spinner has already been hidden, so the
                    // screen stays usable.
                    e.printStackTrace();
                }

            }

            @Override
            public void OnFailure(String responseString) {
                try {
                    textViewUserCode.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BMHelper.hideSpinner(ChangePasswordActivity.this);
            }

        });
    }
}
