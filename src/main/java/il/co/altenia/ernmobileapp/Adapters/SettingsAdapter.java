/*
 * Shows a fixed list of setting names, each with an icon, from two parallel arrays indexed by row.
 * getView reuses an inflated listviewmodel row when one is offered and looks up its views again on
 * each call. It hides the icon on rows 4 and 5.
 */
package il.co.altenia.ernmobileapp.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.altenia.ernmobileapp.R;

public class SettingsAdapter extends ArrayAdapter<String> {
    Context context;
    int[] imags = new int[0];
    String[] settingnames = new String[0];
    LayoutInflater inflater;

    /**
     * imags must be at least as long as settingnames, since getView indexes both by the same
     * position.
     */
    public SettingsAdapter(Context context, String[] settingnames, int[] imags) {
        super(context, R.layout.listviewmodel, settingnames);
        this.context = context;
        this.settingnames = settingnames;
        this.imags = imags;
    }

    public class ViewHolder {
        TextView settingnames;
        ImageView imags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listviewmodel, null);
        }
        // A fresh holder is made on each call and never stored, so the view lookups run on every
        // bind.
        ViewHolder holder = new ViewHolder();
        holder.settingnames = (TextView) convertView.findViewById(R.id.textViewmodel);
        holder.settingnames.setGravity(Gravity.CENTER_VERTICAL);
        holder.imags = (ImageView) convertView.findViewById(R.id.imageViewmodel);


        // Rows 4 and 5 show no icon; every other row shows it, a recycled row 4 or 5 included.
        if (position != 4 && position != 5) {
            holder.imags.setVisibility(View.VISIBLE);
        }

        if (position == 4) {
            holder.imags.setVisibility(View.GONE);

        }

        if (position == 5) {
            holder.imags.setVisibility(View.GONE);

        }

        // The icon is set even on hidden rows, so imags needs entries for positions 4 and 5 as
        // well.
        holder.imags.setImageResource(imags[position]);
        holder.settingnames.setText(settingnames[position]);


        return convertView;
    }
}
