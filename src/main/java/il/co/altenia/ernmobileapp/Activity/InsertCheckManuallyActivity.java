/*
 * Lets the user type a check's bank, branch, account and check numbers, then uploads them with
 * three check images and moves to the confirmation screen. onCreate takes the images from the
 * CheckPic singleton and encodes them to Base64 before init binds the views. onClick runs
 * checkFields and only then insertManually, whose listener either shows the server's message or
 * forwards the confirmation extras.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.CheckPic;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertCheckManuallyActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonSend;
    private EditText editTextBankNumber, editTextBranchNumber, editTextAccountNumber, editTextCheckNumber;
    private boolean isMimunPlus;
    private String returnTo;
    private ArrayList<Bitmap> pics;
    private byte[] frontPic, rearPic, micrPic;
    private String frontImageBase64, rearImageBase64, micrImageBase64;
    private Bitmap frontBitMap, backBitMap, micrBitMap;
    /**
     * confirmation and authorizationNumber are not used on this screen except to be passed on to
     * the confirmation screen.
     */
    private int confirmation;
    private String authorizationNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_check_manually);
        Intent intent = getIntent();
        // The defaults differ from the confirmation screen's. A missing IsMimunPlus reads as true
        // here, and a missing Confirmation reads as 300, the value that makes the confirmation
        // screen show its scan-success header.
        isMimunPlus = intent.getBooleanExtra("IsMimunPlus", true);
        returnTo = intent.getStringExtra("ReturnTo");
        confirmation = intent.getIntExtra("Confirmation", 300);
        frontPic = intent.getByteArrayExtra("FrontImage");
        rearPic = intent.getByteArrayExtra("RearImage");
        micrPic = intent.getByteArrayExtra("MicrImage");
        pics = new ArrayList<>();
        // The shared list must hold at least three bitmaps in the order front (0), MICR (1), rear
        // (2), or get throws IndexOutOfBoundsException before the screen is usable. PNG is
        // lossless, so the quality argument of 100 has no effect.
        pics = CheckPic.getInstance().getPics();
        frontImageBase64 = BMHelper.encodeToBase64(pics.get(0), Bitmap.CompressFormat.PNG, 100);
        micrImageBase64 = BMHelper.encodeToBase64(pics.get(1), Bitmap.CompressFormat.PNG, 100);
        rearImageBase64 = BMHelper.encodeToBase64(pics.get(2), Bitmap.CompressFormat.PNG, 100);
        authorizationNumber =  intent.getStringExtra("AuthorizationNumber");

        init();
        convertPicsToBase64();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);

    }

    private void init(){
        editTextBankNumber = (EditText)findViewById(R.id.editTextBankNumber);
        editTextBranchNumber = (EditText)findViewById(R.id.editTextBranchNumber);
        editTextAccountNumber = (EditText)findViewById(R.id.editTextAccountNumber);
        editTextCheckNumber = (EditText)findViewById(R.id.editTextCheckNumber);
        buttonSend = (Button)findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonSend:{
                // insertManually runs only when every field passes. A failing check leaves an
                // error on its field and moves focus there.
                if(checkFields())
                    insertManually();
                break;
            }
        }
    }

    private boolean checkFields(){
        // All four empty-field checks run before any length check, so an empty check number is
        // flagged ahead of an overlong bank number. Lengths are measured on trimmed text.
        if(editTextBankNumber.getText().toString().trim().length() == 0){
            editTextBankNumber.setError("מספר בנק לא הוזן");
            editTextBankNumber.requestFocus();
            return false;
        }
        if(editTextBranchNumber.getText().toString().trim().length() == 0){
            editTextBranchNumber.setError("מספר סניף לא הוזן");
            editTextBranchNumber.requestFocus();
            return false;
        }
        if(editTextAccountNumber.getText().toString().trim().length() == 0){
            editTextAccountNumber.setError("מספר חשבון לא הוזן");
            editTextAccountNumber.requestFocus();
            return false;
        }
        if(editTextCheckNumber.getText().toString().trim().length() == 0){
            editTextCheckNumber.setError("מספר שיק לא הוזן");
            editTextCheckNumber.requestFocus();
            return false;
        }
        // The allowed trimmed lengths are bank 1–2, branch 1–3, account 5–10 and check 1–10. For
        // example, bank "123" with the other fields valid fails here, and account "1234" fails the
        // account check below.
        if(editTextBankNumber.getText().toString().trim().length() > 2){
            editTextBankNumber.setError("אנא הזן מספר בנק תקין");
            editTextBankNumber.requestFocus();
            return false;
        }

        if(editTextBranchNumber.getText().toString().trim().length() > 3){
            editTextBranchNumber.setError("אנא הזן מספר סניף תקין");
            editTextBranchNumber.requestFocus();
            return false;
        }

        if(editTextAccountNumber.getText().toString().trim().length() > 10
                || editTextAccountNumber.getText().toString().trim().length() < 5){
            editTextAccountNumber.setError("אנא הזן מספר חשבון תקין");
            editTextAccountNumber.requestFocus();
            return false;
        }

        if(editTextCheckNumber.getText().toString().trim().length() > 10){
            editTextCheckNumber.setError("אנא מלא מספר צ'ק תקין");
            editTextCheckNumber.requestFocus();
            return false;
        }

        return true;
    }

    private void convertPicsToBase64() {
    }
    private void insertManually(){
        BMHelper.showSpinner(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RetailerOrChainId", Utils.getInstance().getRetailerId());
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());
            jsonObject.put("IsMimunPlus", isMimunPlus);
            // The values sent are the untrimmed text, so surrounding spaces that passed validation
            // reach the server as typed.
            jsonObject.put("BankNumber", editTextBankNumber.getText().toString());
            jsonObject.put("BranchNumber", editTextBranchNumber.getText().toString());
            jsonObject.put("AccountNumber", editTextAccountNumber.getText().toString());
            jsonObject.put("CheckNumber", editTextCheckNumber.getText().toString());
            // The Base64 strings were made in onCreate from the CheckPic list, not from the
            // byte-array extras.
            jsonObject.put("FrontImage", frontImageBase64);
            jsonObject.put("RearImage", rearImageBase64);
            jsonObject.put("MicrImage", micrImageBase64);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Each callback hides the spinner that was shown at the start of this method.
        NetworkManager.getInstance().post("ImagesUpload.ashx",
                jsonObject, this, new NetworkManager.NetworkListener() {
                    @Override
                    public void OnSuccess(String responseBody) {
                        BMHelper.hideSpinner(InsertCheckManuallyActivity.this);
                        try{
                            JSONObject jsonObject = new JSONObject(responseBody);
                            int responseCode = jsonObject.getInt("ResponseCode");
                            // A ResponseCode of 0 keeps the user here with the server's message.
                            // Any other code opens the confirmation screen with the forwarded
                            // extras and finishes this one, so Back does not return to the filled
                            // form.
                            if(responseCode == 0){
                                String messageDescription = jsonObject.getString("MessageDescription");
                                BMHelper.showAlert(InsertCheckManuallyActivity.this, messageDescription);

                            }
                            else{
                                Intent intent = new Intent(InsertCheckManuallyActivity.this,
                                        ConfirmationFromCameraFrontCheckActivity.class);
                                intent.putExtra("Confirmation", confirmation);
                                intent.putExtra("AuthorizationNumber", authorizationNumber);
                                intent.putExtra("IsMimunPlus", isMimunPlus);
                                intent.putExtra("ReturnTo", returnTo);
                                startActivity(intent);
                                finish();
                            }
                        }catch (Exception e){
                            BMHelper.showAlert(InsertCheckManuallyActivity.this, "שגיאה במערכת, אנא פנה לשירות לקוחות בטלפון 03-5550123");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnFailure(String responseBody) {
                        // The server's message is shown, or for an answer without one (no
                        // network, say) the system error, and the entered fields stay for another
                        // try.
                        BMHelper.hideSpinner(InsertCheckManuallyActivity.this);
                        try {
                            String messageDescription = new JSONObject(responseBody).getString("MessageDescription");
                            BMHelper.showAlert(InsertCheckManuallyActivity.this, messageDescription);
                        } catch (JSONException e) {
                            BMHelper.showAlert(InsertCheckManuallyActivity.this, "שגיאה במערכת, אנא פנה לשירות לקוחות בטלפון 03-5550123");
                        }
                    }
                });
    }
}
