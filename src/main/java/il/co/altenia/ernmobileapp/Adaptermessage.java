/*
 * Fills each row of a message list with an icon, a message text and a date, all read at the row's
 * position from three parallel arrays given to the constructor. A recycled row view is reused when
 * the list supplies one; otherwise a new one is inflated, then the three child views are looked up
 * and set.
 */
package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class Adaptermessage extends ArrayAdapter<String> {

    Context context;

    String[] date = new String[0];

    int[]  imagsfolder = new int[0];
    String[] messagestring = new String[0];

    LayoutInflater inflater;
    /**
     * The superclass receives messagemail, so the list shows one row per message; imagsfolder and
     * date need at least that many entries or getView throws ArrayIndexOutOfBoundsException.
     */
    public Adaptermessage(Context context,int[] imagsfolder, String messagemail[],String[] date) {
        super(context, R.layout.listmesseges, messagemail);
        this.context = context;
        this.imagsfolder=imagsfolder;
        this.messagestring=messagemail;
        this.date=date;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is available for reuse, so one is inflated from
        // listmesseges.
        if (convertView == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listmesseges, null);
        }
        // The holder is built anew on each call and not stored on the view, so all three lookups
        // run for every row shown.
        ViewHolder holder = new ViewHolder();
        holder.settingnames = (TextView)convertView.findViewById(R.id.textViewlistmessage);
        holder.imags=((ImageView) convertView.findViewById(R.id.imageViewmessage));
        holder.data = (TextView)convertView.findViewById(R.id.listdate);
        // For position 2 the row gets imagsfolder[2], messagestring[2] and date[2].
        holder.imags.setImageResource(imagsfolder[position]);
        holder.settingnames.setText(messagestring[position]);
        holder.data.setText(date[position]);
        return convertView;
    }

    public class ViewHolder {
        TextView data;
        TextView settingnames;
        ImageView imags;
    }
}
