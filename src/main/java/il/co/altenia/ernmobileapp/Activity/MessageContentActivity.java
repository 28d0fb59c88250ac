/*
 * Shows one push message and lets the user delete it. onCreate reads the MessageId extra and
 * fetches the message from GetPushMessageById.ashx. The text is linkified, wrapped as HTML and
 * loaded into the WebView, and the message is then marked read through
 * UpdatePushMessageStatus.ashx. The delete menu item posts IsDeleted to the same endpoint,
 * refreshes the unread count held by Tabhostactivity, and closes the screen once the server
 * answers with success. Every request carries the code and device fields from the User singleton.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentActivity extends AppCompatActivity
{
    private WebView webView;

    /**
     * Kept as text from the intent. Each request converts it with Integer.valueOf, so it must hold
     * a decimal integer.
     */
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content);

        webView = (WebView) findViewById(R.id.webView);

        messageId = getIntent().getStringExtra("MessageId");

        getMessageById(messageId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is reported as handled by returning true, but only the delete item triggers
        // any action.
        if (item.getItemId() == R.id.action_delete_message)
            deleteMessage(messageId);

        return true;
    }

    private void getMessageById(final String messageId)
    {

        BMHelper.showSpinner(this);

        JSONObject params = new JSONObject();

        try {

            params.put("UserCode", User.getInstance().getUserCode());
            params.put("Imei", User.getInstance().getImei());
            params.put("MobileType", User.getInstance().getMobileType());
            params.put("MobileVersion", User.getInstance().getMobileVersion());
            params.put("DeviceToken", User.getInstance().getDeviceToken());
            params.put("PushMessageId", Integer.valueOf(messageId));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("GetPushMessageById.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response)
            {
                try {

                    JSONArray jsonArray = new JSONArray(response);
                    // JavaScript is switched on before the page, built below from the message
                    // text, is loaded.
                    webView.getSettings().setJavaScriptEnabled(true);

                    // Reads only the first array element; an empty array throws JSONException, and
                    // nothing is shown.
                    String content = jsonArray.getJSONObject(0).getString("Message_Content");

                    SpannableString spannableString = new SpannableString(content);
                    // Linkify.ALL turns recognised web addresses, emails and phone numbers into
                    // links, which Html.toHtml keeps as anchors.
                    Linkify.addLinks(spannableString, Linkify.ALL);

                    content = "<body>" + Html.toHtml(spannableString) + "</body>";

                    // getBytes uses the platform default charset. NO_PADDING drops the trailing
                    // '=' signs, and loadData is told that the data is base64.
                    String base64 = Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);
                    webView.loadData(base64, "text/html", "base64");

                    // The message is marked read only after its content parsed; a failed fetch or
                    // parse leaves it unread.
                    setMessageReaded(messageId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed outside the try, so the spinner is hidden whether or not parsing
                // succeeded.
                BMHelper.hideSpinner(MessageContentActivity.this);
            }

            @Override
            public void OnFailure(String response) {
                BMHelper.hideSpinner(MessageContentActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value is ignored here, unlike in MainActivitys, which skips its request when
        // the check is false.
        BMHelper.checkIfSingleTonsValid(this);
    }

    private void setMessageReaded(String messageId)
    {
        JSONObject params = new JSONObject();

        try {

            params.put("UserCode", User.getInstance().getUserCode());
            params.put("Imei", User.getInstance().getImei());
            params.put("MobileType", User.getInstance().getMobileType());
            params.put("MobileVersion", User.getInstance().getMobileVersion());
            params.put("DeviceToken", User.getInstance().getDeviceToken());
            params.put("PushMessageId", Integer.valueOf(messageId));
            params.put("IsReaded", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks are empty, so a failed status update is neither retried nor reported.
        NetworkManager.getInstance().post("UpdatePushMessageStatus.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {

            }

            @Override
            public void OnFailure(String response) {

            }
        });
    }

    private void deleteMessage(String messageId)
    {

        BMHelper.showSpinner(this);

        JSONObject params = new JSONObject();

        try {

            params.put("UserCode", User.getInstance().getUserCode());
            params.put("Imei", User.getInstance().getImei());
            params.put("MobileType", User.getInstance().getMobileType());
            params.put("MobileVersion", User.getInstance().getMobileVersion());
            params.put("DeviceToken", User.getInstance().getDeviceToken());
            params.put("PushMessageId", Integer.valueOf(messageId));
            params.put("IsDeleted", true);

            // Runs inside the try, before the delete request below is posted, so the count request
            // goes out first.
            getUnreadMessages();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("UpdatePushMessageStatus.ashx", params, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {

                BMHelper.hideSpinner(MessageContentActivity.this);
                // Closes the screen only on success; on failure the message stays open with the
                // spinner hidden.
                finish();
            }

            @Override
            public void OnFailure(String response) {
                BMHelper.hideSpinner(MessageContentActivity.this);
            }
        });
    }

    /**
     * Uses the same request and handling as MainActivitys: on ResponseCode 1, MessageDescription
     * holds the unread count passed to Tabhostactivity, and failures are ignored.
     */
    private void getUnreadMessages()
    {

        JSONObject params = new JSONObject();

        try {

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

                    int responseCode = jsonObject.getInt("ResponseCode");

                    if (responseCode == 1) {

                        int unreadMessages = jsonObject.getInt("MessageDescription");

                        Tabhostactivity.getInstance().updateMessages(unreadMessages);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String response) {

            }
        });
    }
}
