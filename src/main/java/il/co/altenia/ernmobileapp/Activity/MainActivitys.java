/*
 * Home screen with four tiles and an ad pager. onCreate binds the tiles and stops at once when
 * started with EXIT true; otherwise it loads ads from GetAds.ashx into the ViewPager. On each
 * resume, if BMHelper reports the singletons valid, it asks GetUnreadPushMessagesByUserId.ashx for
 * the unread count 1.5 seconds later and passes the count to Tabhostactivity. Every request reuses
 * the code and device fields that login stored in the User singleton. Tile clicks are gated by
 * Utils permission flags: the check report and funding-plus tiles open camera or tutorial screens
 * only when allowed, and otherwise show an alert or an information screen.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import il.co.altenia.ernmobileapp.Custompageadapter;
import il.co.altenia.ernmobileapp.FundingPlusTutorialActivity;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.Model.Utils;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivitys  extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivitys";

    private LinearLayout linerLayoutDealTransaction;
    private LinearLayout linerLayoutCheckReport;
    private LinearLayout linerLayoutSearchDeal;
    private LinearLayout linerLayoutFundingPlus;

    private TextView textViewFundingPlus;
    private TextView textViewCheckReport;

    /**
     * Shows the ads. Its adapter is set only when the GetAds response arrives, so the pager stays
     * empty until then, and it stays empty if that request fails.
     */
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test);

        init();

        // A caller can pass EXIT true to close this screen immediately; the return skips the ad
        // request.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit)
        {
                finish();
                return;
        }

        advertisement();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No unread-count request is made when checkIfSingleTonsValid returns false.
        if (BMHelper.checkIfSingleTonsValid(this))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUnreadMessages();
                }
            }, 1500);
    }

    private void startAgain()
    {
        Intent intent = new Intent(this, Splashscreen.class);
        startActivity(intent);
        finish();
    }

    private void init() {

        viewPager = (ViewPager) findViewById(R.id.pager);

        linerLayoutDealTransaction = (LinearLayout) findViewById(R.id.linerLayoutDealTransaction);
        linerLayoutCheckReport = (LinearLayout) findViewById(R.id.linerLayoutCheckReport);
        linerLayoutSearchDeal = (LinearLayout) findViewById(R.id.linerLayoutSearchDeal);
        linerLayoutFundingPlus = (LinearLayout) findViewById(R.id.linerLayoutFundingPlus);

        linerLayoutDealTransaction.setOnClickListener(this);
        linerLayoutCheckReport.setOnClickListener(this);
        linerLayoutSearchDeal.setOnClickListener(this);
        linerLayoutFundingPlus.setOnClickListener(this);

        textViewFundingPlus = (TextView) findViewById(R.id.textViewFundingPlus);
        textViewCheckReport = (TextView) findViewById(R.id.textViewCheckReport);

        // 0xFFCCCCCC is opaque light grey. The tile stays clickable, and onClick shows the
        // no-permission alert instead of the camera choice.
        if (!Utils.getInstance().isReportBouncedChecks())
            textViewCheckReport.setTextColor(0xFFCCCCCC);

    }

    private void getUnreadMessages()
    {

        JSONObject params = new JSONObject();

        try {

            // Uses the same five identity fields as login, read back from User; advertisement
            // builds the identical block.
            params.put("UserCode", User.getInstance().getUserCode());
            params.put("Imei", User.getInstance().getImei());
            params.put("MobileType", User.getInstance().getMobileType());
            params.put("MobileVersion", User.getInstance().getMobileVersion());
            params.put("DeviceToken", User.getInstance().getDeviceToken());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("GetUnreadPushMessagesByUserId.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // getInt throws if ResponseCode is missing; the catch only prints the error,
                    // so Tabhostactivity keeps its previous count.
                    int responseCode = jsonObject.getInt("ResponseCode");

                    if (responseCode == 1) {

                        // On ResponseCode 1 the count arrives in MessageDescription; for example,
                        // {"ResponseCode":1,"MessageDescription":3} passes 3 to updateMessages.
                        int unreadMessages = jsonObject.getInt("MessageDescription");

                        Tabhostactivity.getInstance().updateMessages(unreadMessages);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored; the count is requested again on the next resume.
            @Override
            public void OnFailure(String response) {

            }
        });
    }

    private void advertisement()
    {

        JSONObject params = new JSONObject();

        try
        {

            params.put("UserCode", User.getInstance().getUserCode());
            params.put("Imei", User.getInstance().getImei());
            params.put("MobileType", User.getInstance().getMobileType());
            params.put("MobileVersion", User.getInstance().getMobileVersion());
            params.put("DeviceToken", User.getInstance().getDeviceToken());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("GetAds.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response)
            {

                try
                {

                    // The body must be a top-level JSON array. Anything else throws, and the pager
                    // is left without an adapter.
                    JSONArray jsonArray = new JSONArray(response);

                    Custompageadapter custompageadapter = new Custompageadapter(MainActivitys.this, jsonArray);

                    viewPager.setAdapter(custompageadapter);

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String response) {

            }
        });

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // super has already finished this activity; the home intent then brings the launcher to
        // the front.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.linerLayoutCheckReport: {

                // Uses the same flag that greyed the tile in init; without it an alert is shown
                // instead of the camera type choice.
                if (Utils.getInstance().isReportBouncedChecks())
                    openChooseCameraTypeDialog();
                else
                    BMHelper.showAlert(MainActivitys.this, "אין הרשאה לשירות");

                break;
            }

            case R.id.linerLayoutDealTransaction: {

                startActivity(new Intent(MainActivitys.this, TransactionActivity.class));
                break;
            }

            case R.id.linerLayoutFundingPlus: {

                if (Utils.getInstance().isReportMimunPlus())
                {
                    // When isPassTutorialMimunPlus is true, the tutorial is skipped and a camera
                    // screen opens directly. The flag defaults to false, so a first visit gets the
                    // tutorial.
                    if (new SharedPreferencesHelper(this).getBoolean("isPassTutorialMimunPlus", false))
                    {
                        Intent intent;

                        // isWidthScreen decides between CameraV3Activity and
                        // CameraV2NarrowActivity; both receive IsMimunPlus true.
                        if (BMHelper.isWidthScreen(this))
                            intent = new Intent(MainActivitys.this, CameraV3Activity.class);
                        else
                            intent = new Intent(MainActivitys.this, CameraV2NarrowActivity.class);

                        isMimunPlus = true;
                        intent.putExtra("IsMimunPlus", true);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(MainActivitys.this, CaptureTutorialActivity.class);
                        isMimunPlus = true;
                        intent.putExtra("IsMimunPlus", true);
                        // Started for a result, so an OK return is reported by onActivityResult
                        // with a toast.
                        startActivityForResult(intent, MIMON_PLUS_REQUEST_CODE);
                    }
                }
            else
                {
                    // Without funding-plus access, FundingPlusTutorialActivity opens when
                    // isAllowJoinMimunPlus is true, and FundingPlusNoPermissionActivity opens
                    // otherwise.
                    if (Utils.getInstance().isAllowJoinMimunPlus()) {
                        startActivity(new Intent(MainActivitys.this, FundingPlusTutorialActivity.class));
                    }

                    else
                        startActivity(new Intent(MainActivitys.this, FundingPlusNoPermissionActivity.class));
                }

                break;
            }

            case R.id.linerLayoutSearchDeal:{

                startActivity(new Intent(MainActivitys.this, SearchPurchaseActivity.class));
                break;
            }
        }

    }


    /**
     * Opens ChooseCameraTypeActivity with IsMimunPlus false, the counterpart of the funding-plus
     * launches that pass true.
     */
    private void openChooseCameraTypeDialog()
    {
        Intent dialogCameraTypeActivity = new Intent(this, ChooseCameraTypeActivity.class);
        isMimunPlus = false;
        dialogCameraTypeActivity.putExtra("IsMimunPlus", false);
        startActivity(dialogCameraTypeActivity);
    }

    /**
     * Has the same value as LoginScreen's change-password code; request codes only need to be
     * unique within one activity.
     */
    private static final int MIMON_PLUS_REQUEST_CODE = 1001;
    private static final int DIVOAHCHEK_REQUEST_CODE = 1002;
    /**
     * Mirrors the IsMimunPlus extra of the last screen launched from here: true for funding plus,
     * false for the camera type dialog.
     */
    private boolean isMimunPlus = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only OK results are handled; a cancelled tutorial shows nothing.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {
            case MIMON_PLUS_REQUEST_CODE:

                // The tutorial is the only screen this class starts for a result, so an OK return
                // from it lands here.
                Toast.makeText(this, "The Check was Send", Toast.LENGTH_LONG).show();
                break;

            case DIVOAHCHEK_REQUEST_CODE:

                Toast.makeText(this, "DIVOAHCHEK_REQUEST_CODE", Toast.LENGTH_LONG).show();
                break;
        }

    }
}
