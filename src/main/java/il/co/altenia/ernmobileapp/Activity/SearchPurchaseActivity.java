/*
 * Looks up a purchase by the authorization number the user types in. A non-blank entry posts the
 * stored user's device details plus that number to GetPurchaseData.ashx. A non-empty reply is
 * passed unparsed to PurchaseDetailsActivity, which replaces this screen, while an empty reply
 * shows an alert. Each resume calls BMHelper.checkIfSingleTonsValid, because the request reads its
 * identity fields from the User singleton.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonCancelHiposiska, buttonSearchHiposiska;
    private EditText editTextDealNumberHiposiska;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hiposiska);
        // Shows the up arrow, which onOptionsItemSelected turns into finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BMHelper.checkIfSingleTonsValid(this);
    }

    /**
     * Returns true for every item, so all menu selections are consumed, but only home does
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void init() {
        buttonCancelHiposiska = (Button) findViewById(R.id.buttonCancelHiposiska);
        buttonSearchHiposiska = (Button) findViewById(R.id.buttonSearchHiposiska);
        editTextDealNumberHiposiska = (EditText) findViewById(R.id.editTextDealNumberHiposiska);
        buttonCancelHiposiska.setOnClickListener(this);
        buttonSearchHiposiska.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancelHiposiska:
                finish();
                break;
            case R.id.buttonSearchHiposiska:
                // Trimming first means an entry of only spaces counts as empty and shows the field
                // error instead of searching.
                if (editTextDealNumberHiposiska.getText().toString().trim().length() > 0)
                    searchDeal();
                else {
                    editTextDealNumberHiposiska.setError("\u05e0\u05d0 \u05dc\u05de\u05dc\u05d0 \u05de\u05e1\u05e4\u05e8 \u05d0\u05d9\u05e9\u05d5\u05e8");
                }
                break;
        }

    }

    /**
     * Identity fields come from the User singleton; only AuthorizationNumber comes from this
     * screen.
     */
    private void searchDeal() {
        BMHelper.showSpinner(this);
        JSONObject jsonObjectParams = new JSONObject();
        try {
            jsonObjectParams.put("UserCode", User.getInstance().getUserCode());
            jsonObjectParams.put("Imei", User.getInstance().getImei());
            jsonObjectParams.put("MobileType", User.getInstance().getMobileType());
            jsonObjectParams.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObjectParams.put("DeviceToken", User.getInstance().getDeviceToken());
            // Parses the trimmed text with Long.valueOf, so the field must hold a plain integer.
            jsonObjectParams.put("AuthorizationNumber", Long.valueOf(editTextDealNumberHiposiska.getText().toString().trim()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("GetPurchaseData.ashx", jsonObjectParams, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String jsonString) {
                // An empty body is treated as no result. The spinner is hidden on both branches
                // before navigating or alerting.
                if (!jsonString.equals("")) {
                    Intent intent = new Intent(SearchPurchaseActivity.this, PurchaseDetailsActivity.class);
                    // Passes the trimmed text rather than the parsed number, so leading zeros
                    // survive. For example, "0123" is sent to the server as 123 but reaches the
                    // details screen as "0123".
                    intent.putExtra("DealNumber", editTextDealNumberHiposiska.getText().toString().trim());
                    intent.putExtra("DataFromTheServer", jsonString);
                    BMHelper.hideSpinner(SearchPurchaseActivity.this);
                    startActivity(intent);
                    finish();
                } else {
                    BMHelper.hideSpinner(SearchPurchaseActivity.this);
                    BMHelper.showAlert(SearchPurchaseActivity.this, "\u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d4 \u05e2\u05e1\u05e7\u05d4");
                }
            }

            // Failure only hides the spinner and shows no message.
            @Override
            public void OnFailure(String jsonString) {
                BMHelper.hideSpinner(SearchPurchaseActivity.this);
            }
        });
    }
}
