/*
 * Shows the details of an existing purchase, given as a JSON string in the intent, and lets the
 * user cancel it through the server. onCreate reads the deal number, which becomes the title and
 * the cancellation's AuthorizationNumber, binds the views in init and then fills them in
 * showDataOnScreen; init must run first because showDataOnScreen writes to the views it sets. The
 * payments button starts hidden and appears once the data holds a Payments array, and it opens
 * PaymentsActivity in display-only mode with the same data. The cancel button asks for
 * confirmation before posting to CancelTransaction.ashx, and the reply leads either to an alert or
 * to ConfirmationActivity.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDetailsActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView textViewSumOfTheDeal, textViewDateOfPayments, textViewBankNumber, textViewBranchNumber,
            textViewAccountNumber, textViewCheckNumber, textViewClientId, textViewNumberOfPayments;
    private Button btnPayments;
    private Button buttonCancelDeal;
    private String dataFromTheServer;
    /**
     * Deal number from the intent's "DealNumber" extra; it is used as the screen title and parsed
     * to a Long for the cancellation request.
     */
    String AuthorizationNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_cancelation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Obtain the data from intent - the data is from the server
        Intent intent = getIntent();
        AuthorizationNumber = intent.getStringExtra("DealNumber");
        dataFromTheServer = intent.getStringExtra("DataFromTheServer");
        setTitle(AuthorizationNumber);
        init();
        showDataOnScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens a new SearchPurchaseActivity and finishes this screen; any other menu item
            // is consumed and does nothing.
            Intent intent = new Intent(this, SearchPurchaseActivity.class);
            startActivity(intent);
            finish();
        }
        return true;
    }

    private void showDataOnScreen() {
        try {
            // Keys are read in order and the first missing one throws; it is caught, so the views
            // after it stay empty and the payments button stays hidden. For example, if
            // CheckNumber is missing, CustomerId and NumberOfPayments are not set.
            JSONObject jsonObject = new JSONObject(dataFromTheServer);

            textViewSumOfTheDeal.setText(jsonObject.getString("PurchaseSum"));
            textViewDateOfPayments.setText(jsonObject.getString("DueDate"));
            textViewBankNumber.setText(jsonObject.getString("BankNumber"));
            textViewBranchNumber.setText(jsonObject.getString("BranchNumber"));
            textViewAccountNumber.setText(jsonObject.getString("AccountNumber"));
            textViewCheckNumber.setText(jsonObject.getString("CheckNumber"));
            textViewClientId.setText(jsonObject.getString("CustomerId"));
            textViewNumberOfPayments.setText(jsonObject.getString("NumberOfPayments"));
            // getJSONArray throws when Payments is absent or not an array, so the button becomes
            // visible only when the array is present.
            JSONArray payments = jsonObject.getJSONArray("Payments");
            if (payments != null)
                btnPayments.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        textViewSumOfTheDeal = findViewById(R.id.textViewSumOfTheDeal);
        textViewDateOfPayments = findViewById(R.id.textViewDateOfPayments);
        textViewBankNumber = findViewById(R.id.textViewBankNumber);
        textViewBranchNumber = findViewById(R.id.textViewBranchNumber);
        textViewAccountNumber = findViewById(R.id.textViewAccountNumber);
        textViewCheckNumber = findViewById(R.id.textViewCheckNumber);
        textViewClientId = findViewById(R.id.textViewClientId);
        textViewNumberOfPayments = findViewById(R.id.textViewNumberOfPayments);
        buttonCancelDeal = findViewById(R.id.buttonCancelDeal);
        btnPayments = findViewById(R.id.btnPayments);
        // INVISIBLE keeps the button's space in the layout while it is hidden.
        btnPayments.setVisibility(View.INVISIBLE);
        btnPayments.setOnClickListener(this);
        buttonCancelDeal.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonCancelDeal:
                // Only the positive button starts the cancellation request; the negative button
                // just closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("ביטול עסקה")
                        .setMessage("האם אתה בטוח שאתה רוצה לבטל את העסקה?")
                        .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dealCancellationConfirmation();
                            }
                        })
                        .setNegativeButton("בטל", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();

                break;
            case R.id.btnPayments:
                Intent intent = new Intent(this, PaymentsActivity.class);
                intent.putExtra("DataFromTheServer", dataFromTheServer);
                // Tells PaymentsActivity to show the payments from the same server data without
                // editing.
                intent.putExtra("OnlyToShow", true);
                startActivity(intent);
                break;
        }
    }

    private void dealCancellationConfirmation(){
        // The spinner is shown before the request is built; both callbacks hide it.
        BMHelper.showSpinner(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Password", User.getInstance().getPassword());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());
            // The authorization number is sent as a number, and the retailer id comes from the
            // Utils singleton.
            jsonObject.put("AuthorizationNumber", Long.valueOf(AuthorizationNumber));
            jsonObject.put("ErnMId", Utils.getInstance().getRetailerId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("CancelTransaction.ashx", jsonObject, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {
                BMHelper.hideSpinner(PurchaseDetailsActivity.this);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("Message");

                    // An empty Message means success, so only then is AuthorizationNumber read
                    // from the reply.
                    if (!message.equals("")) // A non-empty message means there is an error
                        BMHelper.showAlert(PurchaseDetailsActivity.this, message);
                    else {
                        // Pass the authorization number
                        Intent intent = new Intent(PurchaseDetailsActivity.this, ConfirmationActivity.class);
                        // Passes 200, together with the authorization number from the server
                        // reply.
                        intent.putExtra("Confirmation", 200);
                        intent.putExtra("AuthorizationNumber", jsonObject.getString("AuthorizationNumber"));
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String response) {
                BMHelper.hideSpinner(PurchaseDetailsActivity.this);

                try {
                    // The failure body should be JSON with MessageDescription; any other is shown as
                    // a plain failure.
                    JSONObject jsonObject = new JSONObject(response);
                    // Failure replies are read from MessageDescription, not the Message key that
                    // the success path uses.
                    String message = jsonObject.getString("MessageDescription");
                    BMHelper.showAlert(PurchaseDetailsActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    BMHelper.showAlert(PurchaseDetailsActivity.this, "סליחה, נתקלנו בבעיה");
                }
            }
        });

    }
}
