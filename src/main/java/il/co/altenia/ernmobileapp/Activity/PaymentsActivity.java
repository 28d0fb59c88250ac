/*
 * Lists payments from a JSON string passed in the Intent, either read-only (OnlyToShow, default
 * true, from the Payments array in DataFromTheServer) or editable (from TransactionJSON in
 * Response). In edit mode, the confirm menu item checks that no two payments share a check number.
 * It then posts the server's TransactionXML and the edited payments array to
 * ProcessTransaction.ashx and routes on the reply. Edits come back through the static
 * updateTempJson, which writes into the static payments array and hands it to the static adapter.
 * The static payments array is set only in edit mode; read-only mode uses a local array.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Adapters.PaymentsAdapter;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends AppCompatActivity {

    private ListView paymentsListView;
    /**
     * Defaults to true when the extra is absent, so the screen is read-only unless told otherwise.
     */
    private boolean onlyToShow;
    /**
     * In edit mode this is kept because finishProcessTransaction parses it again to get
     * TransactionXML.
     */
    private String response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payments_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide the keyboard

        // Must run before either branch below, because both set the adapter on the list view it
        // finds.
        init();
        Intent intent = getIntent();
        onlyToShow = intent.getBooleanExtra("OnlyToShow", true);

        if (!onlyToShow) {
            response = intent.getStringExtra("Response");

            try {
                JSONObject jsonObjectRespond = new JSONObject(response);
                String transactionJSON = jsonObjectRespond.getString("TransactionJSON");
                // Assigns the static field that validJson, finishProcessTransaction and
                // updateTempJson all read.
                payments = new JSONArray(transactionJSON);
                paymentsAdapter = new PaymentsAdapter(this, payments, R.id.item_payment_layout, onlyToShow);
                paymentsListView.setAdapter(paymentsAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }


        } else {
            response = intent.getStringExtra("DataFromTheServer");
            try {
                JSONObject jsonObject = new JSONObject(response);
                // This local array shadows the static field, so read-only mode leaves the static
                // payments untouched.
                JSONArray payments = jsonObject.getJSONArray("Payments");
                paymentsAdapter = new PaymentsAdapter(this, payments, R.id.item_payment_layout, onlyToShow);
                paymentsListView.setAdapter(paymentsAdapter);

            } catch (JSONException e) {
                e.printStackTrace();

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here, unlike on the messages screen.
        BMHelper.checkIfSingleTonsValid(this);
    }

    @Override
    protected void onDestroy() {
        // The static adapter holds this screen: it is let go with it, unless a newer screen's.
        if (paymentsAdapter != null && paymentsAdapter.getContext() == this) {
            paymentsAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * These two are shared with the static updateTempJson, which has no instance to reach them
     * through.
     */
    private static JSONArray payments;
    private static PaymentsAdapter paymentsAdapter;
    public void init() {
        paymentsListView = (ListView) findViewById(R.id.paymentsListView);
        // Lets the row views take focus before the list itself does.
        paymentsListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The confirm menu is inflated only in edit mode.
        if (!onlyToShow) {
            getMenuInflater().inflate(R.menu.menu_payments, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_confirm) {
            // The spinner is shown only after validation passes, so a rejected list shows just the
            // alert.
            if (validJson()) {
                BMHelper.showSpinner(this);
                finishProcessTransaction();
            }
        }

        return true;
    }

    private void finishProcessTransaction() {
        try {
            JSONObject jsonObjectRespond = new JSONObject(response);
            String transactionXMLFromServer = jsonObjectRespond.getString("TransactionXML");
            // Sends the current static array, including any check numbers changed through
            // updateTempJson.
            String transactionJSONFromServer = payments.toString();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Password", User.getInstance().getPassword());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());
            jsonObject.put("transactionXML", transactionXMLFromServer);
            jsonObject.put("transactionJSON", transactionJSONFromServer);

            NetworkManager.getInstance().post("ProcessTransaction.ashx", jsonObject, this, new NetworkManager.NetworkListener() {

                @Override
                public void OnSuccess(String result) {
                    BMHelper.hideSpinner(PaymentsActivity.this);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String responseCode = jsonObject.getString("ResponseCode");
                        // CALL and DECL both pass Message and ResponseCode to the tab host. Any
                        // other code with a non-empty Message passes only Message. An empty
                        // Message leads to the confirmation screen with AuthorizationNumber.
                        if(responseCode.equals("CALL")){
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsActivity.this,Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            intent.putExtra("ResponseCode",responseCode);
                            startActivity(intent);
                            finish();
                        }else if(responseCode.equals("DECL"))
                        {
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsActivity.this,Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            intent.putExtra("ResponseCode",responseCode);
                            startActivity(intent);
                            finish();
                        }else if (!jsonObject.getString("Message").equals("")) {
                            //get the message to the tabhost
                            String message = jsonObject.getString("Message");
                            Intent intent = new Intent(PaymentsActivity.this,Tabhostactivity.class);
                            intent.putExtra("Message",message);
                            startActivity(intent);
                            finish();
                        } else {
                            //get the autho number to the confirmation activity
                            String authorizationNumber = jsonObject.getString("AuthorizationNumber");
                            Intent intent = new Intent(PaymentsActivity.this, ConfirmationActivity.class);
                            intent.putExtra("Confirmation", 300);
                            intent.putExtra("AuthorizationNumber", authorizationNumber);
                            startActivity(intent);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void OnFailure(String error) {
                    BMHelper.hideSpinner(PaymentsActivity.this);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // rejects payments that share the same check number
    private boolean validJson() {
        // Compares every pair once. For example, 3 payments give (0,1), (0,2) and (1,2). The first
        // equal pair shows an alert naming both payments counted from 1, and the method returns
        // false. A payment without CheckNumber throws; the error is printed and that pair is
        // skipped.
        for (int i = 0; i < payments.length(); i++) {
            for (int j = i + 1; j < payments.length(); j++) {

                try {
                    String checkNumber1 = payments.getJSONObject(i).getString("CheckNumber");
                    String checkNumber2 = payments.getJSONObject(j).getString("CheckNumber");

                    if (checkNumber1.equals(checkNumber2)) {
                        BMHelper.showAlert(this, "מספר הצ'ק בתשלום " + (i + 1) + " ומספר הצ'ק בתשלום " + (j + 1) + " זהים אנא הזן מספר אחר");
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    /**
     * Sets the check number of the payment at position and pushes the whole array to the adapter
     * through addData. It needs payments and paymentsAdapter already set by an edit-mode screen.
     * An out-of-range position throws a JSONException, which is caught here.
     */
    public static void updateTempJson(String checkNumber, Activity activity, int position){

        try {
            JSONObject jsonObjectPayment = payments.getJSONObject(position);
            jsonObjectPayment.put("CheckNumber",checkNumber);
            // The object was already changed in place; putting it back at the same index replaces
            // that element with itself.
            payments.put(position,jsonObjectPayment);
            paymentsAdapter.addData(payments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
