/*
 * Gives a ViewPager one ImageView per element of a JSONArray and loads each picture asynchronously
 * with Picasso. Pages are built when the pager asks for them and removed when it discards them.
 */
package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page per ad of GetAds.ashx, showing the picture at the ad's "ImageUrl".
 */
public class Custompageadapter extends PagerAdapter {

    private Context context;
    private JSONArray ads;

    public Custompageadapter(Context context, JSONArray ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public int getCount() {
        return ads.length();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so comparing identities
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        JSONObject ad = ads.optJSONObject(position);
        // A non-object element or a missing key gives an empty URL, and that page stays a blank
        // ImageView instead of failing.
        String imageUrl = ad == null ? "" : ad.optString("ImageUrl");
        if (!imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(imageView);
        }

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
