/*
 * Shows the user's push messages in a list that is loaded page by page from the server, with
 * pull-to-refresh, tap-to-open and delete. getMessages posts the user's identity fields and, for
 * later pages, the id of the last message held. Each reply is parsed and appended to
 * messagesModels, the one list the adapter shows. hasMoreMessages and isLoading gate the scroll
 * listener, so a next page is asked for only after a full page has arrived and been parsed.
 * onResume and onRefresh both clear the list and restart from the first page, and onResume also
 * fetches the unread count for the tab host.
 */
package il.co.altenia.ernmobileapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import il.co.altenia.ernmobileapp.Adapters.MessagesModelAdapter;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.Message;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;
import il.co.altenia.ernmobileapp.Tabhostactivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
                                                                ,SwipeRefreshLayout.OnRefreshListener
                                                                ,MessagesModelAdapter.OnDeleteClicked{
    private SwipeRefreshLayout swipeRefresh;
    private MessagesModelAdapter adapter;
    private ListView listViewMessages;
    /**
     * The adapter is built on this same list object, so clears, appends and removals made here
     * show in the list once notifyDataSetChanged is called.
     */
    private ArrayList<Message> messagesModels = new ArrayList<>();// the big array.
    /**
     * True only when the last reply held exactly MAX_NUMBER_OF_MESSAGES_FOR_RESPONSE messages; a
     * shorter page is taken as the end of the messages.
     */
    private boolean hasMoreMessages = false;
    private final int MAX_NUMBER_OF_MESSAGES_FOR_RESPONSE = 20;
    /**
     * Starts true so that scroll events before the first reply fetch nothing. Each request sets it
     * true, and only a successfully parsed reply sets it false again.
     */
    boolean isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messagesactivity);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        listViewMessages = (ListView) findViewById(R.id.listViewMessages);
        listViewMessages.setOnItemClickListener(this);
        listViewMessages.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // reached the end of the list: load the next page
                if(( (firstVisibleItem + visibleItemCount) == totalItemCount) && hasMoreMessages && messagesModels.size() != 0 && !isLoading)
                {
                    // The id of the last message held becomes the cursor for the next page; the
                    // size check above keeps this get in range. For example, with 20 rows, 14 as
                    // the first visible row and 6 visible, 14 + 6 == 20 fires the load.
                    int pushMessageId = messagesModels.get(messagesModels.size()-1).getPushMessageId();
                    getMessages(pushMessageId);
                }
            }
        });
    }
    /**
     * Holds the raw array of the latest reply; it is read only inside OnSuccess.
     */
    JSONArray messagesFromOneRequest;
    /**
     * lastMessageIdInOurList is -1 for the first page, or the id of the last held message when
     * asking for the next one.
     */
    private void getMessages(final int lastMessageIdInOurList)
    {
        BMHelper.showSpinner(this);
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());

            // With the -1 sentinel, FromPushMessageId is left out, so the request asks for the
            // first page.
            if(lastMessageIdInOurList != -1)
            {
                jsonObject.put("FromPushMessageId", lastMessageIdInOurList);
            }


        } catch (JSONException e) {
            // If a field cannot be put, the request is still sent with the fields put so far.
            e.printStackTrace();
        }

        NetworkManager.getInstance().post("GetAllPushMessagesByUserCode.ashx", jsonObject, this, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String result)
            {
                // Stops the pull-to-refresh indicator that onRefresh shows.
                MessagesActivity.this.swipeRefresh.setRefreshing(false);
                try {
                    messagesFromOneRequest = new JSONArray(result);
                    ArrayList<Message> messages = new ArrayList<>();

                    for (int i = 0; i < messagesFromOneRequest.length(); i++) {
                        messages.add(Message.parseMessage(messagesFromOneRequest.getJSONObject(i)));
                    }
                    // For example, a reply of 20 messages sets this true and allows another page,
                    // while a reply of 7 sets it false.
                    hasMoreMessages = messages.size() == MAX_NUMBER_OF_MESSAGES_FOR_RESPONSE;
                    messagesModels.addAll(messages);
                    // The adapter is created only for a first page; later pages come from
                    // scrolling an already filled list, so the adapter exists by then.
                    if(lastMessageIdInOurList != -1) // we are not on the first request from the server
                    {
                        adapter.notifyDataSetChanged();
                    }
                    else // this is the first request from the server
                    {
                        setTheAdapter();
                    }
                    isLoading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so the spinner is hidden even when the reply fails to
                // parse.
                BMHelper.hideSpinner(MessagesActivity.this);


            }

            @Override
            public void OnFailure(String error) {
                BMHelper.hideSpinner(MessagesActivity.this);
            }
        });
    }

    /**
     * Binds a new adapter to the shared list; each first-page load replaces the previous adapter.
     */
    private void setTheAdapter()
    {
        adapter = new MessagesModelAdapter(this, messagesModels);
        listViewMessages.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The "now" read date is set only on the local copy before the message screen opens;
        // nothing is sent to the server here.
        setMessageReaded(position);
        Intent sendMessage = new Intent(this, MessageContentActivity.class);
        // The id is passed as a String extra named "MessageId".
        String messageId = messagesModels.get(position).getPushMessageId() + "";
        sendMessage.putExtra("MessageId", messageId);
        startActivity(sendMessage);
    }

    private void setMessageReaded(int position)
    {
        messagesModels.get(position).setReadDate("now");
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (BMHelper.checkIfSingleTonsValid(this))
        {
            // Clearing first means the reload's first page does not land after the old rows.
            messagesModels.clear();
            getMessages(-1);

            // Runs alongside the page request, so the two replies can arrive in either order.
            getUnreadMessages();

            // The adapter is null on the first resume after onCreate; later resumes redraw the
            // emptied list until the reply arrives.
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back opens the tab host and finishes this screen instead of returning to whatever screen
        // is below it.
        Intent intent = new Intent(this, Tabhostactivity.class);
        startActivity(intent);
        finish();
    }
    private void getUnreadMessages()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().post("GetUnreadPushMessagesByUserId.ashx", jsonObject, this, new NetworkManager.NetworkListener()
        {
            @Override
            public void OnSuccess(String result)
            {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only ResponseCode 1 carries the unread count, in MessageDescription; any
                    // other code is ignored.
                    int responseCode = jsonObject.getInt("ResponseCode");
                    if (responseCode == 1)
                    {
                        int numberOfMessages = jsonObject.getInt("MessageDescription");
                        Tabhostactivity.getInstance().updateMessages(numberOfMessages);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(String error)
            {

            }

        });
    }
    @Override
    public void onRefresh()
    {
        // Refresh discards every loaded page and restarts from the first one. The list is told at
        // once, so it shows no rows that are gone if the reload fails.
        messagesModels.clear();
        // The adapter is null until a first page has loaded.
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        getMessages(-1);
    }

    @Override
    public void onDeleteMessage(int pushMessageId, final int position)
    {
        BMHelper.showSpinner(this);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserCode", User.getInstance().getUserCode());
            jsonObject.put("Imei", User.getInstance().getImei());
            jsonObject.put("MobileType", User.getInstance().getMobileType());
            jsonObject.put("MobileVersion", User.getInstance().getMobileVersion());
            jsonObject.put("DeviceToken", User.getInstance().getDeviceToken());
            jsonObject.put("PushMessageId", pushMessageId);
            jsonObject.put("IsDeleted", true);


            NetworkManager.getInstance().post("UpdatePushMessageStatus.ashx", jsonObject, this, new NetworkManager.NetworkListener() {
                @Override
                public void OnSuccess(String result)
                {
                    BMHelper.hideSpinner(MessagesActivity.this);
                    messagesModels.remove(position);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void OnFailure(String error)
                {
                    BMHelper.hideSpinner(MessagesActivity.this);

                }
            });
        } catch (JSONException e) {
            // If the body cannot be built, post is never called.
            e.printStackTrace();
        }

    }
}
