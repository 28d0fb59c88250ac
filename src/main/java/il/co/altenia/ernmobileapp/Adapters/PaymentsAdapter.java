/*
 * Shows a JSON array of payments as rows with a due date, a sum, a payment label and a check
 * number. The onlyToShow flag picks a read-only mode labelled by PurchaseOrdinalNumber, or an edit
 * mode labelled by PaymentNumber. When the user presses the keyboard's Done action in a row's
 * check field, the text and row position go to PaymentsActivity.updateTempJson. addData swaps in a
 * new array and redraws.
 */
package il.co.altenia.ernmobileapp.Adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import il.co.altenia.ernmobileapp.Activity.PaymentsActivity;
import il.co.altenia.ernmobileapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsAdapter extends ArrayAdapter<JSONArray> {
    PaymentsActivity activity;
    private LayoutInflater layoutInflater;
    /**
     * Backing data. The superclass gets no items, so the count and rows come only from here.
     */
    private JSONArray payments;
    private boolean onlyToShow;


    public PaymentsAdapter(PaymentsActivity activity, JSONArray objects, int resource, boolean onlyToShow) {
        super(activity, resource);
        this.activity = activity;
        this.payments = objects;
        this.onlyToShow = onlyToShow;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // Equal to payments.length(), which gives 0 for an empty array.
        return payments.length() > 0 ? payments.length() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;

        final Holder holder;

        // Rows are reused through the Holder tag, so every field, including the enabled state, is
        // set again on each bind.
        if (convertView == null) {
            holder = new Holder();

            v = layoutInflater.inflate(R.layout.item_payment, null);

            holder.textViewPaymentNumber = v.findViewById(R.id.textViewPaymentNumber);
            holder.textViewPaymentSum = v.findViewById(R.id.textViewPaymentSum);
            holder.textViewPaymentDate = v.findViewById(R.id.textViewPaymentDate);
            holder.editTextCheckNumber = v.findViewById(R.id.editTextCheckNumber);

            v.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            v = convertView;
        }

        try {
            JSONObject paymentInfo = payments.getJSONObject(position);

            // The two modes differ only in whether the check field is editable and in which key
            // supplies the label number. For example, PaymentNumber 3 in edit mode gives the label
            // prefix followed by 3.
            if (onlyToShow) {
                holder.editTextCheckNumber.setEnabled(false);
                holder.textViewPaymentDate.setText(paymentInfo.getString("DueDate"));
                holder.textViewPaymentSum.setText(paymentInfo.getString("CheckSum"));
                holder.textViewPaymentNumber.setText("תשלום מס' " + paymentInfo.getString("PurchaseOrdinalNumber"));
                holder.editTextCheckNumber.setText(paymentInfo.getString("CheckNumber"));

            } else {
                holder.editTextCheckNumber.setEnabled(true);
                holder.textViewPaymentDate.setText(paymentInfo.getString("DueDate"));
                holder.textViewPaymentSum.setText(paymentInfo.getString("CheckSum"));
                holder.textViewPaymentNumber.setText("תשלום מס' " + paymentInfo.getString("PaymentNumber"));
                holder.editTextCheckNumber.setText(paymentInfo.getString("CheckNumber"));
            }

            // The listener is set again on each bind so that a recycled row reports its current
            // position. Only IME_ACTION_DONE is consumed; other actions return false and keep
            // their default handling. Text left without pressing Done is not passed on.
            holder.editTextCheckNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        PaymentsActivity.updateTempJson(holder.editTextCheckNumber.getText().toString(), activity, position);
                        return true;
                    }
                    return false;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    public void addData(JSONArray payments) {
        this.payments = payments;
        notifyDataSetChanged();
    }


    private class Holder {
        TextView textViewPaymentSum;
        TextView textViewPaymentDate;
        TextView textViewPaymentNumber;
        EditText editTextCheckNumber;

    }


}
