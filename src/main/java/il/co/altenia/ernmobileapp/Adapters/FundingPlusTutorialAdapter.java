/*
 * Feeds a list of bitmaps into a list view, one image per row, using the item_tutorial_pic layout.
 * The constructor keeps the same list it gives to ArrayAdapter, and getCount and getView read that
 * list directly.
 */
package il.co.altenia.ernmobileapp.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import il.co.altenia.ernmobileapp.R;

import java.util.ArrayList;

public class FundingPlusTutorialAdapter extends ArrayAdapter<Bitmap> {

    private Context context;
    private ArrayList<Bitmap> files;
    private LayoutInflater layoutInflater;

    public FundingPlusTutorialAdapter(Context context, ArrayList<Bitmap> objects) {
        super(context, 0, objects);
        this.context = context;
        files = objects;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;

        Bitmap pic = files.get(position);

        // A row is inflated only when no recycled view is offered. Its Holder is stored as the tag
        // so that reuse skips findViewById.
        if (convertView == null) {
            final Holder holder = new Holder();

            view = layoutInflater.inflate(R.layout.item_tutorial_pic, null);

            holder.img = view.findViewById(R.id.img);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        // Both branches leave a Holder in the tag, so this cast holds for any view this adapter
        // made.
        final Holder holder = (Holder) view.getTag();

        holder.img.setImageBitmap(pic);

        return view;
    }

    /**
     * Caches the row's ImageView.
     */
    private class Holder {

        ImageView img;

    }
}
