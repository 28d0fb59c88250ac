/*
 * Shows the payment plan the server returned for a deal, lets the user type a check number for
 * each payment, and sends the edited plan to finish the transaction. onCreate keeps the raw server
 * response and the deal fields from the intent, parses the "TransactionJSON" array into payments,
 * and adds one row per payment in array order, so row i in the layout matches payments index i. On
 * confirm, the typed check numbers are copied back into payments, checked for blanks and
 * duplicates, and then posted with the response's "TransactionXML" to ProcessTransaction.ashx. The
 * server's reply picks the next screen, and going back reopens TransactionActivity with the deal
 * fields that came in.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsListActivity extends AppCompatActivity {

    /**
     * Raw JSON string from the intent; it is parsed here in onCreate for the payment rows and
     * parsed again in finishProcessTransaction for TransactionXML, so it must keep the server's
     * original text.
     */
    private String response;
    private int numberOfPayments;
    /**
     * Stays null when the response cannot be parsed, which onOptionsItemSelected checks before
     * confirming; after makeNewJsonArray it holds the check numbers the user typed.
     */
    private JSONArray payments;
    private LinearLayout linerLayoutPayments;

    //הנתונים שאנו מחזירים אחורה
    private String bankNumber;
    private String branchNumber;
    private String accountNumber;
    private String sumOfTheDeal;
    private String dateOfPayments;
    private String clientId;
    private String guarantorId;
    private String phoneNumber;
    private String numOfPayments;
    private String checkNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        linerLayoutPayments = findViewById(R.id.linerLayoutPayments);
        Intent intent = getIntent();
        response = intent.getStringExtra("Response");

        // getStringExtra returns null for a missing key rather than throwing, so an absent extra
        // leaves its field null and onBackPressed passes that null on.
        try {
            //Obtain all variables
            bankNumber = intent.getStringExtra("BankNumber");
            branchNumber = intent.getStringExtra("BranchNumber");
            accountNumber = intent.getStringExtra("AccountNumber");
            sumOfTheDeal = intent.getStringExtra("SumOfTheDeal");
            clientId = intent.getStringExtra("ClientId");
            guarantorId = intent.getStringExtra("GuarantorId");
            phoneNumber = intent.getStringExtra("PhoneNumber");
            numOfPayments = intent.getStringExtra("NumberOfPayments");
            checkNumber = intent.getStringExtra("CheckNumber");
            dateOfPayments = intent.getStringExtra("DateOfPayments");
        }catch (Exception e){

        }

        try {

            // TransactionJSON is itself a string that holds JSON, so it is parsed a second time
            // into the array; if the response or that key is not valid, the exception is caught
            // and no rows are shown.
            JSONObject jsonObject = new JSONObject(response);
            String transactionsJson = jsonObject.getString("TransactionJSON");
            payments = new JSONArray(transactionsJson);
            numberOfPayments = payments.length();
            //generate views according to number of payments in the deal
            for (int i = 0; i < numberOfPayments; i++) {
                // Each row is inflated with no parent and appended in array order, which
                // makeNewJsonObject relies on when it maps layout child i to payments index i.
                View view = getLayoutInflater().inflate(R.layout.item_payment, null);
                EditText editTextCheckNumber = view.findViewById(R.id.editTextCheckNumber);
                editTextCheckNumber.setText(payments.getJSONObject(i).getString("CheckNumber"));
                TextView paymentNumber = view.findViewById(R.id.textViewPaymentNumber);
                // The label shows the server's PaymentNumber, not the loop index, after a fixed
                // prefix.
                paymentNumber.setText("תשלום מס' "+payments.getJSONObject(i).getString("PaymentNumber"));
                TextView paymentSum = view.findViewById(R.id.textViewPaymentSum);
                paymentSum.setText(payments.getJSONObject(i).getString("CheckSum"));
                TextView paymentDate = view.findViewById(R.id.textViewPaymentDate);
                paymentDate.setText(payments.getJSONObject(i).getString("DueDate"));
                linerLayoutPayments.addView(view);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Methods to handle actions bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        switch (item.getItemId()){
            //back to the transaction screen
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_confirm:
                // With no payment plan read from the server's answer there is nothing to confirm.
                if (payments == null) {
                    break;
                }
                // Edits must be copied into payments first, because validJson reads only the JSON
                // objects and never the EditText views.
                makeNewJsonArray();
                boolean isValid = validJson();
                if (isValid){
                    // The spinner stays up during the request; both listener callbacks hide it.
                    BMHelper.showSpinner(this);
                    finishProcessTransaction();
                }
                break;
        }
        return true;
    }

    //Update Json of payments
    private void makeNewJsonArray(){
        for (int i = 0; i<payments.length(); i++){
            makeNewJsonObject(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returning from another screen.
        BMHelper.checkIfSingleTonsValid(this);

    }

    //Get each view from liner layout
    private void makeNewJsonObject(int i){
        //Get linear layout , views , edit texts
        LinearLayout linearLayout = (LinearLayout) linerLayoutPayments.getChildAt(i);
        // Depends on the item_payment layout: the row root is a LinearLayout whose eighth child
        // (index 7) is a LinearLayout holding the check number EditText as its first child;
        // reordering that layout breaks these casts.
        LinearLayout linearLayoutForEdittext = (LinearLayout) linearLayout.getChildAt(7);
        EditText editText = (EditText) linearLayoutForEdittext.getChildAt(0);
        String checkNumber = editText.getText().toString();
        try {
            JSONObject jsonObject = payments.getJSONObject(i);
            // Replaces CheckNumber in the existing object; putting it back at index i keeps the
            // array length and order unchanged.
            jsonObject.put("CheckNumber", checkNumber);
            //update the json of payments
            payments.put(i, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean validJson(){
        // First pass rejects blank numbers: "  " trims to length 0, and the alert numbers payments
        // from 1, so index 0 is reported as payment 1.
        for (int i = 0; i < payments.length(); i++) {
            try {
               String result = payments.getJSONObject(i).getString("CheckNumber");

                if (result.trim().length() == 0){
                    BMHelper.showAlert(this,"אנא הזן מספר צ'ק בתשלום מס' "+(i+1));
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Compares each pair once, e.g. with three payments (0,1), (0,2) and (1,2), and stops at
        // the first match; the strings are compared exactly, without trimming, so "12" and " 12"
        // count as different.
        for (int i = 0; i<payments.length(); i++){
            for (int j = i+1; j<payments.length(); j++){
                try {
                    String a = payments.getJSONObject(i).getString("CheckNumber");
                    String b = payments.getJSONObject(j).getString("CheckNumber");

                    if(a.equals(b)){
                        BMHelper.showAlert(this,"מספר הצ'ק בתשלום "+(i+1)+" ומספר הצ'ק בתשלום "+(j+1)+" זהים אנא הזן מספר אחר");
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void finishProcessTransaction(){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The XML is sent as it came from the original response, while transactionJSON is the
            // edited payments array serialized.
            String transactionXML = jsonObject.getString("TransactionXML");
            String transactionJSON = payments.toString();

            final JSONObject jsonObjFinish = new JSONObject();
            jsonObjFinish.put("UserCode", User.getInstance().getUserCode());
            jsonObjFinish.put("Password", User.getInstance().getPassword());
            jsonObjFinish.put("Imei", User.getInstance().getImei());
            jsonObjFinish.put("MobileType", User.getInstance().getMobileType());
            jsonObjFinish.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObjFinish.put("DeviceToken", User.getInstance().getDeviceToken());
            jsonObjFinish.put("transactionXML", transactionXML);
            jsonObjFinish.put("transactionJSON", transactionJSON);

            // Besides the transaction, the body carries the user code, password and device details
            // from the User singleton.
            NetworkManager.getInstance().post("ProcessTransaction.ashx", jsonObjFinish, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(final String response) {
                    BMHelper.hideSpinner(PaymentsListActivity.this);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String responseCode = jsonObject.getString("ResponseCode");
                        // CALL and DECL both open Tabhostactivity with the message and response
                        // code; any other code with a non-empty Message opens it with the message
                        // only; otherwise the AuthorizationNumber opens ConfirmationActivity with
                        // Confirmation 300. Every branch finishes this screen.
                        if (responseCode.equals("CALL")){
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsListActivity.this, Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            intent.putExtra("ResponseCode",responseCode);
                            startActivity(intent);
                            finish();
                        } else if (responseCode.equals("DECL")){
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsListActivity.this, Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            intent.putExtra("ResponseCode",responseCode);
                            startActivity(intent);
                            finish();
                        }else if (!jsonObject.getString("Message").equals("")){
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsListActivity.this, Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            startActivity(intent);
                            finish();
                        } else {
                            String authorizationNumber = jsonObject.getString("AuthorizationNumber");

                            Intent intent = new Intent(PaymentsListActivity.this, ConfirmationActivity.class);
                            intent.putExtra("Confirmation",300);
                            intent.putExtra("AuthorizationNumber",authorizationNumber);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        // If the reply cannot be parsed, the spinner is already hidden and the
                        // user stays on this screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(String response) {
                    // The user stays on this screen with the edited payments, is told why (the
                    // server's message, or that something failed), and can confirm again.
                    BMHelper.hideSpinner(PaymentsListActivity.this);
                    try {
                        BMHelper.showAlert(PaymentsListActivity.this, new JSONObject(response).getString("Message"));
                    } catch (JSONException e) {
                        BMHelper.showAlert(PaymentsListActivity.this, "סליחה, נתקלנו בבעיה");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Back button
    @Override
    public void onBackPressed() {
        // Starts a new TransactionActivity with the fields received in onCreate rather than
        // returning to an earlier screen; the Up button also comes here, and check numbers edited
        // on this screen are not passed back.
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("BankNumber", bankNumber);
        intent.putExtra("BranchNumber", branchNumber);
        intent.putExtra("AccountNumber", accountNumber);
        intent.putExtra("SumOfTheDeal", sumOfTheDeal);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("GuarantorId", guarantorId);
        intent.putExtra("PhoneNumber", phoneNumber);
        intent.putExtra("NumberOfPayments",numOfPayments);
        intent.putExtra("CheckNumber", checkNumber);
        intent.putExtra("DateOfPayments", dateOfPayments);
        startActivity(intent);
        finish();

    }
}
