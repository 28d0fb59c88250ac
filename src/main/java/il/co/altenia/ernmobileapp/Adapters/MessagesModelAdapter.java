/*
 * Lists Message objects using cached row holders and hands deletions back to the hosting activity.
 * getView fills in the date, the first part of the text and a read or unread marker. It also wires
 * the delete area to a confirmation dialog. On confirmation the activity gets the message's push
 * id and row position; this class never removes items itself.
 */
package il.co.altenia.ernmobileapp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import il.co.altenia.ernmobileapp.Helpers.BMHelper;
import il.co.altenia.ernmobileapp.Model.Message;
import il.co.altenia.ernmobileapp.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MessagesModelAdapter extends ArrayAdapter<Message> {
    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Same list given to ArrayAdapter. getCount reads it and returns 0 when it is null.
     */
    private ArrayList<Message> messages;


    public MessagesModelAdapter(Activity activity, ArrayList<Message> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        this.messages = objects;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        final Message message;

        // Views are looked up once per new row and cached in the Holder tag, and all later binding
        // goes through the holder.
        if (convertView == null) {
            final Holder holder = new Holder();

            view = layoutInflater.inflate(R.layout.item_message, null);

            holder.imageViewEnvelope = view.findViewById(R.id.imageViewEnvelope);
            holder.imageViewNewMessage = view.findViewById(R.id.imageViewNewMessage);
            holder.textViewMessage = view.findViewById(R.id.textViewMessage);
            holder.textViewMessageDate = view.findViewById(R.id.textViewMessageDate);
            holder.relativeLayoutForDeleteButton = view.findViewById(R.id.relativeLayoutForDeleteButton);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        Holder holder = (Holder) view.getTag();

        message = messages.get(position);

        // Splitting on a literal "|" keeps only the first piece for display, so "Sale today|more"
        // shows "Sale today".
        final String[] messageSplit = message.getMessage().split(Pattern.quote("|"));

        holder.textViewMessageDate.setText(BMHelper.showFormattedDate(message.getDateOfMessage()));
        holder.textViewMessage.setText(messageSplit[0]);

        // Both branches set the bullet's visibility because a recycled row may come from a message
        // in the other state. Null or the text "null" counts as unread.
        if (message.getReadDate() == null || message.getReadDate().equals("null")) {
            holder.imageViewEnvelope.setImageResource(R.drawable.img_notifications_on);
            holder.imageViewNewMessage.setVisibility(View.VISIBLE);
            holder.imageViewNewMessage.setImageResource(R.drawable.img_slider_bullet_full);
        } else {
            holder.imageViewEnvelope.setImageResource(R.drawable.img_notifications_off);
            holder.imageViewNewMessage.setVisibility(View.GONE);
        }


        // The listener is replaced on every bind so that it captures this row's message and
        // position.
        holder.relativeLayoutForDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(activity)
                        .setMessage("האם אתה בטוח שברצונך למחוק הודעה זו?")
                        .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The host activity must implement OnDeleteClicked, or the cast
                                // below throws ClassCastException.
                                int pushMessageId = message.getPushMessageId();

                                ((OnDeleteClicked) activity).onDeleteMessage(pushMessageId, position);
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

        return view;
    }

    /**
     * Called on a confirmed delete. Position is the adapter row at bind time, so the receiver can
     * drop that entry and refresh.
     */
    public interface OnDeleteClicked {
        void onDeleteMessage(final int pushMessageId, int position);
    }


    /**
     * Row view cache, stored as the view's tag.
     */
    private class Holder {

        ImageView imageViewEnvelope;
        ImageView imageViewNewMessage;
        TextView textViewMessage;
        TextView textViewMessageDate;
        RelativeLayout relativeLayoutForDeleteButton;

    }


}
