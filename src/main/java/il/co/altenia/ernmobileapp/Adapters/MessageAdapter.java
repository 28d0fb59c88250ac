/*
 * Lists push messages held as JSON objects and lets the user delete one. getView builds each row
 * from a message's "Message_Content", "Sys_Entry_Date" and "Read_Date" fields. Its delete area
 * opens a Hebrew confirmation dialog, whose positive button reads "Push_Message_Id" and calls
 * deleteMessage. deleteMessage posts the user's identifiers with that id and IsDeleted true to
 * UpdatePushMessageStatus.ashx through NetworkManager, showing a spinner until the call answers.
 * addData swaps in a new list and redraws.
 */
package il.co.altenia.ernmobileapp.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import il.co.altenia.ernmobileapp.Activity.MessagesActivity;
import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.User;
import il.co.altenia.ernmobileapp.NetworkManager;
import il.co.altenia.ernmobileapp.R;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends ArrayAdapter<JSONArray> {
    /**
     * Backing list. The superclass gets no items, so getCount and getView read only this list.
     */
    List<JSONObject> messages;
    private LayoutInflater layoutInflater;
    private MessagesActivity activity;


    public MessageAdapter(MessagesActivity activity, List<JSONObject> objects, int resource) {
        super(activity, resource);
        this.activity = activity;
        this.messages = objects;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // Equal to messages.size(), which gives 0 for an empty list.
        return messages.size() > 0 ? messages.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;

        ImageView imageViewEnvelope;
        ImageView imageViewNewMessage;
        TextView textViewMessage;
        TextView textViewMessageDate;
        RelativeLayout relativeLayoutForDeleteButton;
        JSONObject messageObject;
        String[] messageSplit;
        final String[] pushMessageId = new String[1];


        // Inflation comes before any JSON read, so on a missing field the caught JSONException
        // still returns the row, filled only up to the failure.
        try {
            messageObject = messages.get(position);
            // A new row is inflated on every call and convertView is ignored, so nothing carries
            // over between rows.
            v = layoutInflater.inflate(R.layout.item_message, null);
            // Content is split on a literal "|" and only the first piece is shown. For example,
            // "Meeting moved|details" shows "Meeting moved", and text without "|" shows in full.
            messageSplit = messageObject.getString("Message_Content").split(Pattern.quote("|"));
            textViewMessageDate = v.findViewById(R.id.textViewMessageDate);
            textViewMessage = v.findViewById(R.id.textViewMessage);
            imageViewEnvelope = v.findViewById(R.id.imageViewEnvelope);
            imageViewNewMessage = v.findViewById(R.id.imageViewNewMessage);

            textViewMessageDate.setText(BMHelper.showFormattedDate(messageObject.getString("Sys_Entry_Date")));
            textViewMessage.setText(messageSplit[0]);

            // getString returns a JSON null as the text "null", which this check treats as unread.
            // Unread rows get the "on" envelope and a bullet.
            if (messageObject.getString("Read_Date") == null || messageObject.getString("Read_Date").equals("null")) {
                imageViewEnvelope.setImageResource(R.drawable.img_notifications_on);
                imageViewNewMessage.setImageResource(R.drawable.img_slider_bullet_full);
            } else
                imageViewEnvelope.setImageResource(R.drawable.img_notifications_off);

            relativeLayoutForDeleteButton = v.findViewById(R.id.relativeLayoutForDeleteButton);
            relativeLayoutForDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity)
                            .setMessage("האם אתה בטוח שברצונך למחוק הודעה זו?")
                            .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        // The id is read from the list again at click time, using
                                        // the position captured when the row was bound.
                                        pushMessageId[0] = messages.get(position).getString("Push_Message_Id");
                                        deleteMessage(pushMessageId[0], position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("ביטול", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return v;
    }

    public void addData(List<JSONObject> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Sends a delete flag for one message and leaves the local list and view as they are. The
     * response is not read: success and failure both only hide the spinner.
     */
    private void deleteMessage(final String pushMessageId, final int position) {
        BMHelper.showSpinner(activity);
        final String function = "UpdatePushMessageStatus.ashx";
        JSONObject requestObject = new JSONObject();

        try {
            requestObject.put("UserCode", User.getInstance().getUserCode());
            requestObject.put("Imei", User.getInstance().getImei());
            requestObject.put("MobileType", User.getInstance().getMobileType());
            requestObject.put("MobileVersion", User.getInstance().getMobileVersion());
            requestObject.put("DeviceToken", User.getInstance().getDeviceToken());
            // Integer.valueOf needs a numeric id string; otherwise it throws
            // NumberFormatException, which this catch does not handle.
            requestObject.put("PushMessageId", Integer.valueOf(pushMessageId));
            requestObject.put("IsDeleted", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkManager.getInstance().post(function, requestObject, activity, new NetworkManager.NetworkListener() {
            @Override
            public void OnSuccess(String response) {
                BMHelper.hideSpinner(activity);

            }

            @Override
            public void OnFailure(String response) {
                BMHelper.hideSpinner(activity);

            }
        });
    }


}
