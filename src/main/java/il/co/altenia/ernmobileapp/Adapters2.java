/*
 * Shows each string of an array as one row of a list, using the listviewmodel layout. A recycled
 * row view is reused when supplied, otherwise a new one is inflated, and its single text view gets
 * the string at the row's position.
 */
package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Adapters2 extends ArrayAdapter<String> {

    Context context;



    String[] settingnames = new String[0];

    LayoutInflater inflater;

    /**
     * The same array goes to the superclass, which sets the row count, so every position getView
     * receives indexes it.
     */
    public Adapters2(Context context,  String[] settingnames) {
        super(context, R.layout.listviewmodel, settingnames);
        this.context = context;
        this.settingnames = settingnames;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation happens only when the list has no old row to reuse.
        if (convertView == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listviewmodel, null);
        }
        // The holder is not kept on the view, so the text view is looked up again on every call.
        ViewHolder holder = new ViewHolder();
        holder.settingnames = (TextView) convertView
                .findViewById(R.id.textViewmodel);
        holder.settingnames.setText(settingnames[position]);
        return convertView;
    }

    public class ViewHolder {
        TextView settingnames;
    }
}
